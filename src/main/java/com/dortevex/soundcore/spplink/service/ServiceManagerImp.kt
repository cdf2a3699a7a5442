/*
 * Routes Bluetooth traffic for one device over three links: a command SPP link, a separate OTA SPP
 * link and a BLE link. All three share one BluetoothThreadManager. Each link reports incoming data
 * through an MmiDispatcher that calls dispatch with a type tag. BLE and OTA packets go straight to
 * the outer listener, while SPP data is handed to a CMDDispatch built with this object as its
 * OnReceiveFullPackage receiver. Connects and disconnects are posted to the connection thread. The
 * send methods pick a link and set its checksum and notify flags before every send.
 */
package com.dortevex.soundcore.spplink.service

import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.registerOtaDispatcher
import com.dortevex.soundcore.spplink.sendBleOtaCommand
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.dispatch.CMDDispatch
import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.ble.BleLink
import com.dortevex.soundcore.spplink.service.link.spp.OtaSPPLink
import com.dortevex.soundcore.spplink.service.link.spp.SPPLink
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

/**
 * isSupportBLE decides whether connect and sendCommand use BLE or SPP; sppUuid falls back to uuid
 * when not given, while the OTA link always uses sppUuidOta.
 */
class ServiceManagerImp(val isSupportBLE: Boolean = false,
                        val macAddress: String,
                        val uuid: String,
                        val sppUuidOta: String,
                        val listener: OnReceiveFullPackage,
                        val sppUuid:String = uuid,
                        val bluetoothThreadManager: BluetoothThreadManager) : OnReceiveFullPackage {
    /**
     * Tags passed to dispatch so one method can tell which link the data came from.
     */
    companion object {
        val TAG = "ServiceManagerImp"
        const val TYPE_SPP = "spp"
        const val TYPE_BLE = "ble"
        const val TYPE_SPP_OTA = "spp_ota"
    }

    /**
     * Throughput counters, one set per link, used only for logging; nothing in this class resets
     * them, so totals run across reconnects.
     */
    private var bleLastProgressTime = 0L
    private var bleLastReceivedBytes = 0L
    private var bleTotalReceivedBytes = 0L
    private var sppLastProgressTime = 0L
    private var sppLastReceivedBytes = 0L
    private var sppTotalReceivedBytes = 0L

    /**
     * Created with this object as its OnReceiveFullPackage callback and a size of 4096 (1024 * 4).
     */
    val mSppDispatch = CMDDispatch(this, 1024 * 4)

    val sppLink = SPPLink(sppUuid, macAddress, object : MmiDispatcher {
        override fun dispatch(proId: ByteArray?, data: Int) {
            this@ServiceManagerImp.dispatch(TYPE_SPP, proId, data)
        }
    }, bluetoothThreadManager)

    /**
     * Kept in a field rather than inline so connectOtaSPP can register the same instance for iOS.
     */
    val otaSppLinkDispatcher = object : MmiDispatcher {
        override fun dispatch(proId: ByteArray?, data: Int) {
            this@ServiceManagerImp.dispatch(TYPE_SPP_OTA, proId, data)
        }
    }

    val otaSppLink = OtaSPPLink(sppUuidOta, macAddress, otaSppLinkDispatcher, bluetoothThreadManager)

    /**
     * The macAddress argument is only logged and registered; the link itself was built with the
     * constructor's address.
     */
    internal fun connectOtaSPP(macAddress: String, listener: OnSppConnectStateChangeListener, ignoreNotify: Boolean = false) {
        CommonLogUtil.i(TAG,"filedata start connect device otaSppLink ${macAddress.toLogSafeMac()}")
        // On iOS with BLE support, the OTA dispatcher is registered before the connect is queued.
        if (isSupportBLE && platform() == "iOS") {
            registerOtaDispatcher(macAddress, otaSppLinkDispatcher)
            CommonLogUtil.i(TAG, "OTA dispatcher registered for iOS device ${macAddress.toLogSafeMac()}")
        }
        bluetoothThreadManager.launchOnConnectionThread {
            otaSppLink.apply {
                setIgnoreNotify(ignoreNotify)
                // The caller's listener is set directly, with no buffer clearing, because OTA data
                // never passes through mSppDispatch.
                this.setOnSppConnectStateChangeListener(listener)
                if (isConnected()) {
                    // An existing connection is reported at once with an empty name instead of
                    // reconnecting.
                    listener.onSppConnected(macAddress, "")
                }else{
                    connect()
                }
            }
        }
    }

    internal fun connectSPP(macAddress: String, listener: OnSppConnectStateChangeListener, ignoreNotify: Boolean = false) {
        CommonLogUtil.i(TAG,"filedata start connect device spp ${macAddress.toLogSafeMac()}")
        bluetoothThreadManager.launchOnConnectionThread {
            sppLink.apply {
                setIgnoreNotify(ignoreNotify)
                // Wraps the caller's listener so that every disconnect also clears mSppDispatch,
                // dropping bytes left over from a partly received package.
                this.setOnSppConnectStateChangeListener(object : OnSppConnectStateChangeListener {
                    override fun onSppConnected(address: String?, name: String?) {
                        listener.onSppConnected(address, name)
                    }

                    override fun onSppDisconnected(address: String?, errorCode: Int?, errorMessage: String?) {
                        listener.onSppDisconnected(address, errorCode, errorMessage)
                        mSppDispatch.clearBuffer()
                    }
                })
                if (isConnected()) {
                    listener.onSppConnected(macAddress, "")
                }else{
                    // Cleared again before a fresh connect, so the new session starts with an
                    // empty buffer.
                    mSppDispatch.clearBuffer()
                    connect()
                }
            }
        }
    }

    val bleLink = BleLink(uuid, macAddress, object : MmiDispatcher {
        override fun dispatch(proId: ByteArray?, data: Int) {
            this@ServiceManagerImp.dispatch(TYPE_BLE, proId, data)
        }
    }, bluetoothThreadManager)

    // Received bytes are counted per link; throughput is logged at most every 500 ms
    fun dispatch(type: String, proId: ByteArray?, data: Int) {
        // The first packet on a link only records a time mark, since a zero time means none is
        // set. After that, a speed is logged once at least 500 ms have passed. Example: 2048 bytes
        // received 800 ms after the last mark gives 2048 * 1000 / 800 = 2560 B/s. That is 2.5
        // KB/s, so it is logged in KB/s. A null proId returns before anything is counted.
        when (type) {
            TYPE_BLE -> {
                proId ?: return
                bleTotalReceivedBytes += data
                val now = currentTimeMillis()
                if (bleLastProgressTime > 0L) {
                    val elapsed = now - bleLastProgressTime
                    if (elapsed >= 500L) {
                        val speed = (bleTotalReceivedBytes - bleLastReceivedBytes) * 1000.0 / elapsed
                        val kbSpeed = speed / 1024.0
                        val speedText = if (kbSpeed >= 1.0) " - Speed: $kbSpeed KB/s" else " - Speed: $speed B/s"
                        CommonLogUtil.d(TAG, "[BLE] $speedText")
                        bleLastProgressTime = now
                        bleLastReceivedBytes = bleTotalReceivedBytes
                    }
                } else {
                    bleLastProgressTime = now
                    bleLastReceivedBytes = bleTotalReceivedBytes
                }
                // BLE data is treated as an already complete package and goes straight to the
                // listener.
                onReceiveFullPackage(proId, data)
            }

            TYPE_SPP -> {
                proId ?: return
                sppTotalReceivedBytes += data
                val now = currentTimeMillis()
                if (sppLastProgressTime > 0L) {
                    val elapsed = now - sppLastProgressTime
                    if (elapsed >= 500L) {
                        val speed = (sppTotalReceivedBytes - sppLastReceivedBytes) * 1000.0 / elapsed
                        val kbSpeed = speed / 1024.0
                        val speedText = if (kbSpeed >= 1.0) " - Speed: $kbSpeed KB/s" else " - Speed: $speed B/s"
                        CommonLogUtil.d(TAG, "[SPP/MFi] Speed: $speedText, Total: ${sppTotalReceivedBytes / 1024} KB")
                        sppLastProgressTime = now
                        sppLastReceivedBytes = sppTotalReceivedBytes
                    }
                } else {
                    sppLastProgressTime = now
                    sppLastReceivedBytes = sppTotalReceivedBytes
                }
                // SPP bytes go through mSppDispatch instead of straight to the listener.
                mSppDispatch.dispatchMsg(proId, data)
            }
            // OTA data is neither counted for speed nor buffered.
            TYPE_SPP_OTA -> {
                proId ?: return
                onReceiveFullPackage(proId, data)
            }
        }
    }

    /**
     * Catches anything the outer listener throws, so the exception is logged here instead of
     * propagating back into dispatch and the link that called it.
     */
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        try {
            listener.onReceiveFullPackage(data, length)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "length=$length; index=${e.message}")
            CommonLogUtil.e(TAG, "❌ Exception in onReceiveFullPackage: $e")
            CommonLogUtil.e(TAG, "❌ Stack trace: ${e.stackTraceToString()}")
        }
    }

    /**
     * Example: if preferSpp is true but SPP is disconnected and BLE is supported, the BLE branch
     * is taken. If BLE is not supported, SPP is used even when it is not connected. Every branch
     * leaves the chosen link with its checksum turned on.
     */
    fun sendCommand(sData: ByteArray, data: ByteArray?, preferSpp: Boolean = false) {
        if (preferSpp && sppLink.isConnected()) {
            // SPP preferred and connected
            CommonLogUtil.i(TAG, "📡 Using SPP branch - preferSpp=true, sppLink.isConnected()=true")
            sppLink.setHasCheckSum(true)
            sppLink.sendOrEnqueue(sData, data)
        } else if (isSupportBLE) {
            // Dual-protocol device with BLE support
            CommonLogUtil.i(TAG, "📱 Using BLE branch - preferSpp=false or sppLink.isConnected()=false, isSupportBLE=true")
            // Turns the checksum back on if sendOtaCommand's BLE branch left it off.
            if (!bleLink.getHasCheckSum()) {
                CommonLogUtil.e(TAG, "hasCheckSum is false after setting to true")
                bleLink.setHasCheckSum(true)
            }
            bleLink.sendOrEnqueue(sData, data)
        } else {
            // Device without BLE support falls back to SPP
            CommonLogUtil.i(TAG, "🔄 Using fallback SPP branch - preferSpp=false or sppLink.isConnected()=false, isSupportBLE=false")
            sppLink.setHasCheckSum(true)
            sppLink.sendOrEnqueue(sData, data)
        }
    }

    /**
     * Undoes the flags that sendOtaCommand's BLE branch sets on bleLink; disconnectOtaSPP calls it
     * after closing the OTA link.
     */
    fun resetBleLinkOtaFlags() {
        if (isSupportBLE) {
            bleLink.apply {
                setHasCheckSum(true)
                setIgnoreNotify(false)
            }
            CommonLogUtil.i(TAG, "Reset bleLink OTA flags: hasCheckSum=true, ignoreNotify=false")
        }
    }

    /**
     * Both paths turn the checksum off and set ignoreNotify before sending.
     */
    fun sendOtaCommand(sData: ByteArray, data: ByteArray?) {
        if (otaSppLink.isConnected()) {
            CommonLogUtil.i(TAG, " [OTA] Using OTA SPP branch - otaSppLink.isConnected()=true")
            otaSppLink.apply {
                setHasCheckSum(false)
                setIgnoreNotify(true)
                sendOrEnqueue(sData, data)
            }
        } else {
            // Fallback to BLE for OTA when otaSppLink is not connected
            CommonLogUtil.i(TAG, " [OTA] Using OTA BLE branch - otaSppLink.isConnected()=false, using BLE OTA service")
            bleLink.apply {
                setHasCheckSum(false)
                setIgnoreNotify(true)
            }
            // For the BLE path, bleLink only builds the bytes; they are sent through
            // sendBleOtaCommand for this device rather than through bleLink's own queue.
            val assemblyData = bleLink.assemblyCommand(sData, data)
            sendBleOtaCommand(macAddress, assemblyData)
        }
    }

    /**
     * Always uses sppLink without checking its connection; the checksum stays off until
     * sendCommand's SPP branch turns it on again.
     */
    fun sendSppCommand(sData: ByteArray, data: ByteArray?) {
        sppLink.apply {
            setHasCheckSum(false)
            setIgnoreNotify(true)
            sendOrEnqueue(sData, data)
        }
    }

    /**
     * Closes the BLE and command SPP links but leaves otaSppLink open; the argument is only
     * logged.
     */
    fun disconnect(macAddress: String) {
        CommonLogUtil.w(TAG,"start disconnect device ${macAddress.toLogSafeMac()}")
        bluetoothThreadManager.launchOnConnectionThread {
            bleLink.disconnect()
            sppLink.disconnect()
        }

    }

    fun disconnectOtaSPP(macAddress: String) {
        CommonLogUtil.w(TAG,"start disconnect ota spp device ${macAddress.toLogSafeMac()}")
        // The flags are reset after the OTA link is closed, on the same thread and in that order.
        bluetoothThreadManager.launchOnConnectionThread {
            otaSppLink.disconnect()
            resetBleLinkOtaFlags()
        }
    }

    fun disconnectSPP(macAddress: String) {
        CommonLogUtil.w(TAG,"start disconnect spp device ${macAddress.toLogSafeMac()}")
        bluetoothThreadManager.launchOnConnectionThread {
            sppLink.disconnect()
        }
    }

    /**
     * With BLE support, the caller's listener goes straight onto bleLink, so no SPP buffer
     * clearing happens on that path.
     */
    fun connect(macAddress: String, listener: OnSppConnectStateChangeListener) {
        CommonLogUtil.i(TAG,"filedata start connect device ${macAddress.toLogSafeMac()} isSupportBLE=$isSupportBLE")

        bluetoothThreadManager.launchOnConnectionThread {
            if (isSupportBLE) {

                bleLink.setOnSppConnectStateChangeListener(listener)
                if (bleLink.isConnected()) {
                    CommonLogUtil.i(TAG,"filedata start connect device ${macAddress.toLogSafeMac()} connected=${bleLink.isConnected()}")
                    listener.onSppConnected(macAddress, "")
                }else{
                    bleLink.connect()
                }
            } else {
                // Use internal SPP link to have access to clearBuffer on disconnect
                sppLink.setOnSppConnectStateChangeListener(object : OnSppConnectStateChangeListener {
                    override fun onSppConnected(address: String?, name: String?) {
                        listener.onSppConnected(address, name)
                    }

                    override fun onSppDisconnected(address: String?, errorCode: Int?, errorMessage: String?) {
                        listener.onSppDisconnected(address, errorCode, errorMessage)
                        mSppDispatch.clearBuffer()
                    }
                })
                if (sppLink.isConnected()) {
                    listener.onSppConnected(macAddress, "")
                }else{
                    mSppDispatch.clearBuffer()
                    sppLink.connect()
                }
            }
        }
    }
}
