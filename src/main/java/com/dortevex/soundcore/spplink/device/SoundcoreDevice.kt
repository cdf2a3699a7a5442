/*
 * Base class for one Bluetooth device link. It builds a ServiceManagerImp that does all connecting
 * and sending, and hands it this object. connect() starts the shared thread manager and passes
 * this object to the manager. The SPP callbacks then set mIsDeviceConnected, which gates
 * sendCommand, and forward the event to the listener given to connect(). Each full package in
 * onReceiveFullPackage is passed on to every handler in mDeviceBusinessProcessList. OTA uses a
 * separate SPP link, and isOtaMode picks which channel sendOtaCommand writes to.
 */
package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.base.SoundcoreBusinessDispatch
import com.dortevex.soundcore.spplink.listener.DeviceTransferState
import com.dortevex.soundcore.spplink.listener.SoundcoreConnectionCallback
import com.dortevex.soundcore.spplink.model.SdkException
import com.dortevex.soundcore.spplink.service.OnReceiveFullPackage
import com.dortevex.soundcore.spplink.service.ServiceManagerImp
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.ota.OTAProgressCallback
import com.dortevex.soundcore.spplink.service.ota.OtaEventSendManager
import com.dortevex.soundcore.spplink.service.search.DeviceFoundManager
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.spec.InvalidKeySpecException
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.delay

/**
 * sppUUID defaults to uuid, so the SPP channel uses the same UUID as the BLE one unless a subclass
 * passes a different value.
 */
abstract class SoundcoreDevice(
    supportBle: Boolean = false,
    macAddress: String,
    uuid: String,
    uuidOta: String,
    sppUUID: String = uuid
) : OnReceiveFullPackage, OnSppConnectStateChangeListener {
    companion object {
        const val TAG = "SoundcoreDevice filedata"
        /**
         * Held in the companion, so every SoundcoreDevice instance and subclass shares one
         * scanner; search and stopSearch start and stop the same scan whichever device calls them.
         */
        val mDeviceFoundManager = DeviceFoundManager()
        fun search(
            bleScan: Boolean,
            sppScan: Boolean,
            filters: ArrayList<String>,
            onReceiveScanResult: OnReceiveScanResult
        ) {
            mDeviceFoundManager.startScan(bleScan, sppScan, filters, onReceiveScanResult)
        }

        fun stopSearch() {
            mDeviceFoundManager.stopScan()
        }
    }
    // Connection state, updated by the SPP connect/disconnect callbacks
    var mIsDeviceConnected: Boolean = false
    /**
     * Set by connect(); the SPP callbacks update mIsDeviceConnected first and then forward to it,
     * so the listener already sees the new connection state.
     */
    var mSppListener: OnSppConnectStateChangeListener? = null
    /**
     * Cleared after one error in notifyConnectionError and on every SPP disconnect, so a set
     * callback gets at most one error before it must be set again.
     */
    private var connectionCallback: SoundcoreConnectionCallback? = null
    var otaListener: OTAProgressCallback? = null
    /**
     * Only called from openOtaSPPLink's disconnect handler, and only if OTA mode is still on 100
     * ms after the link drops.
     */
    var otaSPPListener: OnSppConnectStateChangeListener? = null
    // device mac address
    val mMacAddress = macAddress
    // is support ble channel
    var isSupportBle = supportBle
    // ble uuid
    var mUuid = uuid
    var mUuidOta = uuidOta

    // Track if we're currently doing OTA
    var isOtaMode: AtomicBoolean = atomic(false)

    // Current transfer state
    var deviceTransferState = DeviceTransferState.IDLE
    
    // Dedicated threads for connection operations
    val bluetoothThreadManager: BluetoothThreadManager = BluetoothThreadManager()

    /**
     * Gets the values of isSupportBle, mUuid and mUuidOta held at construction; assigning those
     * vars later does not change what the manager already holds.
     */
    var mDeviceConnectManager = ServiceManagerImp(
        isSupportBle,
        macAddress,
        mUuid, mUuidOta,
        this,
        sppUUID,
        bluetoothThreadManager
    )

    /**
     * Order of insertion is the order in which handlers see each package; onReceiveFullPackage
     * walks a copy, so adding or removing entries while a package is handled takes effect from the
     * next package.
     */
    val mDeviceBusinessProcessList = ArrayList<OnReceiveFullPackage>()

    fun closeOtaSPPLink() {
        disconnectOtaSPP()
    }

    fun closeSPPLink() {
        disconnectSPP()
    }

    open fun disconnect() {
        mDeviceConnectManager.disconnect(mMacAddress)
    }

    fun enterOtaMode() {
        CommonLogUtil.w(TAG, "enterOtaMode")
        isOtaMode.value = true
    }

    fun exitOtaMode() {
        CommonLogUtil.w(TAG, "exitOtaMode")
        isOtaMode.value = false
    }

    fun setConnectionCallback(callback: SoundcoreConnectionCallback?) {
        connectionCallback = callback
    }

    /**
     * Checks isInitialized twice: once here, to skip the work early, and again inside the launched
     * block, because the manager can be shut down between the two.
     */
    fun shutdownBluetoothThreadManager() {
        // Guard against race condition: check if already shutdown
        if (!bluetoothThreadManager.isInitialized()) {
            CommonLogUtil.w(TAG, "BluetoothThreadManager already shutdown, skipping")
            return
        }

        try {
            // Shutdown runs as a task on the connection thread, so it waits behind work already
            // launched there rather than cutting it off.
            bluetoothThreadManager.launchOnConnectionThread {
                // Additional check inside the coroutine to handle delayed execution
                if (bluetoothThreadManager.isInitialized()) {
                    bluetoothThreadManager.shutdown()
                } else {
                    CommonLogUtil.w(TAG, "BluetoothThreadManager was shutdown during delay, skipping")
                }
            }
        } catch (e: IllegalStateException) {
            // Race condition: the manager was shut down between isInitialized() check and launchOnConnectionThread()
            // Log the warning but don't crash the app
            CommonLogUtil.w(TAG, "BluetoothThreadManager was shutdown concurrently: ${e.message}")
        } catch (e: Exception) {
            // Catch any other unexpected exceptions to prevent app crash
            CommonLogUtil.e(TAG, "Error during BluetoothThreadManager shutdown: ${e.message}")
        }
    }

    /**
     * clear all ota flags
     */
    fun resetBleLinkOtaFlags() {
        mDeviceConnectManager.resetBleLinkOtaFlags()
    }

    /**
     * Sends nothing and raises no error while disconnected; the caller only sees a warning in the
     * log. preferSpp is passed to the manager unchanged.
     */
    fun sendCommand(sData: ByteArray, data: ByteArray?, preferSpp : Boolean = false) {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, stop send command")
            return
        }
        mDeviceConnectManager.sendCommand(sData, data,preferSpp)
    }

    /**
     * send ota command, 在OTA模式下走OTA通道，否则走SPP通道
     */
    fun sendOtaCommand(sData: ByteArray, data: ByteArray?) {
        // Unlike sendCommand, this does not check mIsDeviceConnected; the only choice made is the
        // channel, based on the current OTA flag.
        if (isOtaMode.value){
            mDeviceConnectManager.sendOtaCommand(sData, data)
        }else{
            mDeviceConnectManager.sendSppCommand(sData, data)
        }
    }

    /**
     * connect spp
     */
    fun connect(onSppConnectStateChangeListener: OnSppConnectStateChangeListener) {
        // Ensure bluetooth thread manager is initialized
        if (!bluetoothThreadManager.isInitialized()) {
            // Initialises only when needed, so repeated connect calls reuse the running manager,
            // and a connect after shutdownBluetoothThreadManager starts it again.
            bluetoothThreadManager.init()
        }

        // Registers this device's thread manager at package level on every connect; with several
        // devices, the one that connected last is registered.
        com.dortevex.soundcore.spplink.setBluetoothThreadManager(bluetoothThreadManager)
        mSppListener = onSppConnectStateChangeListener
        mDeviceConnectManager.connect(mMacAddress, this)
    }

    /**
     * 打开连接OTA的SPPLink通道，接收OTA数据
     */
    fun openOtaSPPLink(wifi: Boolean) {
        connectOtaSPP(object : OnSppConnectStateChangeListener {
            override fun onSppConnected(macAddress: String?, deviceName: String?) {
                CommonLogUtil.i(TAG, "✅ OTA SPP link connected, sending follow-up OTA commands...")
                // Once the OTA link is up, the current OTA is resumed, with wifi passed through.
                OtaEventSendManager.continueCurrentOtaAfterBTChannelOpenedAsync(wifi)
            }

            override fun onSppDisconnected(
                macAddress: String?,
                systemCode: Int?,
                systemMsg: String?
            ) {
                CommonLogUtil.w(TAG, "❌ OTA SPP link disconnected, stopping data reception")
                // When the link drops during OTA, the same resume call runs at once; the OTA
                // service is only told of the loss if OTA mode is still on after the wait below.
                if (isOtaMode.value) {
                    OtaEventSendManager.continueCurrentOtaAfterBTChannelOpenedAsync(wifi)
                    // Delay for 100ms before checking again
                    bluetoothThreadManager.launchOnConnectionThread {
                        // The 100 ms wait gives exitOtaMode time to run first; if OTA ends within
                        // that window, otaSPPListener is never called for this drop.
                        delay(100)
                        if (isOtaMode.value) {
                            CommonLogUtil.w(TAG, "⚠️ OTA mode SPP disconnected, notifying OTA service to handle... $otaSPPListener")
                            otaSPPListener?.onSppDisconnected(
                                macAddress,
                                systemCode,
                                systemMsg
                            )
                        }
                    }
                }
            }
        }, ignoreNotify = true)
    }

    /**
     * 打开连接SPPLink通道，接收数据
     */
    fun openSPPLink(listener: OnSppConnectStateChangeListener? = null) {
        connectSPP(object : OnSppConnectStateChangeListener {
            override fun onSppConnected(macAddress: String?, deviceName: String?) {
                CommonLogUtil.i(TAG, "SPPLink is connected, ready for receive data")
                // Reports the link state to the shared dispatcher before the optional listener,
                // using this device's MAC and mUuid rather than the MAC passed to the callback.
                SoundcoreBusinessDispatch.INSTANCE.onConnectSPPLinkStatusChanged(
                    mMacAddress, mUuid, true
                )
                listener?.onSppConnected(macAddress, deviceName)
            }

            override fun onSppDisconnected(
                macAddress: String?,
                systemCode: Int?,
                systemMsg: String?
            ) {
                CommonLogUtil.w(TAG, "SPPLink is disconnected, stop receive data")
                SoundcoreBusinessDispatch.INSTANCE.onConnectSPPLinkStatusChanged(
                    mMacAddress, mUuid, false
                )
                listener?.onSppDisconnected(macAddress, systemCode, systemMsg)
            }
        }, ignoreNotify = true)
    }

    /**
     * notify connection error
     */
    fun notifyConnectionError(exception: SdkException) {
        // Reports the error once and then drops the callback, so a second error with no new
        // setConnectionCallback call reaches nobody.
        connectionCallback?.onError(mMacAddress, exception)
        connectionCallback = null
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidKeySpecException::class
    )
    override fun onReceiveFullPackage(data: ByteArray, length: Int) {
        // Use snapshot list to avoid concurrent modification issue
        for (process in mDeviceBusinessProcessList.toList()) {
            process.onReceiveFullPackage(data, length)
        }
    }

    override fun onSppConnected(macAddress: String?, deviceName: String?) {
        mIsDeviceConnected = true
        // The flag is set before the listener runs, so commands sent from inside the listener are
        // not dropped.
        mSppListener?.onSppConnected(macAddress, deviceName)
    }

    override fun onSppDisconnected(macAddress: String?, systemCode: Int?, systemMsg: String?) {
        // Cleared first, so sendCommand returns at once for any send started while listeners are
        // being told of the drop.
        mIsDeviceConnected = false
        mSppListener?.onSppDisconnected(macAddress, systemCode, systemMsg)
        // 这里为什么要置空这个回调，否则下次link断开后，这里还会存在并回调
        connectionCallback = null
    }

    /**
     * 发送消息会绑定/解绑
     */
    open fun bindingDevice(binding: Boolean) {

    }

    /**
     * 发送消息查询设备信息
     */
    open fun getDeviceInfo() {

    }

    /**
     * No-op unless a subclass overrides it; the base class does not store state here, and
     * deviceTransferState is left unchanged.
     */
    open fun changeDeviceTransferState(state: DeviceTransferState) {

    }

    /**
     * No-op by default; the timestamp is unsigned, so callers must convert a signed value before
     * passing it.
     */
    open fun syncTime(timeStamp: UInt) {

    }

    /**
     * 发送消息是否开启FindMy
     * true：开启 ； false：关闭
     */
    open fun setFindMyEnable(enable: Boolean) {

    }

    /**
     * No-op by default, like the other open message hooks; subclasses that support device logs
     * override it.
     */
    open fun requestDeviceLogList() {

    }

    /**
     * 发送消息删除设备存储的某个日志文件
     */
    open fun deleteDeviceLogFile(fileID: Int) {

    }

    /**
     * 发送消息删除设备存储的文件
     */
    open fun deleteFiles(fileList: ArrayList<Int>) {

    }

    /**
     * 发送消息初始化设备
     */
    open fun resetDevice() {

    }

    /**
     * 发送消息启用或禁用设备日志输出
     * enable: true：开启 ；false：关闭
     * isEncrypt：是否加密
     * logLevel：日志等级
     * logModule：日志模块
     */

    open fun setDeviceLogEnableCollection(
        enable: Boolean,
        isEncrypt: Boolean,
        logLevel: Int,
        logModule: Int
    ) {

    }

    /**
     * 发送消息启用或禁用设备日志输出
     * enable: true：开启 ；false：关闭
     * fileIds： 需要启用/禁用的文件id
     */
    open fun setDeviceLogTransfer(
        enable: Boolean,
        fileIds: IntArray
    ) {

    }

    /**
     * 发送消息获取设备上所有录音文件
     */
    open fun getAllAudioRecordFiles() {

    }

    /**
     * 发送消息开始录音
     */
    open fun startRecord() {

    }

    /**
     * 发送消息暂停录音
     */
    open fun pauseRecord() {

    }

    /**
     * 发送消息拉取实时音频
     * savaPath 音频文件存放地址
     */
    open fun acquireRealtimeAudioData(savaPath: String) {

    }

    /**
     * 发送消息传输录音文件
     * fileList : 准备传输的文件
     * savaDest： 文件保存地址
     * openBTTime： 等待蓝牙链路打开的时间
     */
    open fun startTransferAudioFile(
        fileList: List<FileInfoModel>,
        savaDest: String,
        openBTTime: Int
    ) {

    }

    /**
     * connect ota spp
     */
    internal fun connectOtaSPP(
        listener: OnSppConnectStateChangeListener,
        ignoreNotify: Boolean = false
    ) {
        // Every connect and disconnect wrapper passes this device's mMacAddress, so callers never
        // choose a target address.
        mDeviceConnectManager.connectOtaSPP(mMacAddress, listener, ignoreNotify)
    }

    /**
     * connect spp
     */
    internal fun connectSPP(
        listener: OnSppConnectStateChangeListener,
        ignoreNotify: Boolean = false
    ) {
        // Passes ignoreNotify to the manager unchanged; both open*SPPLink methods set it to true.
        mDeviceConnectManager.connectSPP(mMacAddress, listener, ignoreNotify)
    }

    internal fun disconnectOtaSPP() {
        // Closes only the OTA link; the main SPP link and isOtaMode are left as they are.
        mDeviceConnectManager.disconnectOtaSPP(mMacAddress)
    }

    internal fun disconnectSPP() {
        // Closes only the SPP data link opened by openSPPLink; disconnect() is the path that ends
        // the whole device connection.
        mDeviceConnectManager.disconnectSPP(mMacAddress)
    }

    /**
     * common register business process
     */
    abstract fun registerBusinessProcess()
}
