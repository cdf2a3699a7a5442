/*
 * Implements the SDK's public facade as one shared object. Most device calls look the device up in
 * DeviceSVCImp by MAC and UUID and forward to it, behind a gate that stays closed until the
 * asynchronous authentication started by initSDK reports success. Connection handling keeps two
 * per-MAC tables: the caller's callback, and whether the link ever reached onSppConnected. A later
 * drop is therefore reported as a disconnect after a successful connect and as an error otherwise;
 * notify_connection_error reads the same tables. The OTA entry point picks WiFi, BT or both from
 * the firmware paths, marks the device busy and builds an OtaServiceImpl in startFirmware. Its
 * events pass through a wrapper that restores the device state and, when both firmwares are
 * present, rescales progress through CombinedOTAWrapper.
 */
package com.dortevex.soundcore.spplink.base

import com.dortevex.soundcore.spplink.closeFileWriterManager
import com.dortevex.soundcore.spplink.getSystemInfo
import com.dortevex.soundcore.spplink.initApplicationContext
import com.dortevex.soundcore.spplink.registerLog
import com.dortevex.soundcore.spplink.device.D3200Device
import com.dortevex.soundcore.spplink.device.DeviceSVCImp
import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.listener.DeviceTransferState
import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback
import com.dortevex.soundcore.spplink.listener.SoundcoreConnectionCallback
import com.dortevex.soundcore.spplink.log.LogInterface
import com.dortevex.soundcore.spplink.model.SDKInitConfig
import com.dortevex.soundcore.spplink.model.SdkException
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.auth.AuthService
import com.dortevex.soundcore.spplink.service.auth.OnAuthResultListener
import com.dortevex.soundcore.spplink.service.auth.SDKConfig
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.model.SdkConnectionError
import com.dortevex.soundcore.spplink.service.ota.BesOtaProtocol
import com.dortevex.soundcore.spplink.service.ota.FirmwarePackage
import com.dortevex.soundcore.spplink.service.ota.OTAError
import com.dortevex.soundcore.spplink.service.ota.OTAProgressCallback
import com.dortevex.soundcore.spplink.service.ota.OTAState
import com.dortevex.soundcore.spplink.service.ota.OtaEventSendManager
import com.dortevex.soundcore.spplink.service.ota.OtaResponse
import com.dortevex.soundcore.spplink.service.ota.OtaServiceImpl
import com.dortevex.soundcore.spplink.service.ota.Phase
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

/**
 * SoundcoreInterface 接口实现类（Kotlin 版本）
 */
class SDKManagerImp private constructor() : SoundcoreInterface {

    /**
     * The single instance is created eagerly and the constructor is private, so INSTANCE is the
     * only way to reach the state held below: the auth flag, the saved config and the connection
     * tables.
     */
    companion object {
        const val TAG = "SDKManagerImp"
        const val DEFAULT_FILE_TRANSFER_INTERVAL = 200L
        val INSTANCE = SDKManagerImp()
    }

    // 认证相关
    private var isAuthenticated = false

    // SDK 初始化配置保存
    var config: SDKInitConfig? = null
        /**
         * Readable from outside, but only initSDK assigns it. It stays null until initSDK runs,
         * and a second initSDK call replaces it.
         */
        private set

    private var connectExecuting = false

    /**
     * Keyed by the MAC string exactly as the caller passed it to connect. Filled in connect and
     * read together with connection_established, the set of MACs that reached onSppConnected. Both
     * are cleared for a MAC when the SPP link reports a disconnect or when notify_connection_error
     * delivers an error for it.
     */
    private val connection_callbacks = mutableMapOf<String, SoundcoreConnectionCallback>()
    // 已经建立过连接的设备集合
    private val connection_established = mutableSetOf<String>()
    private val connectLock = Any()

    /**
     * 检查 SDK 是否已认证
     */
    private fun checkAuth(): Boolean {
        // A false result only logs; each caller decides what follows. Most methods return
        // silently, or return false, while connect turns it into onError followed by
        // onDisconnected. Every gated call does nothing until initSDK's auth result arrives with
        // success.
        if (!isAuthenticated) {
            CommonLogUtil.e(TAG, "Authentication required. Please wait authentication to complete.")
            return false
        }
        return true
    }

    /**
     * 获取产品代码和版本号
     */
    override fun getProductCode(): String {
        // The same literal is sent as productCode in initSDK's authentication request, so the
        // reported code and the authenticated one agree only while both places hold the same text.
        return "D3200"
    }

    override fun getVersion(): String {
        // The same literal is sent as sdkVersion in initSDK's authentication request, so both
        // places must carry the same string to stay consistent.
        return "V1.3.02"
    }

    override fun startScan(
        bleScan: Boolean,
        sppScan: Boolean,
        filters: ArrayList<String>,
        onReceiveScanResult: OnReceiveScanResult
    ) {
        // When not authenticated, no scan starts and onReceiveScanResult is never called, so the
        // caller gets no signal of the refusal.
        if (!checkAuth()) return
        SoundcoreDevice.search(bleScan, sppScan, filters, onReceiveScanResult)
    }

    override fun stopScan() {
        if (!checkAuth()) return
        SoundcoreDevice.stopSearch()
    }

    override fun connect(
        macAddress: String,
        uuid: String,
        listener: SoundcoreConnectionCallback
    ) {
        // Fails fast through the listener, with onError then onDisconnected, both here and when
        // DeviceSVCImp has no device for the pair. Past these checks it stores the listener and
        // clears any earlier established mark so the new attempt starts as not yet connected. It
        // then hands the listener to the device and opens the SPP link, whose state changes are
        // translated below.
        if (!checkAuth()) {
            connectExecuting = false
            val e = SdkConnectionError.CONNECT_NOT_AUTH
            listener.onError(macAddress, SdkException.sdk(e.code, e.defaultMessage))
            listener.onDisconnected(macAddress)
            return
        }
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null) {
            connectExecuting = false
            CommonLogUtil.e(TAG, "connect failed: device is null, mac=${toLogSafeMac(macAddress)}, uuid=$uuid")
            // 设备不存在：回调错误与断开
            listener.onError(macAddress, SdkException.sdk(SdkConnectionError.CONNECT_NOT_AUTH.code, "Device not found for mac: $macAddress"))
            listener.onDisconnected(macAddress)
            return
        }

        // 保存业务层回调，用于转发事件
        connection_callbacks[macAddress] = listener
        
        // 连接开始时，从已建立连接集合中移除（如果之前存在）
        connection_established.remove(macAddress)

        // 将回调直接放到设备对象中
        soundcoreDevice.setConnectionCallback(listener)

        // 设备层：转发“连接成功/断开连接”
        soundcoreDevice.connect(object : OnSppConnectStateChangeListener {
            // The MAC is marked established before onConnected is called, so a disconnect that
            // follows is classed as a disconnect. A null MAC or device name reaches the listener
            // as an empty string, and a null MAC is never marked.
            override fun onSppConnected(macAddress: String?, deviceName: String?) {
                connectExecuting = false
                CommonLogUtil.i(TAG, "BLE  onSppConnected macAddress${toLogSafeMac(macAddress)} deviceName:$deviceName")
                // 标记该设备已建立连接（成功建立过连接）
                macAddress?.let { connection_established.add(it) }
                listener.onConnected(macAddress.orEmpty(), deviceName.orEmpty())
            }

            // Example: a link to A fails before onSppConnected, so A is not in
            // connection_established. The else branch then builds a CONNECT_BROKEN exception
            // carrying systemCode and systemMsg and gives it to the device instead of calling
            // onDisconnected. Had A connected first, the listener would get onDisconnected with
            // the system details. Either way both tables drop A afterwards, and a null MAC counts
            // as never established and leaves the tables as they are.
            override fun onSppDisconnected(macAddress: String?, systemCode: Int?, systemMsg: String?) {
                connectExecuting = false
                CommonLogUtil.w(TAG, "BLE onSppDisconnected macAddress=${toLogSafeMac(macAddress)}, systemCode=$systemCode, systemMsg=$systemMsg")
                
                // 判断之前是否成功建立过连接（连接后断开）
                val wasEstablished = macAddress?.let { connection_established.contains(it) } ?: false
                CommonLogUtil.w(TAG, "BLE onSppDisconnected connection_established=${connection_established.toString()}, wasEstablished=$wasEstablished")
                
                if (wasEstablished) {
                    // 之前成功建立过连接，现在断开了 → 连接断开事件
                    listener.onDisconnected(macAddress, systemCode, systemMsg)
                } else {
                    // 之前没有成功建立过连接，连接失败 → 归类到连接失败事件
                    CommonLogUtil.w(TAG, "Connection failed before established, treating as error: ${toLogSafeMac(macAddress)}")
                    val e = SdkException.withSystem(SdkConnectionError.CONNECT_BROKEN.code, "Connection failed for mac: $macAddress", systemCode, systemMsg)
                    soundcoreDevice.notifyConnectionError(e)
                }
                
                // 连接结束后，清理该设备的状态
                macAddress?.let { 
                    connection_callbacks.remove(it)
                    connection_established.remove(it)
                }
            }
        })
    }

    /**
     * The finally block shuts down the device's Bluetooth thread manager even when disconnect or
     * closeFileWriterManager throws. Each stage catches its own Exception and only logs it. The
     * connection tables are not touched here; they are cleared when the SPP layer reports the
     * disconnect to the listener registered in connect.
     */
    override fun disconnect(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no create device")
            return
        }
        try {
            soundcoreDevice?.disconnect()
            closeFileWriterManager()
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Error during device disconnect: ${e.message}")
        } finally {
            try {
                soundcoreDevice?.shutdownBluetoothThreadManager()
            } catch (e: Exception) {
                CommonLogUtil.e(TAG, "Error during shutdownBluetoothThreadManager: ${e.message}")
            }
        }
    }

    /**
     * Runs without the authentication gate and removes every device from DeviceSVCImp. The per-MAC
     * callback and established tables in this class are left as they are.
     */
    override fun close() {
        DeviceSVCImp.INSTANCE.deleteAllDevice()
    }

    override fun getDeviceInfo(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no create device")
            return
        }
        // Returns nothing: the request goes to the device, and a missing device or missing
        // authentication only shows up in the log.
        soundcoreDevice.getDeviceInfo()
    }

    override fun pauseRecord(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        // Unlike getDeviceInfo, a missing device here is skipped without any log line.
        soundcoreDevice?.pauseRecord()
    }

    override fun resumeRecord(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        // Resuming is done through the device's startRecord; there is no separate resume call on
        // the device.
        soundcoreDevice?.startRecord()
    }

    override fun getAllAudioRecordFiles(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        soundcoreDevice?.getAllAudioRecordFiles()
    }

    override fun startSyncAudioFile(macAddress: String, uuid: String, fileList: ArrayList<FileInfoModel>, savaPath: String, openBTTime: Int) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
        // fileList, savaPath and openBTTime go to the device unchanged. A missing device is
        // skipped without a log line.
        soundcoreDevice?.startTransferAudioFile(fileList,savaPath,openBTTime)
    }

    override fun startSyncAudioFileByWIFI(macAddress: String, uuid: String, fileList: ArrayList<FileInfoModel>, savaPath: String, wifiConnectionDelayMS: Long) {
        if (!checkAuth()) return
        val device = DeviceSVCImp.getDevice(macAddress, uuid)
        if (device == null) {
            CommonLogUtil.e(TAG, "startSyncAudioFileByWIFI failed: device is null, mac=${toLogSafeMac(macAddress)}")
            return
        }
        // Only non-positive values are replaced, with no upper bound. Example: 0 or -500 becomes
        // 10000 ms, while 3000 stays 3000.
        val finalDelayMS = if (wifiConnectionDelayMS <= 0) {
            CommonLogUtil.i(TAG, "startSyncAudioFileByWIFI: wifiConnectionDelayMS=$wifiConnectionDelayMS <= 0, set to default 10000ms")
            10000L
        } else {
            wifiConnectionDelayMS
        }
        // 只有D3200设备支持WiFi传输
        if (device is D3200Device) {
            // Only D3200Device has the WiFi pairing and transfer path. Any other device type gets
            // an error log and no callback.
            device.startWiFiPairingAndTransfer(fileList, savaPath, wifiConnectionDelayMS = finalDelayMS)
        } else {
            CommonLogUtil.e(TAG, "Device does not support WiFi transfer, mac=${toLogSafeMac(macAddress)}")
        }
    }

    override fun acquireRealtimeAudioData(macAddress: String, uuid: String, savaPath: String) {
        val device = DeviceSVCImp.getDevice(macAddress, uuid)
        device?.acquireRealtimeAudioData(savaPath)
    }

    override fun syncTime(macAddress: String, uuid: String, timeStamp: UInt) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no create device")
            return
        }
        // The unsigned 32-bit timestamp is forwarded as given, with no conversion here.
        soundcoreDevice.syncTime(timeStamp)
    }

    override fun resetDevice(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no created device")
            return
        }
        soundcoreDevice.resetDevice()
    }

    override fun setFindMyEnable(macAddress: String, uuid: String, enable: Boolean) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no create device")
            return
        }
        soundcoreDevice.setFindMyEnable(enable)
    }

    override fun bindingDevice(macAddress: String, uuid: String, binding: Boolean) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no created device")
            return
        }
        soundcoreDevice.bindingDevice(binding)
    }

    override fun isDataTransferring(macAddress: String, uuid: String): Boolean {
        // False covers three cases: not authenticated, no device, or a device that is not a D3200.
        // Callers cannot tell these apart from the result.
        if (!checkAuth()) return false
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no create device")
            return false
        }
        // 仅D3200设备支持StateFlow，其他设备返回false
        return if (soundcoreDevice is D3200Device) {
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} isDataTransferring:${soundcoreDevice.isDataTransferring.value}, mIsRealtimeTransferring:${soundcoreDevice.mIsRealtimeTransferring.value}")
            // A snapshot of both flows' current values: true when either file transfer or realtime
            // transfer is active at the moment of the call.
            soundcoreDevice.isDataTransferring.value || soundcoreDevice.mIsRealtimeTransferring.value
        } else {
            false
        }
    }

    override fun closeWIFITransport(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val device = DeviceSVCImp.getDevice(macAddress, uuid)
        if (device == null) {
            CommonLogUtil.e(TAG, "closeWIFITransport failed: device is null, mac=${toLogSafeMac(macAddress)}")
            return
        }
        // 只有D3200设备支持WiFi传输
        if (device is D3200Device) {
            // Same type rule as startSyncAudioFileByWIFI: only a D3200Device is asked to close
            // WiFi transport, and other types only log.
            device.closeWiFiTransport()
        } else {
            CommonLogUtil.e(TAG, "Device does not support WiFi transfer, mac=${toLogSafeMac(macAddress)}")
        }
    }

    override fun registerBusinessCallback(callback: SoundcoreBusinessCallback) {
        // No authentication gate here, so the business callback can be registered before initSDK's
        // auth result arrives.
        SoundcoreBusinessDispatch.INSTANCE.registerBusinessCallback(callback)
    }

    override fun deleteFiles(macAddress: String, uuid: String, fileList: ArrayList<Int>) {
        if (checkAuth(    )){
            // The log line records the id list and its runtime class. The ids then go to the
            // device unchanged, and a missing device is skipped silently.
            CommonLogUtil.i(TAG, "KMP deleteFiles ${toLogSafeMac(macAddress)} $uuid $fileList ,class = ${fileList::class}")
            val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
            soundcoreDevice?.deleteFiles(fileList)
        }
    }

    override fun requestDeviceLogList(macAddress: String, uuid: String) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null){
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no created device")
            return
        }
        soundcoreDevice.requestDeviceLogList()
    }

    override fun setDeviceLogTransfer(macAddress: String, uuid: String, enable: Boolean, fileIds: IntArray) {
        if (checkAuth()){
            val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
            // enable and fileIds are passed through unchanged. Without authentication or without a
            // device nothing happens and nothing is logged.
            soundcoreDevice?.setDeviceLogTransfer(enable,fileIds)
        }
    }

    override fun deleteDeviceLogFile(macAddress: String, uuid: String, fileID: Int) {
        if (checkAuth()){
            val soundcoreDevice = DeviceSVCImp.getDevice(macAddress,uuid)
            // The single log file id goes to the device as given, under the same silent skip as
            // the calls above.
            soundcoreDevice?.deleteDeviceLogFile(fileID)
        }
    }

    override fun setDeviceLogEnableCollection(
        macAddress: String,
        uuid: String,
        enable: Boolean,
        isEncrypt: Boolean,
        logLevel: Int,
        logModule: Int
    ) {
        if (!checkAuth()) return
        val soundcoreDevice = DeviceSVCImp.getDevice(macAddress, uuid)
        if (soundcoreDevice == null) {
            CommonLogUtil.i(TAG, "${toLogSafeMac(macAddress)} has no created device")
            return
        }
        // logLevel and logModule are forwarded as raw integers with no range check in this class.
        soundcoreDevice.setDeviceLogEnableCollection(enable, isEncrypt, logLevel, logModule)
    }

    /**
     * 初始化 SDK（使用结构化配置）
     *
     * @param logInterface 日志输出接口
     * @param config 初始化配置（包含用户信息、授权商信息和调试模式：context, userId, deviceId, token, licenseJson, isDebug）
     * @param authResultListener 认证结果监听器（可选）
     */
    override fun initSDK(
        logInterface: LogInterface,
        config: SDKInitConfig,
        authResultListener: OnAuthResultListener?
    ) {
        // 初始化 ApplicationContext
        initApplicationContext(config.context)
        // 注册日志输出
        registerLog(logInterface, config.isDebug ?: true)
        // 保存初始化配置
        this.config = config
        // By this point the context, the logging (debug defaults to true when isDebug is null) and
        // the saved config are in place. The system info below is therefore logged through the
        // LogInterface just registered.
        val info = getSystemInfo()
        CommonLogUtil.i(TAG,"System Info: $info")
        // 设置环境配置
        AuthService.setEnvironment(config.environment)
        CommonLogUtil.i(TAG, "SDK environment set to: ${config.environment.name}")

        // 设置 SDK 调试模式
        SDKConfig.setDebugMode(config.isDebug ?: true)

        // 执行认证，并在认证结果到达时设置内部标志，然后再回调用户传入的 listener
        AuthService.initAuth(
            userId = config.userId,
            deviceId = config.deviceId,
            token = config.token,
            licenseJson = config.licenseJson,
            license_signature = config.license_signature,
            sdkVersion = "V1.3.02",
            productCode = "D3200",
            listener = object : com.dortevex.soundcore.spplink.service.auth.OnAuthResultListener {
                // isAuthenticated is updated before the user's listener runs, so gated calls made
                // from inside that listener already see the new result. A failed result also
                // closes the gate again after an earlier success. Calls made before this arrives
                // are dropped, not queued.
                override fun onAuthResult(result: com.dortevex.soundcore.spplink.service.auth.AuthResult) {
                    // 更新 SDK 内部的认证状态
                    isAuthenticated = result.success
                    if (result.success) {
                        CommonLogUtil.i(TAG, "SDK authenticated successfully")
                    } else {
                        CommonLogUtil.e(TAG, "SDK authentication failed: ${result.error?.message}")
                    }
                    // 再把结果转发给用户注册的监听器
                    authResultListener?.onAuthResult(result)
                }
            }
        )
    }

    /**
     * The lookup falls back in three steps. Example: stored key "AA:BB:CC:DD:EE:FF", caller passes
     * "aa-bb-cc-dd-ee-ff". The direct lookup misses, and the alias "AABBCCDDEEFF" misses because
     * the stored key still has colons. The scan then normalises each key to "AABBCCDDEEFF" and
     * matches. The error is delivered with the stored key, and that key is removed from both
     * tables, so a second call for the same MAC only logs a warning.
     */
    fun notify_connection_error(macAddress: String, exception: SdkException) {
        // 尝试前向兼容的 key 命中：若直接命中不到，尝试去掉 ":" 与 "-" 的大写别名
        var target = connection_callbacks[macAddress]
        var found = Pair(macAddress, target)
        
        // 如果直接命中不到，尝试别名
        if (target == null) {
            val alias = macAddress.replace(":", "").replace("-", "").uppercase()
            val aliasCallback = connection_callbacks[alias]
            if (aliasCallback != null) {
                found = Pair(alias, aliasCallback)
                target = aliasCallback
            }
        }
        
        // 如果别名也命中不到，尝试模糊匹配（忽略冒号和连字符的大小写）
        if (target == null) {
            val normalizedKey = macAddress.replace(":", "").replace("-", "").uppercase()
            val matched = connection_callbacks.entries.find { entry ->
                entry.key.replace(":", "").replace("-", "").uppercase() == normalizedKey
            }
            if (matched != null) {
                found = Pair(matched.key, matched.value)
                target = matched.value
            }
        }
        
        if (target != null) {
            target.onError(found.first, exception)
            connection_callbacks.remove(found.first)
            connection_established.remove(found.first)
            CommonLogUtil.e(TAG, "notify_connection_error: notified error for mac=${toLogSafeMac(macAddress)} (found key=${found.first}), exception=$exception")
        } else {
            CommonLogUtil.w(TAG, "notify_connection_error: no callback found for mac=${toLogSafeMac(macAddress)}, available keys: ${connection_callbacks.keys}")
        }
    }

    @Deprecated("Use notify_connection_error(macAddress, SdkException) instead")
    fun notify_connection_error(macAddress: String, code: Int, msg: String) {
        // Wraps the code and message into SdkException.sdk and takes the same three-step lookup.
        notify_connection_error(macAddress, SdkException.sdk(code, msg))
    }

    // ============ OTA高层业务API实现 ============

    /**
     * 启动组合OTA升级（自动处理双方固件情况）
     *
     * 根据固件包中双方是否都有固件，自动决定升级策略：
     * 1. **双方都有固件**（BT + WiFi）：
     *    - 第一阶段：WiFi升级（0-50%进度）
     *    - 第二阶段：BT升级（50-100%进度）
     * 2. **仅BT有固件**：
     *    - 仅BT升级（0-100%进度）
     * 3. **仅WiFi有固件**：
     *    - 仅WiFi升级（0-100%进度）
     *
     * 这个方法是SDK最简化的OTA升级入口，开发者只需调用一次即可。
     *
     * @param macAddress 设备MAC地址
     * @param uuid 蓝牙UUID
     * @param firmware 固件包（包含BT和WiFi固件信息）
     * @param callback 进度回调（需要处理0-50%和50-100%两个阶段）
     */
    override fun startCombinedOta(
        macAddress: String,
        uuid: String,
        firmware: FirmwarePackage,
        callback: OTAProgressCallback
    ) {
        // The case is chosen from non-blank btfilePath and wififilePath. startFirmware later
        // checks btVersion and wifiVersion instead, so the paths and the versions must both be
        // filled for an upgrade to start.
        if (!checkAuth()) return

        // 判断固件包的情况
        val hasBTFirmware = !firmware.btfilePath.isNullOrBlank()
        val hasWiFiFirmware = !firmware.wififilePath.isNullOrBlank()

        CommonLogUtil.i(TAG, "startCombinedOta: mac=${toLogSafeMac(macAddress)}, hasBT=$hasBTFirmware, hasWiFi=$hasWiFiFirmware")

        // wrapCallback reads this flag when each event arrives, not when it is created. It must
        // therefore be set before startFirmware runs, since startFirmware can report errors
        // synchronously, for example when there is no device or the firmware is invalid.
        var isDirectCallback = true

        // 创建一个进度包装器，用于处理双重升级的进度映射
        val combinedCallback = CombinedOTAWrapper(macAddress, uuid, firmware, callback, this)

        // May be null. The state marks below are then skipped, and startFirmware reports
        // CONNECTION_LOST through wrapCallback.
        val device = DeviceSVCImp.getDevice(macAddress, uuid)

        // 包装回调：OTA结束或出错时恢复设备传输状态，再按是否直接回调分发事件
        val wrapCallback = object : OTAProgressCallback {
            override fun onCompleted() {
                // The device goes back to IDLE only while it is still OTA_TRANSFERRING, so a state
                // set elsewhere in the meantime is kept. In the combined case this runs on every
                // onCompleted, including the one that ends the WiFi phase.
                if (device?.deviceTransferState == DeviceTransferState.OTA_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when OTA completed.")
                    device?.changeDeviceTransferState(DeviceTransferState.IDLE)
                }
                if (isDirectCallback) {
                    callback.onCompleted()
                } else {
                    combinedCallback.onCompleted()
                }
            }

            override fun onError(error: OTAError) {
                if (device?.deviceTransferState == DeviceTransferState.OTA_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when OTA error.")
                    device?.changeDeviceTransferState(DeviceTransferState.IDLE)
                }
                if (isDirectCallback) {
                    callback.onError(error)
                } else {
                    combinedCallback.onError(error)
                }
            }

            override fun onProgress(percent: Int) {
                // In the single-firmware cases progress and state pass through untouched; in the
                // combined case CombinedOTAWrapper rescales them.
                if (isDirectCallback) {
                    callback.onProgress(percent)
                } else {
                    combinedCallback.onProgress(percent)
                }
            }

            override fun onStateChanged(state: OTAState, phase: Phase) {
                if (isDirectCallback) {
                    callback.onStateChanged(state, phase)
                } else {
                    combinedCallback.onStateChanged(state, phase)
                }
            }
        }

        // 情况1：两个都有固件 - 需要WiFi升级 + 蓝牙升级（串行，WiFi从0%~50%，蓝牙从50%~100%）
        if (hasBTFirmware && hasWiFiFirmware) {
            // The combined case starts with WiFi (wifi = true) and routes events to
            // combinedCallback, whose own phase starts at WIFI.
            CommonLogUtil.i(TAG, "startCombinedOta: both BT and WiFi, sequential upgrade (WiFi 0-50%, BT 50-100%)")
            //标记升级中
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when OTA.both BT and WiFi")
            device?.changeDeviceTransferState(DeviceTransferState.OTA_TRANSFERRING)
            isDirectCallback = false
            startFirmware(macAddress, uuid, firmware, wifi = true, wrapCallback)
        }
        // 情况2：仅BT固件 - 仅BT升级（0%~100%）
        else if (hasBTFirmware && !hasWiFiFirmware) {
            CommonLogUtil.i(TAG, "startCombinedOta: BT only, direct call startFirmware (progress 0-100%)")
            //标记升级中
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when OTA.BT only")
            device?.changeDeviceTransferState(DeviceTransferState.OTA_TRANSFERRING)
            isDirectCallback = true
            startFirmware(macAddress, uuid, firmware, wifi = false, wrapCallback)
        }
        // 情况3：仅WiFi固件 - 仅WiFi升级（0%~100%）
        else if (!hasBTFirmware && hasWiFiFirmware) {
            CommonLogUtil.i(TAG, "startCombinedOta: WiFi only, direct call startFirmware (progress 0-100%)")
            //标记升级中
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when OTA.WiFi only")
            device?.changeDeviceTransferState(DeviceTransferState.OTA_TRANSFERRING)
            isDirectCallback = true
            startFirmware(macAddress, uuid, firmware, wifi = true, wrapCallback)
        }
        // 情况4：都没有 - 错误
        else {
            // Reached when both paths are null, empty or whitespace, such as "  ". The error goes
            // straight to the caller's callback, the device state is not changed and no OTA
            // service is created.
            CommonLogUtil.e(TAG, "startCombinedOta: both paths empty")
            callback.onError(OTAError.FIRMWARE_EMPTY)
        }
    }

    /**
     * 启动固件升级（手动指定升级阶段）
     *
     * @param macAddress 设备MAC地址
     * @param uuid 蓝牙UUID
     * @param firmware 固件包
     * @param wifi true=先WiFi升级，false=先蓝牙升级
     * @param callback 进度回调
     */
    internal fun startFirmware(
        macAddress: String,
        uuid: String,
        firmware: FirmwarePackage,
        wifi: Boolean,
        callback: OTAProgressCallback
    ) {
        // When called from startCombinedOta, the callback is wrapCallback, so each error reported
        // below also passes through its device state reset.
        if (!checkAuth()) return
        val device = DeviceSVCImp.getDevice(macAddress, uuid)
        if (device == null) {
            callback.onError(OTAError.CONNECTION_LOST)
            return
        }

        // 仅蓝牙升级时清空OTA信息通道
        if (!wifi) {
           // For a BT start the device's OTA channel is exited first, before the firmware check,
           // so this happens even when validation then fails.
           device.exitOtaMode()
        }

        // 验证固件包
        if (firmware.btVersion.isNullOrBlank() && firmware.wifiVersion.isNullOrBlank()) {
            // Rejects only a package where both versions are blank. One version is enough,
            // whichever phase the wifi flag selects.
            callback.onError(OTAError.FIRMWARE_INVALID)
            return
        }

        // 创建OTA Service实例
        val service = OtaServiceImpl(
            device = device,
            protocol = BesOtaProtocol,
            chunkSize = 240,
            bluetoothThreadManager = device.bluetoothThreadManager
        )

        // 设置回调，监听所有OTA事件
        service.setCallback(callback)

        // 注册到device
        device.otaListener = callback

        // 注册到系统事件分发器
        service.registerDispatch()

        // 检测残留升级状态
        val isDeviceStillInOtaMode = device.isOtaMode.value
        // This check runs after the callback, otaListener and dispatch registration and before
        // enterOta. isOtaMode is read once as a snapshot. When it is true, three steps run in
        // order: the instance held by OtaEventSendManager is dropped, the device leaves OTA mode,
        // and only this new service's internal state is reset.
        if (isDeviceStillInOtaMode) {
            CommonLogUtil.w(TAG, "⚠️ Device still in OTA mode, clearing residual state first...")
            
            // 먼저 OtaEventSendManager에 남은 인스턴스 정보 정리
            OtaEventSendManager.clearCurrentInstance()
            
            // 1. 먼저 BLE OTA 채널 정리 시도
            device.exitOtaMode()
            
            // 2. 新service内部状态切换
            service.cleanupOtaStateOnly()
        }
        // Only Exceptions thrown synchronously by enterOta become OTAError.UNKNOWN carrying the
        // exception message.
        try {
            // 启动升级（统一接口）
            service.enterOta(firmware = firmware, wifi = wifi)
        } catch (e: Exception) {
            callback.onError(OTAError.UNKNOWN("Failed to start OTA: ${e.message}"))
        }
    }

    /**
     * 包装器：用于处理组合OTA的进度映射和双阶段管理
     *
     * 当SDK自动进行双重升级时，这个类负责将两个阶段的进度和状态映射到原始的callback中：
     * - 进度映射：WiFi的0-100% → 0-50%，BT的0-100% → 50-100%
     * - 状态管理：区分当前处于哪个升级阶段（WiFi或BT）
     *
     * @param mac 设备MAC地址
     * @param uuid 蓝牙UUID
     * @param firmware 固件包
     * @param original 原始的OTAProgressCallback
     * @param sdk SDKManagerImp实例
     */
    class CombinedOTAWrapper(
        private val mac: String,
        private val uuid: String,
        private val firmware: FirmwarePackage,
        private val original: OTAProgressCallback,
        private val sdk: SDKManagerImp
    ) : OTAProgressCallback {
        /**
         * Starts at WIFI and moves to BT on the first onCompleted. It never returns to WIFI, so
         * one wrapper serves one combined upgrade.
         */
        private var phase = Phase.WIFI

        override fun onProgress(percent: Int) {
            // Integer halving. Example: WiFi 37 maps to 18 and WiFi 100 to 50; BT 0 maps to 50, BT
            // 37 to 68 and BT 100 to 100. Input outside 0–100 is not clamped.
            val mapped = if (phase == Phase.WIFI) {
                // WiFi阶段：0-100% → 0-50%
                percent / 2
            } else {
                // Blueetooth阶段：0-100% → 50-100%
                50 + (percent / 2)
            }
            original.onProgress(mapped)
        }

        /**
         * Forwards the phase argument from the event, not the wrapper's field, which shares its
         * name.
         */
        override fun onStateChanged(state: OTAState, phase: Phase) {
            // 转发状态变化事件
            original.onStateChanged(state, phase)
        }

        override fun onCompleted() {
            // The first completion moves the wrapper to BT. If btVersion is non-empty,
            // original.onCompleted is held back, and only a later onCompleted, now in BT, reaches
            // the caller. If btVersion is null or empty, the caller is told right away. Every
            // further onCompleted in BT is forwarded again.
            if (phase == Phase.WIFI) {
                // WiFi阶段完成，进入Bluetooth阶段
                CommonLogUtil.i(TAG, "CombinedOTA: WiFi phase completed (reached 50%), starting BT phase")
                phase = Phase.BT

                val btVersion = firmware.btVersion?.length ?: 0
                if (btVersion > 0) {
                    // 有BT固件：等待BT阶段完成后再回调
                    return
                } else {
                    // 没有BT固件，则认为两阶段都完成了
                    CommonLogUtil.i(TAG, "CombinedOTA: BT phase skipped, firmware.btVersion is empty or null")
                    original.onCompleted()
                }
            } else {
                // Blueetooth阶段完成
                CommonLogUtil.i(TAG, "CombinedOTA: BT phase completed (reached 100%), all phases done")
                original.onCompleted()
            }
        }

        override fun onError(error: OTAError) {
            // 任何阶段出错都立即停止
            if (phase == Phase.WIFI) {
                CommonLogUtil.e(TAG, "CombinedOTA: WiFi phase failed (${error.message}), stopping upgrade")
            } else {
                CommonLogUtil.e(TAG, "CombinedOTA: BT phase failed (${error.message})")
            }
            original.onError(error)
        }

        // 转发其他回调
        override fun onVersion(version: OtaResponse.Version) = original.onVersion(version)
        /**
         * These events reach the original callback without progress mapping or phase checks.
         */
        override fun onHwInfo(info: OtaResponse.HwInfo) = original.onHwInfo(info)
        override fun onRoleSwitchRandomId(randomId: String) = original.onRoleSwitchRandomId(randomId)
        override fun onCustomEvent(event: Any) = original.onCustomEvent(event)
        override fun onPause()  = original.onPause()
        override fun onContinue()  = original.onContinue()
    }
}
