package com.dortevex.soundcore.spplink.service.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

import java.net.DatagramPacket
import java.net.InetAddress

/**
 * 发送 UDP 保活 ping 包
 *
 * 通过复用的 UDP socket 发送保活数据。socket 在首次调用时创建，后续复用。
 *
 * @param ipAddress 目标设备的 IP 地址
 * @param port 目标设备的 UDP 端口
 * @param data UDP ping 数据包内容
 * @return 发送是否成功，true 表示成功
 */
fun sendUdpPing(ipAddress: String, port: Int, data: ByteArray): Boolean {
    return try {
        // 获取 WiFi 网络用于 socket 绑定
        val wifiNetwork = UdpPingHelper.getBindingNetwork() ?: run {
            val context = ApplicationContextHelper.getApplication()?.applicationContext
            if (context != null) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.allNetworks?.firstOrNull { network ->
                    cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                }
            } else null
        }

        if (wifiNetwork == null) {
            CommonLogUtil.w("UdpPingHelper-Android", "No WiFi network available, sending UDP ping without network binding")
        }

        // The return inside run exits sendUdpPing with false, not just the block.
        val socketToUse = UdpPingHelper.getOrCreateSocket(wifiNetwork) ?: run {
            CommonLogUtil.e("UdpPingHelper-Android", "Failed to get or create UDP socket")
            return false
        }

        // A literal IP is parsed directly; any failure here or in send is caught and reported as
        // false.
        val targetAddress = InetAddress.getByName(ipAddress)
        val packet = DatagramPacket(data, data.size, targetAddress, port)
        socketToUse.send(packet)

        CommonLogUtil.d("UdpPingHelper-Android", "Successfully sent UDP keep-alive packet to $ipAddress:$port")
        true
    } catch (e: Exception) {
        CommonLogUtil.e("UdpPingHelper-Android", "Failed to send UDP ping: ${e.message}")
        // 只对 socket 级别错误（不可恢复）重置缓存的 socket
        // 临时网络错误（如 "Network unreachable"、"ENETUNREACH"）不重置，避免丢失已绑定到 WiFi 的 socket
        if (e.message?.contains("closed", ignoreCase = true) == true ||
            e.message?.contains("SocketException", ignoreCase = true) == true
        ) {
            UdpPingHelper.resetSocket()
        }
        false
    }
}
