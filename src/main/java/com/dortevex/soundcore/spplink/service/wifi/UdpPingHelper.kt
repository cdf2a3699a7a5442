/*
 * Keeps one process-wide UDP socket for reuse, along with the network it should bind to and the
 * network it was actually created for. getOrCreateSocket returns the cached socket while it is
 * open and the requested network matches socketBoundNetwork; otherwise it opens a fresh one.
 * setBindingNetwork, resetSocket and cleanup drop the socket so the next request rebuilds it.
 */
package com.dortevex.soundcore.spplink.service.wifi

import android.net.Network

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

import java.net.DatagramSocket

object UdpPingHelper {

    private const val TAG = "UdpPingHelper-Android"
    private var socket: DatagramSocket? = null

    /**
     * 当前用于绑定 socket 的 WiFi 网络
     */
    private var bindingNetwork: Network? = null

    /**
     * 跟踪 socket 绑定到的网络，用于检测网络变更
     */
    private var socketBoundNetwork: Network? = null

    internal fun getBindingNetwork(): Network? = bindingNetwork

    /**
     * 设置绑定网络；与 socket 当前绑定的网络不同时关闭 socket
     */
    fun setBindingNetwork(network: Network?) {
        bindingNetwork = network
        if (network != socketBoundNetwork) {
            // Compared with socketBoundNetwork, so passing the network the socket already uses
            // keeps it, while any other value, null included, discards it.
            closeSocket()
            socketBoundNetwork = null
        }
    }

    /**
     * 关闭并清理 socket
     */
    private fun closeSocket() {
        try {
            socket?.let {
                if (!it.isClosed) {
                    it.close()
                }
                CommonLogUtil.d(TAG, "UDP socket closed")
            }
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "Error closing UDP socket: ${e.message}")
        } finally {
            // Cleared in finally so a failing close still leaves no stale reference.
            socket = null
        }
    }

    /**
     * 清理所有 socket 资源
     */
    internal fun cleanup() {
        closeSocket()
        bindingNetwork = null
        socketBoundNetwork = null
    }

    /**
     * 获取或创建复用的 UDP socket。
     * 若 socket 不存在、已关闭或绑定网络变化，则重新创建。
     *
     * @param wifiNetwork WiFi 网络（可能为 null）
     * @return 复用的 DatagramSocket，创建失败返回 null
     */
    internal fun getOrCreateSocket(wifiNetwork: Network?): DatagramSocket? {
        return try {
            val currentSocket = socket
            // 检查是否可以复用现有 socket
            if (currentSocket != null && !currentSocket.isClosed && wifiNetwork == socketBoundNetwork) {
                // Reuse needs an open socket created for the same Network, with two nulls counting
                // as a match.
                return currentSocket
            }
            // 需要重新创建 socket
            closeSocket()
            val newSocket = DatagramSocket()
            if (wifiNetwork != null) {
                try {
                    // A failed bind is only logged; the unbound socket is still cached under
                    // wifiNetwork, so later calls reuse it without retrying the bind.
                    wifiNetwork.bindSocket(newSocket)
                    CommonLogUtil.d(TAG, "UDP socket bound to WiFi network")
                } catch (e: Exception) {
                    CommonLogUtil.w(TAG, "Failed to bind UDP socket to WiFi network: ${e.message}")
                }
            }
            socket = newSocket
            socketBoundNetwork = wifiNetwork
            newSocket
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to create UDP socket: ${e.message}")
            // Reached when DatagramSocket construction throws; socket stays null from the earlier
            // close.
            null
        }
    }

    /**
     * 重置 socket（SocketException 恢复时调用）
     * 关闭当前 socket 并重置跟踪状态，下次 getOrCreateSocket 会创建新 socket
     */
    internal fun resetSocket() {
        closeSocket()
        socketBoundNetwork = null
    }
}
