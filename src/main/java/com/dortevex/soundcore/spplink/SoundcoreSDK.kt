/*
 * Gives the app one entry point to the SDK. Most methods log their arguments, masking the MAC
 * through toLogSafeMac, and pass them unchanged to SDKManagerImp.INSTANCE. Only the combined OTA
 * is decided here. startCombinedOta stores a PendingOtaTask and asks for fresh device info. The
 * reply comes back through the wrapper callback that registerBusinessCallback installs, and
 * handleOtaDecision then either starts the OTA or reports an OTAError. handleOtaDecision is
 * reached only through that wrapper, so a pending OTA can proceed only after
 * registerBusinessCallback has been called. The wrapper shares pendingOtaTask and
 * appBusinessCallback with the methods that set them.
 */
package com.dortevex.soundcore.spplink

import com.dortevex.soundcore.spplink.base.SDKManagerImp
import com.dortevex.soundcore.spplink.base.SoundcoreInterface
import com.dortevex.soundcore.spplink.listener.DeviceTransferState
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback
import com.dortevex.soundcore.spplink.listener.SoundcoreConnectionCallback
import com.dortevex.soundcore.spplink.log.LogInterface
import com.dortevex.soundcore.spplink.model.SDKInitConfig
import com.dortevex.soundcore.spplink.model.SdkException
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData
import com.dortevex.soundcore.spplink.service.auth.OnAuthResultListener
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogFileInfo
import com.dortevex.soundcore.spplink.service.model.SdkConnectionError
import com.dortevex.soundcore.spplink.service.ota.FirmwarePackage
import com.dortevex.soundcore.spplink.service.ota.OTAError
import com.dortevex.soundcore.spplink.service.ota.OTAProgressCallback
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult
import com.dortevex.soundcore.spplink.service.wifi.WifiState
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac

/**
 * The class is open and its constructor is public. Each instance keeps its own pendingOtaTask and
 * appBusinessCallback, so OTA routing works only on the instance whose registerBusinessCallback
 * installed the wrapper.
 */
open class SoundcoreSDK : SoundcoreInterface {

    companion object {
        private const val TAG = "SoundcoreSDK"
        /**
         * Created once when the companion is initialised. getProxy hands back this same object on
         * every call, so callers that use it share one pending OTA slot and one app callback.
         */
        private val proxy = SoundcoreSDK()
        /**
         * Both the companion getVersion and the instance getVersion return this constant directly,
         * without asking SDKManagerImp.
         */
        const val VERSION = "V1.3.02"

        /**
         * Only the companion getProductCode returns this constant. The instance getProductCode
         * returns whatever SDKManagerImp reports instead.
         */
        const val PRODUCT_CODE = "D3200"

        fun getProxy() = proxy
        fun getVersion(): String {
            CommonLogUtil.i(TAG, "getVersion called")
            return VERSION
        }
        fun getProductCode(): String {
            CommonLogUtil.i(TAG, "getProductCode called")
            return PRODUCT_CODE
        }
    }

    /**
     * Holds an OTA request from the moment startCombinedOta is called until the device info reply
     * is judged. Replies are matched on mac alone, and uuid is used only when the OTA calls are
     * made.
     */
    data class PendingOtaTask(
        val mac: String,
        val uuid: String,
        val firmware: FirmwarePackage,
        val callback: OTAProgressCallback
    )

    /**
     * Holds at most one pending OTA. A second startCombinedOta overwrites the first, and this
     * class then never calls the first task's callback. The field is set back to null on every
     * exit of handleOtaDecision after the mac matches, and on a device info error for the same
     * mac.
     */
    private var pendingOtaTask: PendingOtaTask? = null

    /**
     * Null until registerBusinessCallback runs. Until then the wrapper's safe calls drop every
     * event without delivering it. A later registration replaces it, and the wrapper reads the
     * field at event time, so events go to the newest callback.
     */
    private var appBusinessCallback: SoundcoreBusinessCallback? = null


    override fun initSDK(
        logInterface: LogInterface,
        config: SDKInitConfig,
        authResultListener: OnAuthResultListener?
    ) {
        CommonLogUtil.i(TAG, "initSDK called")
        // The auth listener may be null and is passed on as it is. This class does not check
        // whether init has happened before the other calls.
        SDKManagerImp.INSTANCE.initSDK(logInterface, config, authResultListener)
    }

    override fun getProductCode(): String {
        CommonLogUtil.i(TAG, "getProductCode called")
        // Unlike the companion version, this value comes from SDKManagerImp rather than from
        // PRODUCT_CODE.
        return SDKManagerImp.INSTANCE.getProductCode()
    }

    override fun getVersion(): String {
        CommonLogUtil.i(TAG, "getVersion called")
        return VERSION
    }

    override fun close() {
        // Unlike the other calls, close writes no log line. It does not clear pendingOtaTask or
        // appBusinessCallback, so a pending OTA task stays stored here after close.
        SDKManagerImp.INSTANCE.close()
    }

    override fun syncTime(
        macAddress: String,
        uuid:String,
        timeStamp: UInt
    ) {
        // The UInt timestamp is logged and forwarded unchanged. No range or unit is checked here.
        CommonLogUtil.i(TAG, "syncTime called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, timeStamp: $timeStamp")
        SDKManagerImp.INSTANCE.syncTime(macAddress, uuid, timeStamp)
    }

    override fun disconnect(macAddress: String,uuid:String) {
        CommonLogUtil.i(TAG, "disconnect called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        SDKManagerImp.INSTANCE.disconnect(macAddress,uuid)
    }

    override fun resetDevice(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "resetDevice called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        SDKManagerImp.INSTANCE.resetDevice(macAddress, uuid)
    }

    override fun bindingDevice(macAddress: String, uuid: String, binding: Boolean) {
        CommonLogUtil.i(TAG, "bindingDevice called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, binding: $binding")
        SDKManagerImp.INSTANCE.bindingDevice(macAddress, uuid, binding)
    }

    override fun setFindMyEnable(macAddress: String, uuid: String, enable: Boolean) {
        CommonLogUtil.i(TAG, "setFindMyEnable called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, enable: $enable")
        SDKManagerImp.INSTANCE.setFindMyEnable(macAddress, uuid, enable)
    }

    override fun acquireRealtimeAudioData(macAddress: String, uuid: String, savaPath: String) {
        CommonLogUtil.i(TAG, "acquireRealtimeAudioData called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, savaPath: $savaPath")
        // savaPath is passed through exactly as given. Results arrive later through the business
        // callback events such as onRealtimeTransferSwitch and onReceiveAudioFragment.
        SDKManagerImp.INSTANCE.acquireRealtimeAudioData(macAddress, uuid, savaPath)
    }

    override fun getDeviceInfo(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "getDeviceInfo called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        // The reply arrives as onGetDeviceInfo in the wrapper. While an OTA is pending for this
        // mac, that reply goes to the OTA check and not to the app.
        SDKManagerImp.INSTANCE.getDeviceInfo(macAddress, uuid)
    }

    override fun deleteFiles(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<Int>
    ) {
        // Only the size of the id list is logged. Each deletion result arrives per file through
        // onDeleteFileResult.
        CommonLogUtil.i(TAG, "deleteFiles called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileList size: ${fileList.size}")
        SDKManagerImp.INSTANCE.deleteFiles(macAddress, uuid, fileList)
    }

    override fun getAllAudioRecordFiles(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "getAllAudioRecordFiles called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        SDKManagerImp.INSTANCE.getAllAudioRecordFiles(macAddress, uuid)
    }

    /**
     * Not part of SoundcoreInterface. It returns a new empty ArrayList<Int> on each call, which is
     * the list type deleteFiles takes.
     */
    fun getArrayList(): ArrayList<Int> {
        CommonLogUtil.i(TAG, "getArrayList called")
        return ArrayList()
    }

    override fun startSyncAudioFile(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<FileInfoModel>,
        savaPath: String,
        openBTTime: Int
    ) {
        CommonLogUtil.i(TAG, "startSyncAudioFile called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileList size: ${fileList.size}, savaPath: $savaPath, openBTTime: $openBTTime")
        // The file list, save path and openBTTime are forwarded without checks. An empty list is
        // forwarded as well.
        SDKManagerImp.INSTANCE.startSyncAudioFile(macAddress, uuid, fileList, savaPath, openBTTime)
    }

    override fun pauseRecord(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "pauseRecord called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        SDKManagerImp.INSTANCE.pauseRecord(macAddress, uuid)
    }

    override fun resumeRecord(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "resumeRecord called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        SDKManagerImp.INSTANCE.resumeRecord(macAddress, uuid)
    }

    /**
     * handleOtaDecision also calls this as its first gate, so each OTA check adds one log line
     * from here.
     */
    override fun isDataTransferring(macAddress: String, uuid: String): Boolean {
        CommonLogUtil.i(TAG, "isDataTransferring called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        return SDKManagerImp.INSTANCE.isDataTransferring(macAddress, uuid)
    }

    /**
     * Gates run in this order: mac match, transfer in progress, battery, known BT firmware, BT
     * version, WiFi version, recording state. The first gate that fails reports its OTAError to
     * the task callback and clears the task. Only a task that passes every gate is handed to
     * SDKManagerImp. For example, a device with battery 5, firmware 1.2.0, target BT 1.3.0, no
     * WiFi target and recording 0 reaches startCombinedOta.
     */
    private fun handleOtaDecision(
        macAddress: String,
        deviceInfo: DeviceInfo
    ) {
        CommonLogUtil.i(TAG, "handleOtaDecision called, mac: ${macAddress.toLogSafeMac()}, battery: ${deviceInfo.deviceBattery}, firmware: ${deviceInfo.firmwareVersion}, recording: ${deviceInfo.recording}")
        CommonLogUtil.i(TAG, "handleOtaDecision pendingOtaTask: $pendingOtaTask")
        // With nothing pending, the method returns and leaves all state untouched.
        val task = pendingOtaTask ?: return
        // The wrapper already filters on mac. Here a mismatch returns without clearing, so the
        // task for the other device stays pending.
        if (task.mac != macAddress) return
        // The check uses the task's uuid, because this method is never given the uuid of the
        // reply.
        if(isDataTransferring(task.mac,task.uuid)) {
            task.callback.onError(OTAError.FILE_TRANSFERRING)
            pendingOtaTask = null
            return
        }
        // Battery values 0 to 2 are rejected, and 3 or more passes. For example, deviceBattery 2
        // gives BATTERY_TOO_LOW.
        if (deviceInfo.deviceBattery < 3) {
            task.callback.onError(OTAError.BATTERY_TOO_LOW)
            pendingOtaTask = null
            return
        }

        // the device firmware version must be known
        val currentVersion = deviceInfo.firmwareVersion
        // Checked before any version comparison. Otherwise isLowerVersion would return false for a
        // blank current version, and the result would be reported as FIRMWARE_UP_TO_DATE instead
        // of FIRMWARE_UNKNOWN.
        if (currentVersion.isNullOrBlank()) {
            task.callback.onError(OTAError.FIRMWARE_UNKNOWN)
            pendingOtaTask = null
            return
        }

        // 1. BT 固件版本校验
        val targetBTVersion = task.firmware.btVersion
        // Runs only when the package names a BT target; a package without one skips this gate.
        // Equal versions also count as up to date: device 1.3.0 with target 1.3.0 gives
        // FIRMWARE_UP_TO_DATE, while device 1.2.9 with target 1.3.0 passes.
        if (!targetBTVersion.isNullOrBlank()) {
            val shouldUpgrade = isLowerVersion(deviceInfo.firmwareVersion, task.firmware.btVersion)
            if (!shouldUpgrade) {
                task.callback.onError(OTAError.FIRMWARE_UP_TO_DATE)
                pendingOtaTask = null
                return
            }
        }
        // 2. wifi 固件版本校验
        val targetWiFiVersion = task.firmware.wifiVersion
        // The device's WiFi version is not checked for blank first. A null or blank
        // wifiFirmwareVersion makes isLowerVersion return false, and equal versions do the same.
        // Either case reports FIRMWARE_WIFI_DOWNGRADE_NOT_ALLOWED.
        if (!targetWiFiVersion.isNullOrBlank()) {
            val shouldUpgrade = isLowerVersion(deviceInfo.wifiFirmwareVersion, task.firmware.wifiVersion)
            if (!shouldUpgrade) {
                task.callback.onError(OTAError.FIRMWARE_WIFI_DOWNGRADE_NOT_ALLOWED)
                pendingOtaTask = null
                return
            }
        }

        // Only a recording value of exactly 0 passes. A null value is treated the same as
        // recording.
        if (deviceInfo.recording == null || deviceInfo.recording!= 0 ) {
            task.callback.onError(OTAError.DEVICE_RECORDING)
            pendingOtaTask = null
            return
        }
        // Every gate has passed. From here the OTA's progress and errors reach the app through the
        // original OTAProgressCallback.
        SDKManagerImp.INSTANCE.startCombinedOta(
            task.mac,
            task.uuid,
            task.firmware,
            task.callback
        )
        // Cleared after the hand-off, so later device info replies for this mac reach the app
        // callback again.
        pendingOtaTask = null
    }

    /**
     * Compares dot-separated numeric segments from left to right and returns true only when
     * current is strictly lower than target. A missing segment counts as 0, and so does a
     * non-numeric one, via toIntOrNull. Examples: "1.2" against "1.2.1" compares 0 with 1 in the
     * third segment and returns true. "1.10" against "1.9" gives 10 > 9 and returns false. Equal
     * versions return false.
     */
    private fun isLowerVersion(
        current: String?,
        target: String?
    ): Boolean {
        CommonLogUtil.i(TAG, "isLowerVersion called, current: $current, target: $target")
        // A null or blank value on either side returns false. Callers read false as "do not
        // upgrade".
        if (current==null||current.isBlank()||target==null||target.isBlank()) {
            return false
        }
        // A segment with a letter, such as "V1" in "V1.2", fails toIntOrNull and is compared as 0.
        val currentParts = current.split(".")
        val targetParts = target.split(".")
        // Looping to the longer length lets the shorter version be padded with zeros, so "1.2" and
        // "1.2.0" compare as equal.
        val maxLength = maxOf(currentParts.size, targetParts.size)

        for (i in 0 until maxLength) {
            val currentNum = currentParts.getOrNull(i)?.toIntOrNull() ?: 0
            val targetNum = targetParts.getOrNull(i)?.toIntOrNull() ?: 0

            if (currentNum < targetNum) return true
            if (currentNum > targetNum) return false
        }

        // Every segment was equal, so current is not lower than target.
        return false
    }

    /**
     * Does not start the OTA itself. It stores the request, replacing any earlier pending one,
     * then asks for device info so that handleOtaDecision can judge fresh values. It calls
     * SDKManagerImp.getDeviceInfo directly, not this class's getDeviceInfo. The outcome reaches
     * the callback only once onGetDeviceInfo or onGetDeviceInfoError arrives for this mac.
     */
    override fun startCombinedOta(
        macAddress: String,
        uuid: String,
        firmware: FirmwarePackage,
        callback: OTAProgressCallback
    ) {
        CommonLogUtil.i(TAG, "startCombinedOta: mac=${macAddress.toLogSafeMac()}, " +
                "btversion: ${firmware.btVersion}, wifiVersion:${firmware.wifiVersion},")
        // the OTA itself starts once fresh device info arrives in onGetDeviceInfo
        pendingOtaTask = PendingOtaTask(
            macAddress,
            uuid,
            firmware,
            callback,
        )
        // The reply to this request is kept from the app callback while the task is pending, as
        // routed in onGetDeviceInfo.
        SDKManagerImp.INSTANCE.getDeviceInfo(
            macAddress,
            uuid
        )
    }

    /**
     * Only exceptions thrown while SDKManagerImp.connect runs are caught. They are turned into a
     * listener.onError carrying the CONNECT_BROKEN code and the exception message. Failures the
     * manager reports later go to the listener through its own path. No other method in this class
     * catches exceptions.
     */
    override fun connect(
        macAddress: String,
        uuid: String,
        listener: SoundcoreConnectionCallback
    ) {
        CommonLogUtil.i(TAG, "connect called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        try{
            SDKManagerImp.INSTANCE.connect(macAddress, uuid, listener)
        }catch (e: Exception) {
            CommonLogUtil.e(TAG, "connect internal error: ${e.message}, mac: ${macAddress.toLogSafeMac()}")
            listener.onError(
                macAddress,
                SdkException.sdk(
                    SdkConnectionError.CONNECT_BROKEN.code,
                    "Connect internal error: ${e.message}"
                )
            )
        }
    }

    override fun startScan(
        bleScan: Boolean,
        sppScan: Boolean,
        filters: ArrayList<String>,
        onReceiveScanResult: OnReceiveScanResult
    ) {
        // Only the number of filters is logged, not their contents. Scan results go to
        // onReceiveScanResult, not to the business callback.
        CommonLogUtil.i(TAG, "startScan called, bleScan: $bleScan, sppScan: $sppScan, filters size: ${filters.size}")
        SDKManagerImp.INSTANCE.startScan(bleScan, sppScan, filters, onReceiveScanResult)
    }

    override fun stopScan() {
        CommonLogUtil.i(TAG, "stopScan called")
        SDKManagerImp.INSTANCE.stopScan()
    }

    override fun startSyncAudioFileByWIFI(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<FileInfoModel>,
        savaPath: String,
        wifiConnectionDelayMS: Long
    ) {
        CommonLogUtil.i(TAG, "startSyncAudioFileByWIFI called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileList size: ${fileList.size}, savaPath: $savaPath, wifiConnectionDelayMS: $wifiConnectionDelayMS")
        // wifiConnectionDelayMS is forwarded as given, with no check on its range.
        SDKManagerImp.INSTANCE.startSyncAudioFileByWIFI(macAddress, uuid, fileList, savaPath, wifiConnectionDelayMS)
    }

    override fun closeWIFITransport(macAddress: String, uuid: String) {
        CommonLogUtil.i(TAG, "closeWIFITransport called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        // The matching event onCloseSyncFileByWIFI reaches the app through the wrapper.
        SDKManagerImp.INSTANCE.closeWIFITransport(macAddress, uuid)
    }

    /**
     * Each call stores the app callback and registers a new anonymous wrapper with SDKManagerImp.
     * The wrappers read appBusinessCallback and pendingOtaTask when an event arrives, not when
     * they are registered. Apart from the two device info events, each wrapper method only logs
     * and forwards to the app.
     */
    override fun registerBusinessCallback(callback: SoundcoreBusinessCallback) {
        CommonLogUtil.i(TAG, "registerBusinessCallback called")
        appBusinessCallback = callback
        SDKManagerImp.INSTANCE.registerBusinessCallback(object : SoundcoreBusinessCallback {
            // Only the mac is compared. A reply for the same mac with a different uuid still feeds
            // the OTA check.
            override fun onGetDeviceInfo(macAddress: String, uuid: String, info: DeviceInfo) {
                CommonLogUtil.i(TAG, "onGetDeviceInfo called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, battery: ${info.deviceBattery}, firmware: ${info.firmwareVersion} , pendingOtaTask=$pendingOtaTask")
                // While an OTA task is pending for this device, its device info reply goes to
                // handleOtaDecision and does not reach the app callback. The elvis branch runs only
                // when no task is pending for this mac, because run returns handleOtaDecision's
                // Unit, which is non-null.
                pendingOtaTask?.takeIf { it.mac == macAddress }?.run {
                    handleOtaDecision(macAddress, info)
                }?: appBusinessCallback?.onGetDeviceInfo(macAddress, uuid, info)
            }
            // Unlike the success path, the error always reaches the app first. After that, a
            // pending OTA for the same mac fails with DEVICE_INFO_ERROR and is cleared. A pending
            // task for another mac is left alone.
            override fun onGetDeviceInfoError(macAddress: String, uuid: String, errorCode: Int) {
                CommonLogUtil.i(TAG, "onGetDeviceInfoError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, errorCode: $errorCode")
                appBusinessCallback?.onGetDeviceInfoError(macAddress, uuid, errorCode)
                val task = pendingOtaTask ?: return
                if (task.mac != macAddress) return
                task.callback.onError(OTAError.DEVICE_INFO_ERROR)
                pendingOtaTask = null
            }

            override fun onRealtimeTransferSwitch(
                macAddress: String,
                uuid: String,
                fileID: Int,
                filePath: String?
            ) {
                CommonLogUtil.i(TAG, "onRealtimeTransferSwitch called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, filePath: $filePath")
                appBusinessCallback?.onRealtimeTransferSwitch(macAddress, uuid,fileID, filePath)
            }

            override fun onReceiveAudioFragment(
                macAddress: String,
                uuid: String,
                fileID: Int,
                audioData: ByteArray,
                isAppendPreAudio: Boolean,
                sequenceNumber: Int,
                isMark: Boolean
            ) {
                // Logged at debug level, unlike the other events. The audio bytes themselves are
                // not logged, only their size.
                CommonLogUtil.d(TAG, "onReceiveAudioFragment called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, audioData size: ${audioData.size}, isAppendPreAudio: $isAppendPreAudio, sequenceNumber:${sequenceNumber}, isMark: $isMark")
                appBusinessCallback?.onReceiveAudioFragment(macAddress, uuid, fileID, audioData, isAppendPreAudio, sequenceNumber, isMark)
            }

            override fun onReceiveOfflineFile(
                macAddress: String,
                uuid: String,
                offlineFileData: OfflineFileData,
                isAllAudioFiles: Boolean
            ) {
                CommonLogUtil.i(TAG, "onReceiveOfflineFile called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onReceiveOfflineFile(macAddress, uuid, offlineFileData, isAllAudioFiles)
            }

            override fun onReceiveOfflineFileError(
                macAddress: String,
                uuid: String,
                errorCode: Int
            ) {
                CommonLogUtil.i(TAG, "onReceiveOfflineFileError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, errorCode:${errorCode}")
                appBusinessCallback?.onReceiveOfflineFileError(macAddress, uuid, errorCode)
            }

            override fun onSendBindingDeviceCMDSuccess(
                macAddress: String,
                uuid: String
            ) {
                CommonLogUtil.i(TAG, "onSendBindingDeviceCMDSuccess called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onSendBindingDeviceCMDSuccess(macAddress, uuid)
            }

            override fun onSendUnbindingDeviceCMDSuccess(
                macAddress: String,
                uuid: String
            ) {
                CommonLogUtil.i(TAG, "onSendUnbindingDeviceCMDSuccess called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onSendUnbindingDeviceCMDSuccess(macAddress, uuid)
            }

            override fun onBindingDeviceError(
                macAddress: String,
                uuid: String,
                errorCode: Int
            ) {
                CommonLogUtil.i(TAG, "onBindingDeviceError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, errorCode: $errorCode")
                appBusinessCallback?.onBindingDeviceError(macAddress, uuid, errorCode)
            }

            override fun onDeviceBindConfirm(
                macAddress: String,
                uuid: String
            ) {
                CommonLogUtil.i(TAG, "onDeviceBindConfirm called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onDeviceBindConfirm(macAddress, uuid)
            }

            override fun onCloseSyncFileByWIFI(
                macAddress: String,
                uuid: String
            ) {
                CommonLogUtil.i(TAG, "onCloseSyncFileByWIFI called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onCloseSyncFileByWIFI(macAddress, uuid)
            }

            override fun onOtaError(
                macAddress: String,
                uuid: String,
                errorCode: Int
            ) {
                CommonLogUtil.i(TAG, "onOtaError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, errorCode: $errorCode")
                // Forwarded to the business callback only. It does not touch pendingOtaTask or any
                // OTAProgressCallback.
                appBusinessCallback?.onOtaError(macAddress, uuid, errorCode)
            }

            override fun onWifiScanned(
                macAddress: String,
                uuid: String
            ) {
                CommonLogUtil.i(TAG, "onWifiScanned called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onWifiScanned(macAddress, uuid)
            }

            override fun onConnectWIFIStatusChanged(
                macAddress: String,
                uuid: String,
                status: WifiState
            ) {
                CommonLogUtil.i(TAG, "onConnectWIFIStatusChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, status: $status")
                appBusinessCallback?.onConnectWIFIStatusChanged(macAddress, uuid, status)
            }

            override fun onConnectWIFIError(
                macAddress: String,
                uuid: String,
                errorCode: Int
            ) {
                CommonLogUtil.i(TAG, "onConnectWIFIError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, errorCode: $errorCode")
                appBusinessCallback?.onConnectWIFIError(macAddress, uuid, errorCode)
            }

            override fun onConnectSPPLinkStatusChanged(
                macAddress: String,
                uuid: String,
                isConnect: Boolean
            ) {
                CommonLogUtil.i(TAG, "onConnectSPPLinkStatusChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, isConnect: $isConnect")
                appBusinessCallback?.onConnectSPPLinkStatusChanged(macAddress, uuid, isConnect)
            }

            override fun onTransferFileProgress(
                macAddress: String,
                uuid: String,
                fileID: Int,
                total: Int,
                current: Int,
                sequenceNumber: Int,
                isMark: Boolean
            ) {
                // This event is forwarded without a log line, unlike the other file transfer
                // events.
                appBusinessCallback?.onTransferFileProgress(macAddress, uuid, fileID, total, current,sequenceNumber, isMark)
            }

            override fun onTransferFileError(
                macAddress: String,
                uuid: String,
                fileID: Int,
                errorType: FileTransferError
            ) {
                CommonLogUtil.i(TAG, "onTransferFileError called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, errorType: $errorType")
                appBusinessCallback?.onTransferFileError(macAddress, uuid, fileID, errorType)
            }

            override fun onTransferFileSupplementProgress(
                macAddress: String,
                uuid: String,
                fileID: Int,
                total: Int,
                current: Int
            ) {
                CommonLogUtil.i(TAG, "onTransferFileSupplementProgress called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, total: $total, current: $current")
                appBusinessCallback?.onTransferFileSupplementProgress(macAddress, uuid, fileID, total, current)
            }

            override fun onTransferFileStatusChanged(
                macAddress: String,
                uuid: String,
                fileID: Int,
                status: Int,
                markTimeStampList: ArrayList<Int>
            ) {
                CommonLogUtil.i(TAG, "onTransferFileStatusChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, status: $status")
                // markTimeStampList is forwarded but not logged.
                appBusinessCallback?.onTransferFileStatusChanged(macAddress, uuid, fileID, status, markTimeStampList)
            }

            override fun onTransferFileTransmitting(
                macAddress: String,
                uuid: String,
                fileID: Int
            ) {
                CommonLogUtil.i(TAG, "onTransferFileTransmitting called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID")
                appBusinessCallback?.onTransferFileTransmitting(macAddress, uuid, fileID)
            }

            override fun onDeleteFileResult(
                macAddress: String,
                uuid: String,
                fileID: Int,
                isSuccess: Boolean
            ) {
                CommonLogUtil.i(TAG, "onDeleteFileResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, isSuccess: $isSuccess")
                appBusinessCallback?.onDeleteFileResult(macAddress, uuid, fileID, isSuccess)
            }

            override fun onBatteryInfoChanged(
                macAddress: String,
                uuid: String,
                deviceBattery: Int,
                chargingBoxBattery: Int
            ) {
                CommonLogUtil.i(TAG, "onBatteryInfoChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, deviceBattery: $deviceBattery, chargingBoxBattery: $chargingBoxBattery")
                appBusinessCallback?.onBatteryInfoChanged(macAddress, uuid, deviceBattery, chargingBoxBattery)
            }

            override fun onAudioRecordStatusChanged(
                macAddress: String,
                uuid: String,
                status: Int,
                recordingDuration: Int,
                fileID: Int
            ) {
                CommonLogUtil.i(TAG, "onAudioRecordStatusChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, status: $status, recordingDuration: $recordingDuration, fileID: $fileID")
                appBusinessCallback?.onAudioRecordStatusChanged(macAddress, uuid, status, recordingDuration, fileID)
            }

            override fun onAudioRecordDuration(
                macAddress: String,
                uuid: String,
                durationMs: Long
            ) {
                CommonLogUtil.i(TAG, "onAudioRecordDuration called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, durationMs: $durationMs")
                appBusinessCallback?.onAudioRecordDuration(macAddress, uuid, durationMs)
            }

            override fun onDecodeFileCompleted(
                macAddress: String,
                uuid: String,
                fileID: Int,
                filePath: String
            ) {
                CommonLogUtil.i(TAG, "onDecodeFileCompleted called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, filePath: $filePath")
                appBusinessCallback?.onDecodeFileCompleted(macAddress, uuid, fileID, filePath)
            }

            override fun onDecodeFileMarkers(
                macAddress: String,
                uuid: String,
                fileID: Int,
                markerTimes: IntArray
            ) {
                CommonLogUtil.i(TAG, "onDecodeFileMarkers called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID, markerTimes size: ${markerTimes.size}")
                // Only the number of markers is logged. The array is passed on as it is.
                appBusinessCallback?.onDecodeFileMarkers(macAddress, uuid, fileID, markerTimes)
            }

            override fun onDeviceTransferStateChanged(
                macAddress: String,
                uuid: String,
                state: DeviceTransferState
            ) {
                CommonLogUtil.i(TAG, "onDeviceTransferStateChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, DeviceTransferState:$state")
                appBusinessCallback?.onDeviceTransferStateChanged(macAddress, uuid, state)
            }

            override fun onReceiveWaitingDeviceOpenWIFI(
                macAddress: String,
                uuid: String,
            ) {
                CommonLogUtil.i(TAG, "onReceiveWaitingDeviceOpenWIFI called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
                appBusinessCallback?.onReceiveWaitingDeviceOpenWIFI(macAddress, uuid)
            }

            override fun onDeviceChargingStatusChanged(
                macAddress: String,
                uuid: String,
                deviceChargingStatus: Int,
                chargingBoxChargingStatus: Int
            ) {
                CommonLogUtil.i(TAG, "onDeviceChargingStatusChanged called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, deviceChargingStatus: $deviceChargingStatus, chargingBoxChargingStatus: $chargingBoxChargingStatus")
                appBusinessCallback?.onDeviceChargingStatusChanged(macAddress, uuid, deviceChargingStatus, chargingBoxChargingStatus)
            }

            override fun onResetDeviceResult(
                macAddress: String,
                uuid: String,
                result: Boolean
            ) {
                CommonLogUtil.i(TAG, "onResetDeviceResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, result: $result")
                appBusinessCallback?.onResetDeviceResult(macAddress, uuid, result)
            }

            override fun onFindMyEnableResult(
                macAddress: String,
                uuid: String,
                success: Boolean
            ) {
                CommonLogUtil.i(TAG, "onFindMyEnableResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success")
                appBusinessCallback?.onFindMyEnableResult(macAddress, uuid, success)
            }

            override fun onSyncTimeResult(
                macAddress: String,
                uuid: String,
                result: Boolean
            ) {
                CommonLogUtil.i(TAG, "onSyncTimeResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, result: $result")
                appBusinessCallback?.onSyncTimeResult(macAddress, uuid, result)
            }

            override fun onDeviceLogRequestListResult(
                macAddress: String,
                uuid: String,
                success: Boolean,
                fileCount: Int,
                fileList: List<DeviceLogFileInfo>,
                logCollectionStatus: Boolean
            ) {
                CommonLogUtil.i(TAG, "onDeviceLogRequestListResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success, fileCount: $fileCount, logCollectionStatus: $logCollectionStatus")
                // The file list is forwarded in full, while only fileCount is logged.
                appBusinessCallback?.onDeviceLogRequestListResult(macAddress, uuid, success, fileCount, fileList, logCollectionStatus)
            }

            override fun onDeviceLogDeleteResult(
                macAddress: String,
                uuid: String,
                success: Boolean
            ) {
                CommonLogUtil.i(TAG, "onDeviceLogDeleteResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success")
                appBusinessCallback?.onDeviceLogDeleteResult(macAddress, uuid, success)
            }

            override fun onDeviceLogEnableCollectionResult(
                macAddress: String,
                uuid: String,
                success: Boolean
            ) {
                CommonLogUtil.i(TAG, "onDeviceLogEnableCollectionResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success")
                appBusinessCallback?.onDeviceLogEnableCollectionResult(macAddress, uuid, success)
            }

            override fun onDeviceLogDumping(
                macAddress: String,
                uuid: String,
                success: Boolean,
                packetSequence: Int,
                fileTimestamp: Int,
                transferStatus: Int,
                progress: Int,
                fragmentData: ByteArray
            ) {
                // The fragment bytes are not logged, only their size.
                CommonLogUtil.i(TAG, "onDeviceLogDumping called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success, packetSequence: $packetSequence, timestamp: $fileTimestamp, transferStatus=$transferStatus, progress: $progress%, fragmentSize: ${fragmentData.size}")
                appBusinessCallback?.onDeviceLogDumping(macAddress, uuid, success, packetSequence, fileTimestamp, transferStatus, progress, fragmentData)
            }
            override fun onDeviceLogTransferResult(
                macAddress: String,
                uuid: String,
                success: Boolean,
                code: Int
            ) {
                CommonLogUtil.i(TAG, "onDeviceLogTransferResult called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, success: $success, code: $code")
                appBusinessCallback?.onDeviceLogTransferResult(macAddress, uuid, success, code)
            }
        })
    }

    override fun requestDeviceLogList(
        macAddress: String,
        uuid: String
    ) {
        CommonLogUtil.i(TAG, "requestDeviceLogList called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid")
        // The list arrives later through onDeviceLogRequestListResult.
        SDKManagerImp.INSTANCE.requestDeviceLogList(macAddress, uuid)
    }

    override fun deleteDeviceLogFile(macAddress: String, uuid: String, fileID: Int) {
        CommonLogUtil.i(TAG, "deleteDeviceLogFile called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, fileID: $fileID")
        SDKManagerImp.INSTANCE.deleteDeviceLogFile(macAddress, uuid, fileID)
    }

    override fun setDeviceLogEnableCollection(
        macAddress: String,
        uuid: String,
        enable: Boolean,
        isEncrypt: Boolean,
        logLevel: Int,
        logModule: Int
    ) {
        CommonLogUtil.i(TAG, "setDeviceLogEnableCollection called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, enable: $enable, encrypt: $isEncrypt, logLevel: $logLevel, logModule: $logModule")
        // The level and module integers are forwarded without checks.
        SDKManagerImp.INSTANCE.setDeviceLogEnableCollection(macAddress, uuid, enable, isEncrypt, logLevel, logModule)
    }

    override fun setDeviceLogTransfer(
        macAddress: String,
        uuid: String,
        enable: Boolean,
        fileIds: IntArray,
    ) {
        // Unlike the other list arguments in this class, every id is logged through
        // contentToString.
        CommonLogUtil.i(TAG, "setDeviceLogTransfer called, mac: ${macAddress.toLogSafeMac()}, uuid: $uuid, enable: $enable, fileIds: ${fileIds.contentToString()}")
        SDKManagerImp.INSTANCE.setDeviceLogTransfer(macAddress, uuid, enable, fileIds)
    }
}
