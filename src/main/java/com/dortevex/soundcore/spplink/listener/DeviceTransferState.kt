package com.dortevex.soundcore.spplink.listener

/**
 * 设备传输状态类型枚举
 */
enum class DeviceTransferState {
    /** 空闲状态，没有进行任何传输 */
    IDLE,
    /** WIFI传输中 */
    WIFI_TRANSFERRING,
    /** 蓝牙传输中 */
    BT_TRANSFERRING,
    /** OTA升级传输中 */
    OTA_TRANSFERRING,
    /** 实时音频传输中 */
    REALTIME_TRANSFERRING
}
