package com.dortevex.soundcore.spplink.log

/**
 * 日志输出接口，由接入方实现，SDK 通过 LogUtil 转发日志。
 */
interface LogInterface {
    fun v(tag: String, msg: String)
    fun d(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun w(tag: String, msg: String)
    fun e(tag: String, msg: String)
}
