/*
 * A snapshot of which background worker threads are alive. allActive folds every flag into a
 * single readiness check, and toString gives a compact log line.
 */
package com.dortevex.soundcore.spplink.service.bluetooth

/**
 * 用于查询蓝牙线程的存活状态
 */
data class BluetoothThreadStatus(
    val connectionActive: Boolean,        // 连接线程是否存活
    val sendActive: Boolean,              // 发送线程是否存活
    val sppReceiveActive: Boolean,        // SPP 接收线程是否存活
    val bleReceiveActive: Boolean,        // BLE 接收线程是否存活
    val otaReceiveActive: Boolean,        // OTA 接收线程是否存活
    val fileWriteActive: Boolean,         // 文件写入线程是否存活
    val initialized: Boolean              // 线程初始化标志位
) {
    /**
     * 判断是否所有必要的线程都已启动
     */
    val allActive: Boolean
        get() {
            // This is true only when all six thread flags and initialized are true. For example, a
            // single false otaReceiveActive makes the whole result false.
            return connectionActive && sendActive && sppReceiveActive &&
                   bleReceiveActive && otaReceiveActive && fileWriteActive && initialized
        }

    /**
     * This replaces the data-class default with short labels such as connection= in place of the
     * full property names.
     */
    override fun toString(): String {
        return "BluetoothThreadStatus(" +
                "connection=$connectionActive, " +
                "send=$sendActive, " +
                "sppReceive=$sppReceiveActive, " +
                "bleReceive=$bleReceiveActive, " +
                "otaReceive=$otaReceiveActive, " +
                "fileWrite=$fileWriteActive, " +
                "initialized=$initialized)"
    }
}
