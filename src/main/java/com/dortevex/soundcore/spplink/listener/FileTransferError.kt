/*
 * Typed file transfer errors, each with a numeric code and a Chinese description, looked up by
 * code through fromCode.
 */
package com.dortevex.soundcore.spplink.listener

/**
 * 文件传输错误类型枚举
 */
enum class FileTransferError(val code: Int, val description: String) {
    // 文件不存在
    FILE_NOT_EXISTS(1, "文件不存在"),

    // 本地缓存文件错误
    LOCAL_FILE_ERROR(2, "本地缓存文件错误，请先删除本地文件"),

    // 解码文件头失败
    FILE_DECODE_ERROR(3, "解码文件头失败，请重试"),

    // 设备录音中，无法开始传输
    DEVICE_RECORDING(4, "设备正在录音中，无法开始文件传输"),

    // 设备已断开连接
    DEVICE_DISCONNECTED(5, "设备已断开连接"),

    // 传输超时
    TRANSFER_TIMEOUT(6, "传输超时"),

    // 其他错误
    UNKNOWN_ERROR(255, "未知错误");

    companion object {
        /**
         * Linear search over the entries; unmatched codes such as 7 fall back to UNKNOWN_ERROR.
         */
        fun fromCode(code: Int): FileTransferError {
            return values().find { it.code == code } ?: UNKNOWN_ERROR
        }
    }
}
