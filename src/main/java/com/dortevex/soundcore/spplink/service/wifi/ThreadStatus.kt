/*
 * Holds a snapshot of the connection, receive and send thread flags plus an initialized flag;
 * allActive is true only when all four are true.
 */
package com.dortevex.soundcore.spplink.service.wifi

/**
 * 线程状态数据类
 */
data class ThreadStatus(
    /**
     * 连接线程激活状态
     */
    val connectionActive: Boolean,

    /**
     * 接收线程激活状态
     */
    val receiveActive: Boolean,

    /**
     * 发送线程激活状态
     */
    val sendActive: Boolean,

    /**
     * 是否已初始化
     */
    val initialized: Boolean
) {
    /**
     * 所有线程是否都激活
     */
    val allActive: Boolean
        get() = connectionActive && receiveActive && sendActive && initialized

    /**
     * Prints the four stored flags; allActive is left out.
     */
    override fun toString(): String =
        "ThreadStatus(connection=$connectionActive, receive=$receiveActive, send=$sendActive, initialized=$initialized)"
}
