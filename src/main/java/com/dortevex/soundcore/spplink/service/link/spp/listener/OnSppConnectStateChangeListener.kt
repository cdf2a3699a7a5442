/*
 * Callback pair that SPP link code uses to report a connection opening or closing for an address.
 */
package com.dortevex.soundcore.spplink.service.link.spp.listener

interface OnSppConnectStateChangeListener {
    /**
     * spp连接成功
     */
    fun onSppConnected(macAddress: String?, deviceName: String?)

    /**
     * spp断开连接
     */
    fun onSppDisconnected(macAddress: String?, systemCode: Int? = null, systemMsg: String? = null)
}
