package com.dortevex.soundcore.spplink.service.wifi

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

/**
 * WiFi 命令发送管理器
 *
 * WiFi 配置指令通过 BLE 命令通道发送（CMDTypeID=26, CMDID=5）
 */
class WiFiSendManager(
    val device: SoundcoreDevice
){

    companion object {
        private const val TAG = "WiFiManager"

        /**
         * 获取命令头
         * 命令头结构：固定 5 字节前缀 + CMDTypeID + CMDID
         *
         * @param cmdType 命令类型ID（第一段）
         * @param cmdId 命令ID（第二段）
         * @return 完整的命令头字节数组（前缀项 + 2字节命令标识）
         */
        fun getHeaderByCmdTypeID(cmdType: Byte, cmdId: Byte): ByteArray {
            // Always 7 bytes: five fixed prefix bytes, then cmdType and cmdId. For example, (26,
            // 5) gives [8, -18, 0, 0, 0, 26, 5].
            return byteArrayOf(
                8,
                -18,
                0,
                0,
                0,
                cmdType,
                cmdId
            )
        }
    }

    /**
     * 关闭 WiFi 模式
     */
    fun closeWiFiMode() {

        CommonLogUtil.i(TAG, "${device.mMacAddress.toLogSafeMac()} sending close WiFi command")

        // 关闭 WiFi 不需要数据包，header + 空 payload
        device.sendCommand(getHeaderByCmdTypeID(26, 2), byteArrayOf())

        CommonLogUtil.i(TAG, "Close WiFi command sent successfully")
    }

    /**
     * 发送 WiFi 配置到音箱
     *
     * WiFi 配置通过 BLE 通道发送。
     *
     * 配置数据格式（蓝牙协议）：
     * [0]: SSID 长度（1字节）
     * [1..n]: SSID 内容（UTF-8 编码）
     * [n+1]: 密码长度（1字节）
     * [n+2..]: 密码内容（UTF-8 编码）
     *
     * @param ssid WiFi 网络名称
     * @param password WiFi 密码
     */
    fun sendWiFiConfig(ssid: String, password: String) {
        CommonLogUtil.i(TAG, "📡 ========== Sending WiFi Config ==========")
        CommonLogUtil.i(TAG, "${device.mMacAddress.toLogSafeMac()} sending WiFi config through BLE channel")
        CommonLogUtil.i(TAG, "   SSID: $ssid")
        CommonLogUtil.d(TAG, "   Password: ***")

        // 准备 WiFi 配置数据（蓝牙协议格式，使用 UTF-8 编码）
        val ssidBytes = ssid.encodeToByteArray()
        // Both lengths are UTF-8 byte counts, not character counts. "café" counts as 5 bytes.
        val pwdBytes = password.encodeToByteArray()

        // 蓝牙协议格式：[SSID长度][SSID内容][密码长度][密码内容]
        val SSID_SHIFT = 2
        // The two extra bytes hold the two length prefixes. SSID "Home" (4 bytes) and an 8-byte
        // password give 4 + 2 + 8 = 14 bytes. An empty SSID and an empty password give [0, 0].
        val totalSize = ssidBytes.size + SSID_SHIFT + pwdBytes.size

        val wifiConfigData = ByteArray(totalSize)
        // Each length is written with toByte, which keeps only the low 8 bits. A 200-byte length
        // is stored as -56 (0xC8), and 300 becomes 44.
        var offset = 0

        // 1. SSID 长度
        wifiConfigData[offset++] = ssidBytes.size.toByte()

        // 2. SSID 内容（UTF-8）
        ssidBytes.copyInto(wifiConfigData, offset)
        // offset now equals ssidBytes.size + 1, the index of the password length byte.
        offset += ssidBytes.size

        // 3. 密码长度
        wifiConfigData[offset++] = pwdBytes.size.toByte()

        // 4. 密码内容（UTF-8）
        pwdBytes.copyInto(wifiConfigData, offset)

        CommonLogUtil.i(TAG, "Prepared WiFi config data (Protocol format):")
        CommonLogUtil.i(TAG, "   SSID length: ${ssidBytes.size} bytes")
        CommonLogUtil.i(TAG, "   SSID content: $ssid")
        CommonLogUtil.d(TAG, "   Password length: ${pwdBytes.size} bytes")
        CommonLogUtil.d(TAG, "   Password content: ***")
        CommonLogUtil.d(TAG, "   Total payload: $totalSize bytes (format: length+ssid+length+password)")

        // 发送数据到设备（通过 BLE 通道，CMDTypeID=26, CMDID=5）
        device.sendCommand(getHeaderByCmdTypeID(26, 5), wifiConfigData)

        CommonLogUtil.i(TAG, "WiFi config sent successfully via BLE")
        CommonLogUtil.i(TAG, "   Total bytes sent: $totalSize")
        CommonLogUtil.i(TAG, "   Waiting for device to start WiFi hotspot...")
    }
}
