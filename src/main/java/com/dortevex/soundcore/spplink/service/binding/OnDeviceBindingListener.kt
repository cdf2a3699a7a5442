/*
 * Callbacks through which BindingMessageDispatch reports a sent bind command, the device's
 * confirmation, or a numbered error.
 */
package com.dortevex.soundcore.spplink.service.binding

interface OnDeviceBindingListener {
    /**
     * 设备确认绑定
     */
    fun onDeviceBindConfirm()

    /**
     * 发送绑定请求指令成功
     */
    fun onSendDeviceBindingCMDSuccess()

    /**
     * 绑定失败
     * 1 设备返回的绑定结果为失败
     * 2 设备确认绑定结果为失败
     */
    fun onDeviceBindingError(errorCode: Int)
}
