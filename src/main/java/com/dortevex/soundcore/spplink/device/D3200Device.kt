package com.dortevex.soundcore.spplink.device

import com.dortevex.soundcore.spplink.base.SDKManagerImp
import com.dortevex.soundcore.spplink.base.SoundcoreBusinessDispatch
import com.dortevex.soundcore.spplink.listener.DeviceTransferState
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.service.audio.AudioEventSendManager
import com.dortevex.soundcore.spplink.service.audio.AudioMessageDispatch
import com.dortevex.soundcore.spplink.service.audio.OnAudioCallback
import com.dortevex.soundcore.spplink.service.audio.WiFiTransportDispatch
import com.dortevex.soundcore.spplink.service.audio.listener.OnDecodeFileListener
import com.dortevex.soundcore.spplink.service.audio.model.AudioFileSecretKey
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData
import com.dortevex.soundcore.spplink.service.binding.BindingEventSendManager
import com.dortevex.soundcore.spplink.service.binding.BindingMessageDispatch
import com.dortevex.soundcore.spplink.service.binding.OnDeviceBindingListener
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceEventSendManager
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfoDispatch
import com.dortevex.soundcore.spplink.service.deviceinfo.OnDeviceInfoCallback
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogDispatch
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogEventSendManager
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogFileInfo
import com.dortevex.soundcore.spplink.service.devicelog.OnDeviceLogCallback
import com.dortevex.soundcore.spplink.service.devicelog.file.LogFileManager
import com.dortevex.soundcore.spplink.service.encrypt.EncryptEventSendManager
import com.dortevex.soundcore.spplink.service.encrypt.EncryptMessageDispatch
import com.dortevex.soundcore.spplink.service.encrypt.OnEncryptCallback
import com.dortevex.soundcore.spplink.service.moresetting.MoreSettingEventSendManager
import com.dortevex.soundcore.spplink.service.moresetting.MoreSettingMessageDispatch
import com.dortevex.soundcore.spplink.service.moresetting.OnMoreSettingCallback
import com.dortevex.soundcore.spplink.service.ota.OTAError
import com.dortevex.soundcore.spplink.service.ota.OTAState
import com.dortevex.soundcore.spplink.service.ota.OtaEventSendManager
import com.dortevex.soundcore.spplink.service.ota.Phase
import com.dortevex.soundcore.spplink.service.wifi.WiFiConnectionManager
import com.dortevex.soundcore.spplink.service.wifi.WifiErrorCode
import com.dortevex.soundcore.spplink.service.wifi.WifiService
import com.dortevex.soundcore.spplink.service.wifi.WifiServiceCallback
import com.dortevex.soundcore.spplink.service.wifi.WifiState
import com.dortevex.soundcore.spplink.timeout.TimeoutManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.SimpleQueue
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.getPublicKey
import com.dortevex.soundcore.spplink.platform
import com.dortevex.soundcore.spplink.ensureMfiCallbackRegistered
import com.dortevex.soundcore.spplink.registerMfiDispatcher
import com.dortevex.soundcore.spplink.closeFileWriterHelper
import com.dortevex.soundcore.spplink.deleteLocalFile
import com.dortevex.soundcore.spplink.notifyFileTransferComplete
import com.dortevex.soundcore.spplink.nativeDecodeFile
import com.dortevex.soundcore.spplink.initDevDecrypt

import kotlin.Result
import kotlin.Unit
import kotlin.collections.last
import korlibs.crypto.SecureRandom

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Soundcore D3200 device implementation.
 *
 * Responsibilities:
 * - Handle SPP communication and business dispatches
 * - Manage audio recording, file transfer, and decryption flow
 * - Coordinate WiFi pairing/transfer and OTA operations
 *
 * Events are dispatched upward via SoundcoreBusinessDispatch.
 */
class D3200Device(macAddress: String, uuid: String, uuidOta: String) :
    SoundcoreDevice(true,
        macAddress, uuid, SPP_OTA_UUID, SPP_UUID), OnAudioCallback, OnEncryptCallback, OnDecodeFileListener,
    OnDeviceInfoCallback, OnDeviceBindingListener, OnMoreSettingCallback, OnDeviceLogCallback {

    /**
     * Constants shared by every instance: the two link UUIDs passed to the base class, the minimum
     * gap between list requests, the log tag and the keys under which TimeoutManager stores each
     * pending timeout.
     */
    companion object {
        const val SPP_UUID = "0CF12D31-FAC3-4553-BD80-D6832E7D3200"
        const val SPP_OTA_UUID = "66666666-6666-6666-6666-666666666666"
        /**
         * Compared with the difference of two currentTimeMillis readings in
         * getAllAudioRecordFiles, so it is in milliseconds. For example, a request 12000 ms after
         * the last one counts as a fresh start and resets the page index.
         */
        const val REQUEST_INTERVAL = 10_000

        private const val TAG = "SoundcoreDevice filedata"

        // Timeout identifiers
        private const val TIMEOUT_ID_GET_DEVICE_INFO = "get_device_info"
        /**
         * Each ID names one slot in timeoutManager. The start helpers cancel the same ID before
         * registering it again, so at most one timeout of each kind is pending from these helpers.
         */
        private const val TIMEOUT_ID_GET_OFFLINE_FILE = "get_offline_file"
        private const val TIMEOUT_ID_GET_REALTIME_FILE = "get_realtime_file"
        private const val TIMEOUT_ID_SYNC_TIME = "sync_time"
        private const val TIMEOUT_ID_RESET_DEVICE = "reset_device"
        private const val TIMEOUT_ID_SYNC_OFFLINE_FILE = "sync_offline_file"
    }

    /** Whether the SPP connection requires the encryption handshake. */
    private val mNeedEncrypt = true

    /** App private key for the encryption handshake. */
    private var appPrivateKey = ""

    /** App public key, sent to device. */
    private var appPublicKey = ""

    /**
     * Set by startTransferWithCondition when a transfer needs the SPP link. It is failed when the
     * BT channel fails to open (the waiting transfer then goes over BLE), and cancelled on SPP
     * disconnect or when recording starts, so the waiting transfer never runs.
     */
    internal var sppConnectCompletable: CompletableDeferred<Result<Unit>>? = null

    /**
     * startTransfer holds this mutex while it checks and pops the head of mFileList. This keeps
     * two launched transfer coroutines from taking the same file or running a check on the queue
     * between another coroutine's check and pop.
     */
    internal val mLock: Mutex = Mutex()

    /**
     * Runs when the link is usable, right after the key handshake has succeeded. It hands the
     * remembered MAC and name to the base class and clears them. It then resumes work in priority
     * order: first a queued file transfer that is not yet running, otherwise the realtime stream
     * of the current file.
     */
    private fun completeSppConnection() {
        val sppMacAddress = pendingSppConnectedMac ?: mMacAddress
        val sppDeviceName = pendingSppConnectedDeviceName
        isWaitingEncryptHandshake = false
        super.onSppConnected(sppMacAddress, sppDeviceName)
        pendingSppConnectedMac = null
        pendingSppConnectedDeviceName = null

        // The queue is non-empty but nothing is transferring, for example because the link dropped
        // and came back. startTransfer pops the next file, and the realtime branch below is
        // skipped by the return.
        if (!mAudioMessageDispatch.isTransferring && mFileList.isNotEmpty()) {
            CommonLogUtil.i(TAG, "🟢 SPP handshake completed, pending files=${mFileList.size}, restarting transfer")
            startTransfer()
            return
        }

        // Restarts the realtime stream of the current recording. The third argument of
        // startTransportAudioFile is 1 on every realtime path in this class and 0 in
        // startTransfer.
        if (mIsRealtimeTransferring.value) {
            mCurrentSyncAudioFile?.let { fileId ->
                val savePath = getFilePath(fileId)
                CommonLogUtil.i(TAG, "🟢 SPP handshake completed during realtime transfer, currentSize=$mCurrentSyncFileTransferSize cumulative=$mRealtimeCumulativeTransferSize")
                // The save file is prepared only when neither the per-file nor the cumulative
                // counter has moved, so a file that has already received bytes is not prepared
                // again. getFilePath returns an empty string without a save folder, and that case
                // skips preparation.
                if (mCurrentSyncFileTransferSize == 0 && mRealtimeCumulativeTransferSize == 0) {
                    val appendPreAudio = mRealtimeAppendPreAudioMap[mCurrentSyncAudioFile] ?: false
                    if (savePath.isNotBlank()) {
                        mAudioMessageDispatch.prepareSaveFile(savePath, true, appendPreAudio)
                    }
                }
                // The transport request is sent even when savePath is empty, because only the
                // prepare step is guarded.
                mAudioManager.startTransportAudioFile(fileId, savePath, 1)
            }
        }
    }

    /**
     * Start realtime transfer for the requested file.
     */
    private fun startRealtimeTransferInternal(savePath: String) {
        // Realtime transfer needs a known file ID. Callers set mCurrentSyncAudioFile first, either
        // from the offline list or from a transporting-record notification. Without it the method
        // only logs, and pendingRealtimeSavePath is left set.
        val fileId = mCurrentSyncAudioFile ?: run {
            CommonLogUtil.e(TAG, "startRealtimeTransferInternal failed: current file is null")
            return
        }

        // Switching from a normal transfer to realtime. The per-file counter is zeroed again two
        // lines below, so both paths end with it at 0.
        if (!mIsRealtimeTransferring.value && mAudioMessageDispatch.isTransferring) {
            CommonLogUtil.i(TAG, "🔄 Clearing normal transfer state, switching to realtime mode")
            mCurrentSyncFileTransferSize = 0
        }
        // The save folder is replaced by the realtime path, and getFilePath later builds file
        // names from it. Any queued BT transfer that runs afterward will also write under this
        // folder.
        mSaveFolder = savePath
        mCurrentSyncFileTransferSize = 0


        // The flag is mirrored into the audio dispatch, so the dispatch and this class agree on
        // the mode before the state change is broadcast.
        mIsRealtimeTransferring.value = true
        mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
        CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when startRealtimeTransfer.")
        changeDeviceTransferState(DeviceTransferState.REALTIME_TRANSFERRING)
        // The append-pre-audio flag is read before both realtime collections are cleared, then put
        // back for this file alone. Entries left by earlier files are dropped, while this file's
        // flag (false when unknown) survives.
        val appendPreAudio = mRealtimeAppendPreAudioMap[fileId] ?: false
        mRealtimeFileIdList.clear()
        mRealtimeAppendPreAudioMap.clear()
        mRealtimeFileIdList.add(fileId)
        mRealtimeAppendPreAudioMap[fileId] = appendPreAudio
        mRealtimeCumulativeTransferSize = 0
        mRealtimeTotalFileSize = 0

        CommonLogUtil.i(TAG, "🎙️ Starting realtime audio transfer for file: $fileId, fileIdList: ${mRealtimeFileIdList}")

        // The save file is prepared only with a non-empty path. mSaveFolder was just set to
        // savePath, so the null check inside can only fail if savePath was null, and the parameter
        // type rules that out.
        if (savePath.isNotEmpty()) {
            // Prepare realtime file writing
            if (mSaveFolder != null) {
                val savePath = getFilePath(fileId)
                mAudioMessageDispatch.prepareSaveFile(savePath, true, appendPreAudio)
            } else {
                CommonLogUtil.e(TAG, "startRealtimeTransferInternal failed: mSaveFolder is null")
            }
        } else {
            CommonLogUtil.e(TAG, "startRealtimeTransferInternal failed: savePath is empty")
        }

        // Timeout guard for realtime stream
        startGetRealtimeFileTimeout()

        // Start transport for current recording file
        mAudioManager.startTransportAudioFile(fileId, getFilePath(fileId), 1)
        // Clearing the remembered path marks the pending realtime request as consumed.
        // tryStartPendingRealtimeTransfer then cannot start the same request a second time.
        pendingRealtimeSavePath = null
    }

    /** Audio business module. */
    val mAudioMessageDispatch: AudioMessageDispatch by lazy {
        // Created on first use, which happens in registerBusinessProcess during init. It receives
        // the device as its callback owner and the thread manager for its own scheduling.
        AudioMessageDispatch(this, bluetoothThreadManager)
    }

    /** Device event sender. */
    val mDeviceEventManager: DeviceEventSendManager =
        DeviceEventSendManager(this)

    /** Device info business module. */
    val mDeviceInfoImp: DeviceInfoDispatch =
        DeviceInfoDispatch(this)

    /**
     * The command side of the audio feature: record control, file list pages, file transport, BT
     * transport start and stop, and file deletion all go out through this sender.
     */
    val mAudioManager: AudioEventSendManager = AudioEventSendManager(this)

    /**
     * The encryption receiver and sender work as a pair. onSppConnected gives the receiver the
     * private key and MAC, and it gives the sender the public key to send to the device.
     */
    val mEncryptMessageDispatch: EncryptMessageDispatch =
        EncryptMessageDispatch(this)

    val mEncryptManager: EncryptEventSendManager =
        EncryptEventSendManager(this)

    /**
     * The binding sender issues bind and unbind commands. Replies arrive back through the
     * OnDeviceBindingListener methods of this class.
     */
    val mBindingEventSendManager: BindingEventSendManager = BindingEventSendManager(this)
    val mBindingMessageDispatch: BindingMessageDispatch = BindingMessageDispatch(this)
    
    /**
     * The more-settings sender and dispatch carry the Find My switch. Its result comes back in
     * onFindMyEnableResult.
     */
    val mMoreSettingEventSendManager: MoreSettingEventSendManager = MoreSettingEventSendManager(this)
    val mMoreSettingMessageDispatch: MoreSettingMessageDispatch = MoreSettingMessageDispatch(this)

    /**
     * The device log sender and dispatch carry log list, collection, transfer, dump and delete
     * traffic. Their results arrive in the onDeviceLog* callbacks.
     */
    val mDeviceLogEventSendManager: DeviceLogEventSendManager = DeviceLogEventSendManager(this)
    val mDeviceLogDispatch: DeviceLogDispatch = DeviceLogDispatch(this)

    /** WiFi service for pairing/transfer (lazy). */
    private var wifiService: WifiService? = null

    /** Whether WiFi transfer is active. */
    private var isWiFiTransferring: Boolean = false

    /** Whether WiFi transfer mode is on. */
    private var isWiFiTransferMode: Boolean = false

    /** Saved WiFi SSID for reconnect checks. */
    private var wifiPairingSSID: String? = null

    /** Saved WiFi password. */
    private var wifiPairingPassword: String? = null

    /** Pending WiFi transfer file list. */
    private var pendingWiFiFiles: List<FileInfoModel>? = null

    /** Pending WiFi transfer save path. */
    private var pendingWiFiSavePath: String? = null

    /** Current file ID being transferred over WiFi. */
    private var currentWiFiTransferFileId: Int? = null

    /** Current file index in the WiFi batch. */
    private var currentWiFiTransferFileIndex: Int = 0
    /**
     * Declared but not assigned anywhere in this class.
     */
    private var wifiTransportDispatch: WiFiTransportDispatch? = null

    /** WiFi connection timeout job. */
    private var wifiConnectionTimeout: Job? = null

    /**
     * Lazily initialize WiFi service and register message dispatchers.
     */
    private fun initializeWifiService() {
        // The service is created only once. closeWiFiTransport sets it to null, so the next WiFi
        // session builds a new one and registers its dispatch again.
        if (wifiService == null) {
            CommonLogUtil.i(TAG, "📡 Initializing WiFi Service")
            // The device is passed twice, presumably as owner and as listener. Only the callback
            // set below is relied on in this class.
            wifiService = WifiService(this, this)
            wifiService?.setMacAddress(mMacAddress)
            wifiService?.setCallback(object : WifiServiceCallback {
                override fun onWifiScanned() {
                    CommonLogUtil.i(TAG, "WiFi hotspot scanned")
                    SoundcoreBusinessDispatch.INSTANCE.onWifiScanned(
                        mMacAddress,
                        mUuid
                    )
                }

                // Saves the credentials that the service now reports. startWiFiPairingAndTransfer
                // later compares the phone's current SSID with this saved one to decide whether it
                // can reuse the existing connection or must pair again.
                override fun onWifiConfigSuccess(ipAddress: String, port: Int) {
                    CommonLogUtil.i(TAG, "✅ WiFi config success - IP: $ipAddress, Port: $port")
                    // Reading getWifiInfo twice means both values come from the service's current
                    // info. A null service or null info leaves the saved values null, which forces
                    // pairing again next time.
                    wifiPairingSSID = wifiService?.getWifiInfo()?.ssid
                    wifiPairingPassword = wifiService?.getWifiInfo()?.password
                    SoundcoreBusinessDispatch.INSTANCE.onReceiveWaitingDeviceOpenWIFI(
                        mMacAddress,
                        mUuid
                    )
                    CommonLogUtil.i(TAG, "Starting WiFi and WebSocket connection...")
                }

                // Once WiFi and WebSocket are up, the first pending file starts. Later files are
                // started one at a time from onTransferComplete through startTransferNextFile,
                // which advances currentWiFiTransferFileIndex.
                override fun onWifiConnected() {
                    CommonLogUtil.i(TAG, "WiFi and WebSocket connection successful")
                    val fileList = pendingWiFiFiles
                    val savePath = pendingWiFiSavePath
                    // All three conditions are needed: the pending list can be null after
                    // cleanupWiFiState, or empty. Either case only logs a warning and leaves the
                    // connection idle.
                    if (fileList != null && savePath != null && fileList.isNotEmpty()) {
                        CommonLogUtil.i(TAG, "Preparing to start WiFi file transfer, file count: ${fileList.size}")
                        currentWiFiTransferFileIndex = 0
                        val firstFile = fileList[0]
                        currentWiFiTransferFileId = firstFile.time
                        // The path is built by plain concatenation, so savePath must end with a
                        // separator. For example, "/rec/" and file 42 give "/rec/42.opus".
                        val savePathModel = savePath + firstFile.time + ".opus"
                        CommonLogUtil.i(TAG, "Starting file transfer: $savePathModel, fileID: ${firstFile.time}")
                        SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(
                            mMacAddress,
                            mUuid,
                            firstFile.time,
                            1,
                            ArrayList()
                        )
                        // Status 1 is sent before the transfer starts. The same code is used for
                        // the first file in onWifiConnected, for each next file, and for BT file
                        // heads.
                        wifiService?.startFileTransfer(savePathModel)
                    } else {
                        CommonLogUtil.w(
                            TAG,
                            "[WiFi-Error] No files to transfer or save path is empty " +
                                    "fileList: $fileList，savePath: $savePath"
                        )
                    }
                }

                // The closing of the WiFi link clears every piece of WiFi batch state before the
                // upper layer is told that WiFi sync is closed.
                override fun onWifiClosed() {
                    CommonLogUtil.i(TAG, "📵 WiFi closed")
                    cleanupWiFiState()
                    SoundcoreBusinessDispatch.INSTANCE.onCloseSyncFileByWIFI(mMacAddress, mUuid)
                }

                // Byte counts arrive as Long and are narrowed to Int for the upper layer. Progress
                // is dropped with a warning when no current file ID is set.
                override fun onTransferProgress(
                    progress: Int,
                    totalBytes: Long,
                    transferredBytes: Long,
                    sequenceNumber: Int,
                    isMark: Boolean
                ) {
                    // The progress is tagged with currentWiFiTransferFileId, not with anything
                    // reported by the service. That ID must therefore be advanced before each next
                    // file starts, which startTransferNextFile does.
                    currentWiFiTransferFileId?.let { fileID ->
                        SoundcoreBusinessDispatch.INSTANCE.onTransferFileProgress(
                            mMacAddress,
                            mUuid,
                            fileID,
                            totalBytes.toInt(),
                            transferredBytes.toInt(),
                            sequenceNumber,
                            isMark
                        )
                    } ?: run {
                        CommonLogUtil.w(TAG, "[WiFi-Error] Current transfer file ID is empty, cannot notify progress")
                    }
                }

                // For each finished WiFi file, status 2 is sent, decoding is queued, and the next
                // file in the batch starts. Decoding and the next transfer are not ordered against
                // each other.
                override fun onTransferComplete() {
                    currentWiFiTransferFileId?.let { fileID ->
                        CommonLogUtil.i(TAG, "✅ Transfer complete for fileID: $fileID")
                        SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(
                            mMacAddress,
                            mUuid,
                            fileID,
                            2,
                            ArrayList()
                        )
                        // Decoding starts only inside the completion callback of
                        // notifyFileTransferComplete, and it starts whatever success value that
                        // callback reports. The log line after it may run before decoding begins.
                        pendingWiFiSavePath?.let { savePath ->
                            val savePathModel = savePath + fileID + ".opus"
                            notifyFileTransferComplete(savePathModel) { success ->
                                CommonLogUtil.i(
                                    TAG,
                                    "WiFi transfer complete callback invoked - success: $success, fileID=$fileID, path=$savePathModel"
                                )
                                // Decode results come back to this device through
                                // onDecodeFileSuccess, onDecodeFileError and onDecodeFileMarkers,
                                // because it is passed as the OnDecodeFileListener.
                                nativeDecodeFile(savePathModel, fileID, this@D3200Device)
                            }
                            CommonLogUtil.i(TAG, "✅ WiFi transfer file completed: $savePathModel, decoding started")
                        }
                        // Called even when the save path is null. In that case
                        // startTransferNextFile takes its single-file branch and ends the batch.
                        startTransferNextFile(pendingWiFiSavePath, wifiService)
                    } ?: run {
                        CommonLogUtil.w(TAG, "[WiFi-Error] Transfer completed but file ID is empty")
                    }
                }

                // The error kind and the numeric code are checked separately. A connect failure in
                // transfer mode clears state first, and then the numeric code selects retry, skip,
                // report only, or report and clear.
                override fun onError(wifiErrorCode: WifiErrorCode, errorCode: Int, detail: String?) {
                    val msg = detail ?: "WiFi error occurred"
                    CommonLogUtil.e(TAG, "[WiFi-Error]  WiFi error: $msg, errorCode: $errorCode")
                    // Only a connect failure while isWiFiTransferMode is set clears the WiFi state
                    // at this point. The numeric code checks below still run afterward.
                    if (wifiErrorCode == WifiErrorCode.WIFI_ERROR_CONNECT_FAILED && isWiFiTransferMode) {
                        CommonLogUtil.w(
                            TAG,
                            "[WiFi-Error] WiFi network disconnected during transfer, cleaning up WiFi state"
                        )
                        cleanupWiFiState()
                    }
                    // A local write failure closes and deletes the partial file, then steps the
                    // index back by one. startTransferNextFile then increments it again and
                    // retries the same file. For example, index 2 becomes 1 and then 2 again.
                    if (errorCode == WifiErrorCode.LOCAL_FILE_ERROR.errorCode) {
                        val savePathModel = pendingWiFiSavePath + currentWiFiTransferFileId.toString() + ".opus"
                        CommonLogUtil.e(TAG, "[WiFi-Error] delete old file, filePath:$savePathModel")
                        closeFileWriterHelper(savePathModel)
                        deleteLocalFile(savePathModel)
                        currentWiFiTransferFileIndex--
                        startTransferNextFile(pendingWiFiSavePath, wifiService)
                    } else if (errorCode == WifiErrorCode.FILE_NOT_EXISTS.errorCode) {
                        // A file missing on the device is skipped. The index simply advances to
                        // the next file, and no error is reported upward.
                        startTransferNextFile(pendingWiFiSavePath, wifiService)
                    } else if (errorCode == WifiErrorCode.FILE_DECODE_ERROR.errorCode) {
                        CommonLogUtil.e(
                            TAG,
                            "[WiFi-Error] Key negotiation error: code=$errorCode, MAC=${
                                mMacAddress.toLogSafeMac()
                            }, UUID=$mUuid, type=WiFi error, detail=$msg"
                        )
                        // A decode error is reported, but the WiFi state is kept, so the batch is
                        // neither retried nor cleared here.
                        SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(mMacAddress, mUuid, errorCode)
                    } else {
                        CommonLogUtil.e(
                            TAG,
                            "[WiFi-Error] WiFi Error Callback: code=$errorCode, MAC=${
                                mMacAddress.toLogSafeMac()
                            }, UUID=$mUuid, type=WiFi error, detail=$msg"
                        )
                        // Any other code is reported and then ends the whole WiFi session state
                        // through cleanupWiFiState.
                        SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(mMacAddress, mUuid, errorCode)
                        cleanupWiFiState()
                    }
                }

                // Every WiFi state change is forwarded unchanged. No local state depends on it.
                override fun onStateChanged(state: WifiState) {
                    CommonLogUtil.i(TAG, "📊 WiFi state changed: $state")
                    SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIStatusChanged(mMacAddress, mUuid, state)
                }
            })
            // The audio dispatch is removed and appended again after registerDispatch. This places
            // it after anything that call adds to mDeviceBusinessProcessList, matching the order
            // named in the log line.
            mDeviceBusinessProcessList.remove(mAudioMessageDispatch)
            wifiService?.registerDispatch()
            mDeviceBusinessProcessList.add(mAudioMessageDispatch)
            CommonLogUtil.i(
                TAG,
                "✅ WiFi Service initialized (WifiMessageDispatch registered before AudioMessageDispatch)"
            )
        }
    }

    /** Whether the last command sent was binding (false for unbinding). */
    private var isSendBindingCommand: Boolean = true

    /**
     * The base class disconnect runs first. Then every pending timeout is dropped, so none fires
     * against a closed link.
     */
    override fun disconnect() {
        super.disconnect()
        CommonLogUtil.i(TAG, "D3200Device disconnect() called")
        timeoutManager.cancelAllTimeouts()
        CommonLogUtil.i(TAG, "All timeout messages cancelled in disconnect()")
    }

    /**
     * Every call broadcasts the state, even when the new state equals the current one. Callers
     * mostly check the current state before calling, so they send IDLE only from the state they
     * own.
     */
    override fun changeDeviceTransferState(state: DeviceTransferState) {
        CommonLogUtil.i(
            "SDKManagerImp",
            "changeDeviceTransferState() is called. currentState:$deviceTransferState, newState:$state"
        )
        // deviceTransferState is inherited. This override is the only place in this class that
        // writes it.
        deviceTransferState = state
        SoundcoreBusinessDispatch.INSTANCE.onDeviceTransferStateChanged(mMacAddress, mUuid, deviceTransferState)
    }

    /**
     * Ensure channel state is valid before transport.
     */
    internal fun isConnectedTransfer(): Boolean {
        // When the device is marked disconnected while a transfer is flagged as running, the flag
        // is cleared and the current file is reported as DEVICE_DISCONNECTED. The result is always
        // the connection flag, whichever branch ran.
        if (!mIsDeviceConnected && mAudioMessageDispatch.isTransferring) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot start transfer")
            mAudioMessageDispatch.isTransferring = false
            // The fallback to the head of the queue, or 0, is computed, but the error is sent only
            // when mCurrentSyncAudioFile is set.
            val fileId = mCurrentSyncAudioFile ?: mFileList.getOrElse(0) { 0 }
            if (mCurrentSyncAudioFile != null) {
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                    mMacAddress,
                    mUuid,
                    fileId,
                    FileTransferError.DEVICE_DISCONNECTED
                )
            }
        }
        // startTransfer, startBTTransport, startTransferAudioFile and the BT channel coroutine all
        // use this return value as a gate.
        return mIsDeviceConnected
    }

    /**
     * Cleanup WiFi transfer state.
     */
    fun cleanupWiFiState() {
        // Resets every WiFi batch field and the transfer flags. State goes back to IDLE only if it
        // is currently WIFI_TRANSFERRING, so a BT or realtime state is left alone.
        CommonLogUtil.i(TAG, "✅ ------ cleanupWiFiState ------ ")
        wifiPairingSSID = null
        wifiPairingPassword = null
        pendingWiFiFiles = null
        pendingWiFiSavePath = null
        currentWiFiTransferFileId = null
        // The index goes back to 0 together with the pending list and ID, so a later batch starts
        // from its first file.
        currentWiFiTransferFileIndex = 0
        cancelWiFiConnectionTimeout()
        isWiFiTransferMode = false
        mAudioMessageDispatch.isTransferring = false
        isWiFiTransferring = false
        // The IDLE change is conditional, so a WiFi cleanup during a BT transfer does not override
        // that state.
        if (deviceTransferState == DeviceTransferState.WIFI_TRANSFERRING) {
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when cleanupWiFiState.")
            changeDeviceTransferState(DeviceTransferState.IDLE)
        }
    }

    /**
     * Args:
     *     isSuccess (Boolean): connection result.
     */
    override fun onBTChannelOpened(isSuccess: Boolean) {
        // A failed channel fails the pending SPP deferred, so a transfer waiting in
        // startTransferWithCondition starts over BLE.
        if (!isSuccess) {
            // On failure the pending deferred is completed with a failure and dropped. The return
            // then skips every MFi and SPP step below.
            CommonLogUtil.w(TAG, "❌ BT Channel opened failed!")
            sppConnectCompletable?.complete(Result.failure(Exception("BT Channel opened failed")))
            sppConnectCompletable = null
            return
        }
        CommonLogUtil.i(TAG, "📡 BT Channel opened confirmed! Waiting 300ms before connecting MFi...")
        
        // ✅ CRITICAL: 在延迟之前立即注册MFi回调！
        if (platform() == "iOS") {
            CommonLogUtil.i(TAG, "🔧 Registering MFi dispatcher and callback BEFORE delay...")
            // On iOS the dispatcher is registered here, on the calling thread, before the
            // coroutine starts, so callbacks have a target before the delayed MFi connect.
            registerMfiDispatcher(mMacAddress, mDeviceConnectManager.sppLink.dispatcher)
            CommonLogUtil.i(TAG, "✅ MFi callbacks registered successfully")
        }
        
        // The rest runs on the connection thread. There, non-iOS platforms wait 300 ms before the
        // link is opened.
        bluetoothThreadManager.launchOnConnectionThread {
            if (platform() != "iOS") {
                delay(300)
            }
            // The connection check runs after the delay, because the device may have disconnected
            // in the meantime. When it has, the coroutine stops without opening any link.
            if (!isConnectedTransfer()) {
                return@launchOnConnectionThread
            }
            CommonLogUtil.i(TAG, "🔗 Now connecting MFi after delay...")
            // OTA mode uses its own SPP link and reports failures to the OTA listener. Ordinary
            // mode opens the audio SPP link instead.
            if (isOtaMode.value) {
                // In OTA mode, avoid SPP transfer when device is busy
                if (mAudioMessageDispatch.isTransferring){
                    CommonLogUtil.w(TAG, "mIsTransferring=true, stop OTA")
                    otaListener?.let {
                        val error = OTAError.BUSY("Device is transferring data")
                        it.onError(error)
                        val phase = if (OtaEventSendManager.currentWifiMode) Phase.WIFI else Phase.BT
                        val state = OTAState.FAILED
                        it.onStateChanged(state, phase)
                    }
                    return@launchOnConnectionThread
                }
                CommonLogUtil.i(TAG, "🔗 OTA mode: establishing SPP link...")
                // The same currentWifiMode flag is passed to the OTA link opener.
                openOtaSPPLink(OtaEventSendManager.currentWifiMode)
            } else {
                // The listener completes sppConnectCompletable with the SPP link result.
                openSPPLink(BtChannelOpenedSppListener(this@D3200Device))
            }
        }
    }

    /**
     * Runs each time the SPP link comes up. It marks the device connected, remembers the peer, and
     * either starts the key handshake or completes the connection directly.
     */
    override fun onSppConnected(macAddress: String?, deviceName: String?) {
        // A repeated callback for the same MAC while already connected is ignored, so the
        // handshake and transfer resume are not run twice.
        if (mIsDeviceConnected && macAddress == mMacAddress) {
            CommonLogUtil.i(
                TAG,
                "✅ SPP already connected with same MAC address: $macAddress, skipping redundant connection logic"
            )
            return
        }

        CommonLogUtil.i(TAG,
            "✅ SPP connected, mIsTransferring=${mAudioMessageDispatch.isTransferring}"
        )
        // The connected flag is set before the handshake finishes. Commands gated on
        // mIsDeviceConnected can therefore go out during the handshake.
        mIsDeviceConnected = true
        // The MAC and name are kept until completeSppConnection, or cleared by
        // onCreateEncryptProtocolFailed. A null MAC falls back to this device's own MAC.
        pendingSppConnectedMac = macAddress ?: mMacAddress
        pendingSppConnectedDeviceName = deviceName

        // mNeedEncrypt is a constant true, so this branch always runs. The private key goes to the
        // receiver side, the public key goes out to the device, and the method returns to wait for
        // onCreateEncryptProtocolSuccess or onCreateEncryptProtocolFailed.
        if (mNeedEncrypt) {
            isWaitingEncryptHandshake = true
            CommonLogUtil.d("AudioTransportImp", "appPublicKey : $appPublicKey")
            mEncryptMessageDispatch.setEncryptParams(appPrivateKey, mMacAddress)
            mEncryptManager.notifyEncryptFileData(appPublicKey)
            return
        }

        // Reached only when no handshake is needed. The connection is then completed at once.
        completeSppConnection()
    }

    /**
     * Args:
     *     macAddress (String?): disconnected device MAC.
     *     systemCode (Int?): system error code.
     *     systemMsg (String?): system error message.
     */
    override fun onSppDisconnected(macAddress: String?, systemCode: Int?, systemMsg: String?) {
        // The base class handles the link first. isConnectedTransfer then runs while
        // isTransferring still holds its old value, so if mIsDeviceConnected is false by then, a
        // current file is reported as DEVICE_DISCONNECTED before the flags below are cleared.
        super.onSppDisconnected(macAddress, systemCode, systemMsg)
        isConnectedTransfer()
        
        // ✅ 清理所有传输状态，包括实时传输
        mAudioMessageDispatch.isTransferring = false
        // Both the atomic session flag and the realtime flag are cleared. The realtime flag is
        // mirrored into the audio dispatch, just as resetTransferState does.
        isDataTransferring.value = false
        mIsRealtimeTransferring.value = false
        mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
        isSupplementTransferRunning = false
        // State returns to IDLE only from BT or realtime transfer. A WiFi session has its own
        // cleanup and is not touched here.
        if (deviceTransferState == DeviceTransferState.BT_TRANSFERRING ||
            deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when onSppDisconnected.")
            changeDeviceTransferState(DeviceTransferState.IDLE)
        }
        // The file queue, the delete queue and all per-file counters are dropped. After a
        // reconnect, completeSppConnection therefore finds an empty queue and does not resume
        // anything.
        mFileList.clear()
        pendingDeleteQueue.clear()
        currentDeletingFileId = null
        mCurrentSyncAudioFile = null
        mCurrentSyncFileSize = null
        mCurrentSyncFileTransferSize = 0
        mRealtimeFileIdList.clear()
        mRealtimeAppendPreAudioMap.clear()
        mRealtimeCumulativeTransferSize = 0
        mRealtimeTotalFileSize = 0

        // A pending binding confirmation cannot arrive over a closed link, so its 60-second wait
        // is stopped.
        cancelBindingConfirmTimeout()

        logFileManager?.closeAll()
        logFileManager = null

        timeoutManager.cancelAllTimeouts()

        // Cancelling the deferred stops a transfer waiting in startTransferWithCondition from
        // running. A failure result would instead let it fall back to BLE.
        sppConnectCompletable?.cancel()
        sppConnectCompletable = null

        CommonLogUtil.w(TAG, "onSppDisconnected, all pending tasks cleared including realtime transfer state")
    }

    /**
     * Stop BT transport and close the SPP link when the system Bluetooth disconnects.
     */
    internal suspend fun handleSystemBluetoothDisconnect() {
        // Every step catches its own exceptions, and an outer catch covers the rest, so this
        // suspend function never throws to its caller. The result is only logged as success,
        // failed(message) or skipped for each step.
        try {
            CommonLogUtil.w(TAG, "⚠️ Handling system Bluetooth disconnect: stopping operations before cleanup")
            var btStopped = false
            var btStopError: String? = null
            // BT transport is stopped only when a transfer is running and the device is still
            // marked connected. The 200 ms pause comes before the link is closed.
            if (mAudioMessageDispatch.isTransferring && mIsDeviceConnected) {
                CommonLogUtil.w(TAG, "📤 Stopping BT transport due to system disconnect")
                try {
                    stopBTTransport()
                    delay(200)
                    btStopped = true
                } catch (e: Exception) {
                    btStopError = e.message
                    CommonLogUtil.w(TAG, "Failed to stop BT transport: ${e.message}")
                }
            }
            var sppClosed = false
            var sppCloseError: String? = null
            // The SPP link is closed whenever the device is still marked connected, followed by a
            // 100 ms pause.
            if (mIsDeviceConnected) {
                CommonLogUtil.w(TAG, "📤 Closing SPP link due to system disconnect")
                try {
                    closeSPPLink()
                    delay(100)
                    sppClosed = true
                } catch (e: Exception) {
                    sppCloseError = e.message
                    CommonLogUtil.w(TAG, "Failed to close SPP link: ${e.message}")
                }
            }
            // For example, a BT stop that threw "timeout" with a successful close logs "BT
            // stop:failed(timeout), SPP close:success".
            val btStatus = if (btStopped) "success" else if (btStopError != null) "failed($btStopError)" else "skipped"
            val sppStatus = if (sppClosed) "success" else if (sppCloseError != null) "failed($sppCloseError)" else "skipped"
            CommonLogUtil.i(TAG, "✅ System disconnect operations completed [BT stop:$btStatus, SPP close:$sppStatus]")
        } catch (e: Exception) {
            CommonLogUtil.w(TAG, "❌ Error handling system disconnect: ${e.message}")
        }
    }

    /**
     * Fetch all audio record files from device.
     */
    override fun getAllAudioRecordFiles() {
        // Requests the device's recording list page by page. Replies arrive in
        // onReceiveOfflineFile, which asks for further pages itself. A second call while a paging
        // run is active is refused with error 1.
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot get audio record files")
            return
        }
        val currentTime = currentTimeMillis()
        // A run older than REQUEST_INTERVAL is considered stale, so its page index is reset. For
        // example, the last request at 1000 and now at 12500 gives a gap of 11500, which is more
        // than 10000, so a stuck run no longer blocks new requests.
        if (currentTime - mLastRequestTime > REQUEST_INTERVAL) {
            CommonLogUtil.w(
                TAG,
                "last getAllAudioRecordFiles is over 10s, resume request, mLastRequestTime:$mLastRequestTime, currentTime:$currentTime"
            )
            mPageIndex = 0
        }

        // mPageIndex above 0 means onReceiveOfflineFile is still fetching pages. The request is
        // refused with error code 1 instead of starting a second run.
        if (mPageIndex > 0) {
            CommonLogUtil.w(
                TAG,
                "last getAllAudioRecordFiles job is not finished, ignore request, mLastRequestTime:$mLastRequestTime, currentTime:$currentTime"
            )
            SoundcoreBusinessDispatch.INSTANCE.onReceiveOfflineFileError(
                mMacAddress,
                mUuid,
                1
            )
            return
        }
        // The timestamp is only updated for accepted requests, so refused calls do not extend the
        // 10-second window.
        mLastRequestTime = currentTime
        mPageIndex = 0
        startGetOfflineFileTimeout()
        // Page 0 is requested, and the offline-file timeout is armed right before it. Timeout code
        // 2 is reported if no page arrives in time.
        mAudioManager.getAllAudioRecordFilesWithEndTime(mPageIndex)
    }

    /**
     * Device info requests fail with code 2 when disconnected, and with code 3 through the timeout
     * when the device does not answer.
     */
    override fun getDeviceInfo() {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot get device info")
            // The disconnected error goes through the info dispatch's callback. For this device
            // that callback ends in onGetDeviceInfoError below, which reports upward.
            mDeviceInfoImp.mCallback.onGetDeviceInfoError(2)
            return
        }
        startGetDeviceInfoTimeout()
        mDeviceEventManager.getDeviceInfo()
    }

    /**
     * Acquire realtime audio data for the current recording file.
     *
     * Args:
     *     savaPath (String): target file path.
     */
    override fun acquireRealtimeAudioData(savaPath: String) {
        // Remember the save path so realtime can start once the current file is known
        pendingRealtimeSavePath = savaPath

        // When the current recording file is unknown but the device is recording, realtime cannot
        // start yet. The method marks the request as pending and asks for the file list, and
        // onReceiveOfflineFile or onStartTransportingRecord starts it later.
        val currentFile = mCurrentSyncAudioFile
        if (currentFile == null) {
            // Only status 1 leads to a pending start. With any other status the request is
            // dropped, and only pendingRealtimeSavePath stays set.
            if (mCurrentRecordingStatus == 1) {
                CommonLogUtil.i(
                    TAG,
                    "Realtime transfer requested but current file unknown, requesting device info..."
                )
                pendingRealtimeStart = true
                // realtimeInfoRequestInFlight stops repeated calls from sending several list
                // requests. The flag is cleared when a list page is handled or when recording
                // stops or pauses.
                if (!realtimeInfoRequestInFlight) {
                    realtimeInfoRequestInFlight = true
                    mPageIndex = 0
                    mAudioManager.getAllAudioRecordFilesWithEndTime(mPageIndex)
                }
            } else {
                CommonLogUtil.e(TAG, "acquireRealtimeAudioData failed: device not recording or current file unknown")
            }
            return
        }

        // The file is already known, so any pending state is cleared and realtime starts
        // immediately.
        pendingRealtimeStart = false
        realtimeInfoRequestInFlight = false
        startRealtimeTransferInternal(savaPath)
    }

    /**
     * Set in onSppConnected while waiting for the key handshake. It is cleared on success in
     * completeSppConnection and on failure. Success with the flag unset is only logged.
     */
    private var isWaitingEncryptHandshake = false
    /**
     * The MAC and name from onSppConnected are held here until the handshake completes and then
     * passed on to the base class.
     */
    private var pendingSppConnectedMac: String? = null
    private var pendingSppConnectedDeviceName: String? = null
    /**
     * The save folder requested by acquireRealtimeAudioData, kept until realtime actually starts.
     * tryStartPendingRealtimeTransfer does nothing while it is null.
     */
    private var pendingRealtimeSavePath: String? = null
    /**
     * True while a realtime start waits for the current recording file ID. While it is set,
     * onReceiveOfflineFile fetches only the first page and reports the list as not complete.
     */
    internal var pendingRealtimeStart: Boolean = false
    /**
     * Guards against sending a second file list request for the same pending realtime start.
     */
    private var realtimeInfoRequestInFlight: Boolean = false

    /**
     * Called when the encryption handshake succeeds.
     */
    override fun onCreateEncryptProtocolSuccess() {
        // The connection is completed on the send thread after a short wait, and only if the
        // device is still connected by then.
        CommonLogUtil.i(TAG, "✅ Encryption handshake SUCCESS, will notify connection ready in 2s")
        if (!isWaitingEncryptHandshake) {
            CommonLogUtil.w(TAG, "⚠️ Encrypt success received but no pending handshake flag, proceeding anyway")
        }
        // Delay connection-ready notification
        bluetoothThreadManager.launchOnSendThread {
            // The wait is 500 ms. A disconnect during the wait means completeSppConnection is
            // skipped, so no transfer is resumed on a dead link.
            delay(500)
            if (mIsDeviceConnected) {
                CommonLogUtil.i(TAG, "✅delay completed, notifying connection ready now")
                completeSppConnection()
            } else {
                CommonLogUtil.i(TAG, "✅delay completed, but device is already disconnected")
            }
        }
    }

    /**
     * Called when the encryption handshake fails.
     */
    override fun onCreateEncryptProtocolFailed() {
        // A failed handshake forgets the pending peer and disconnects. completeSppConnection never
        // runs for this link.
        CommonLogUtil.w(TAG, "onCreateEncryptProtocolFailed stop ble")
        pendingSppConnectedMac = null
        pendingSppConnectedDeviceName = null
        isWaitingEncryptHandshake = false
        // disconnect also cancels all pending timeouts through the override above.
        disconnect()
    }

    /**
     * Bind or unbind the device.
     *
     * Args:
     *     binding (Boolean): true to bind, false to unbind.
     */
    override fun bindingDevice(binding: Boolean) {
        // isSendBindingCommand records which command was sent last. onSendDeviceBindingCMDSuccess
        // reads it to choose the bind or the unbind follow-up.
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot binding device")
            return
        }
        if (binding) {
            isSendBindingCommand = true
            mBindingEventSendManager.bindingDevice()
        } else {
            isSendBindingCommand = false
            mBindingEventSendManager.unBindingDevice()
        }
    }

    /**
     * Timeout guard for getDeviceInfo.
     */
    private fun startGetDeviceInfoTimeout() {
        // The command timeout comes from mSendCommandTimeoutSeconds. It is 3 s by default, so 3000
        // ms, unless the SDK config sets commandTimeOut in init.
        cancelGetDeviceInfoTimeout()
        timeoutManager.registerTimeout(
            TIMEOUT_ID_GET_DEVICE_INFO,
            mSendCommandTimeoutSeconds * 1000,
            bluetoothThreadManager.sendScope
        ) {
            CommonLogUtil.w(TAG, "⏰ Get device info timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            // Error code 3 is the timeout. The disconnected case in getDeviceInfo uses 2.
            SoundcoreBusinessDispatch.INSTANCE.onGetDeviceInfoError(
                mMacAddress,
                mUuid,
                3
            )
        }
    }

    private fun cancelGetDeviceInfoTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_GET_DEVICE_INFO)) {
            CommonLogUtil.i(TAG, "Canceled get device info timeout")
        }
    }

    /**
     * Timeout guard for getAllAudioRecordFiles.
     */
    private fun startGetOfflineFileTimeout() {
        // Re-armed for every page: onReceiveOfflineFile cancels and restarts it before each
        // next-page request.
        cancelGetOfflineFileTimeout()
        timeoutManager.registerTimeout(
            TIMEOUT_ID_GET_OFFLINE_FILE,
            mSendCommandTimeoutSeconds * 1000,
            bluetoothThreadManager.sendScope
        ) {
            CommonLogUtil.w(TAG, "⏰ Get offline file timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            // On timeout the page index goes back to 0, so the next getAllAudioRecordFiles call is
            // accepted instead of being refused as busy.
            SoundcoreBusinessDispatch.INSTANCE.onReceiveOfflineFileError(
                mMacAddress,
                mUuid,
                2
            )
            mPageIndex = 0
        }
    }

    private fun cancelGetOfflineFileTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_GET_OFFLINE_FILE)) {
            CommonLogUtil.i(TAG, "Canceled get offline file timeout")
        }
    }

    /**
     * Timeout guard for acquireRealtimeAudioData.
     */
    private fun startGetRealtimeFileTimeout() {
        // Armed when realtime starts and for each new realtime file. onRealtimeAudioFragment
        // cancels it, so it fires only when no fragment arrives within the command timeout.
        cancelGetRealtimeFileTimeout()
        timeoutManager.registerTimeout(
            TIMEOUT_ID_GET_REALTIME_FILE,
            mSendCommandTimeoutSeconds * 1000,
            bluetoothThreadManager.sendScope
        ) {
            CommonLogUtil.w(TAG, "⏰ Get realtime file timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            // The timeout resets state only if the device has stopped recording while still in
            // realtime transfer. Otherwise it only logs.
            if (mCurrentSyncAudioFile != null && mCurrentRecordingStatus == 0 && deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
                CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when Device stopped recording during realtime transfer, changing state to IDLE")
                resetTransferState()
            }
        }
    }

    private fun cancelGetRealtimeFileTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_GET_REALTIME_FILE)) {
            CommonLogUtil.i(TAG, "Canceled get realtime file info timeout")
        }
    }

    /**
     * Timeout guard for offline file transfer.
     */
    internal fun startSyncOfflineFileTimeout() {
        // Arming the offline timeout also cancels the realtime one, because a queued BT file and a
        // realtime stream are not expected to wait at the same time.
        cancelSyncOfflineFileTimeout()
        // startTransfer arms this for each file it pops. onProgressChanged cancels it at the first
        // byte of the current file, and completion or error cancels it too.
        cancelGetRealtimeFileTimeout()
        timeoutManager.registerTimeout(
            TIMEOUT_ID_SYNC_OFFLINE_FILE,
            mSendCommandTimeoutSeconds * 1000,
            bluetoothThreadManager.sendScope
        ) {
            CommonLogUtil.w(TAG, "⏰ Sync offline file timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            // A timeout only acts when a current file is set. It drops the whole queue, clears the
            // flags and reports TRANSFER_TIMEOUT for that file.
            mCurrentSyncAudioFile?.let { fileId ->
                mFileList.clear()
                mCurrentSyncAudioFile = null
                mCurrentSyncFileTransferSize = 0
                isDataTransferring.value = false
                mAudioMessageDispatch.isTransferring = false
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                    mMacAddress,
                    mUuid,
                    fileId,
                    FileTransferError.TRANSFER_TIMEOUT
                )
                // BT_TRANSFERRING goes back to IDLE. Realtime or WiFi states are left for their
                // own paths.
                if (deviceTransferState == DeviceTransferState.BT_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when sync offline file timeout, changing state to IDLE")
                    changeDeviceTransferState(DeviceTransferState.IDLE)
                }
            }
        }
    }

    private fun cancelSyncOfflineFileTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_SYNC_OFFLINE_FILE)) {
            CommonLogUtil.i(TAG, "Canceled sync offline file timeout")
        }
    }

    /**
     * Called when device info is returned successfully.
     */
    override fun onGetDeviceInfo(deviceInfo: DeviceInfo) {
        // The device's recording status is stored after normalisation. acquireRealtimeAudioData
        // and startTransferAudioFile later read that cached value.
        cancelGetDeviceInfoTimeout()
        mCurrentRecordingStatus = normalizeRecordingStatus(deviceInfo.recording)
        SoundcoreBusinessDispatch.INSTANCE.onGetDeviceInfo(mMacAddress, mUuid, deviceInfo)
    }

    /**
     * Called when device info request fails.
     */
    override fun onGetDeviceInfoError(errorCode: Int) {
        cancelGetDeviceInfoTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onGetDeviceInfoError(mMacAddress, mUuid, errorCode)
    }

    /**
     * Called when the device reports a recording state change.
     */
    override fun onAudioStatusChanged(
        status: Int,
        duration: Int,
        fileID: Int
    ) {
        // Reacts to a recording state report from the device. Status 1 aborts pending or running
        // BT work, and a pending realtime start is either cancelled or advanced. The raw status is
        // always forwarded at the end.
        CommonLogUtil.i(TAG, "send audio status changed event, status:$status, duration:$duration")
        val prevStatus = mCurrentRecordingStatus
        mCurrentRecordingStatus = normalizeRecordingStatus(status)
        // Recording started while a transfer waits for the SPP link. The wait is cancelled so the
        // queued transfer never starts, and the head of the queue (or -1) is reported as
        // DEVICE_RECORDING.
        if (status == 1 && sppConnectCompletable?.isActive == true) {
            CommonLogUtil.w(TAG, "❌ Device started recording while waiting for SPP connection, cancelling SPP connect")
            sppConnectCompletable?.cancel()
            sppConnectCompletable = null
            // resetTransferState, called after this, clears mFileList, so the file ID is read
            // first.
            val fileId = if (mFileList.isNotEmpty()) mFileList[0] else -1
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                mMacAddress,
                mUuid,
                fileId,
                FileTransferError.DEVICE_RECORDING
            )
            cancelSyncOfflineFileTimeout()
            resetTransferState()
            stopBTTransport()
            CommonLogUtil.i(TAG, "🧹 SPP connect cancelled and transfer state cleared due to device recording")
        }

        // A normal transfer that is running is aborted once recording starts. A realtime stream is
        // left alone here, because it is meant to run during recording.
        if (status == 1 && mAudioMessageDispatch.isTransferring && !mIsRealtimeTransferring.value) {
            CommonLogUtil.w(
                TAG,
                "❌ Device started recording during file transfer, aborting immediately"
            )
            // Notify current file transfer was interrupted
            mCurrentSyncAudioFile?.let { fileId ->
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                    mMacAddress,
                    mUuid,
                    fileId,
                    FileTransferError.DEVICE_RECORDING
                )
            } ?: run {
                // Without a current file, the head of the queue is reported, or -1 when the queue
                // is empty.
                val fallbackFileId = mFileList.getOrNull(0) ?: -1
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                    mMacAddress,
                    mUuid,
                    fallbackFileId,
                    FileTransferError.DEVICE_RECORDING
                )
            }
            // Reset transfer state
            cancelSyncOfflineFileTimeout()
            resetTransferState()
            stopBTTransport()
            CommonLogUtil.i(TAG, "🧹 Transfer state cleared, stopping BT transport")
        }
        
        // ✅ 如果设备在补包时开始录制,立即停止补包并清理实时传输状态
        if (status == 1 && mIsRealtimeTransferring.value && isSupplementTransferRunning) {
            CommonLogUtil.w(
                TAG,
                "🛑 Device is RECORDING (previousStatus=$prevStatus) during supplement process, stopping all supplement operations"
            )
            // Recording started while a realtime supplement run was active. Supplementing is
            // stopped and the realtime counters are cleared, but mIsRealtimeTransferring itself
            // stays set.
            mAudioMessageDispatch.fileTransportImp.stopSupplement()
            isSupplementTransferRunning = false
            
            // ✅ 同时清理实时传输状态
            CommonLogUtil.i(TAG, "🔄 Clearing realtime transfer state along with supplement reset")
            mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
            mRealtimeFileIdList.clear()
            mRealtimeAppendPreAudioMap.clear()
            mRealtimeCumulativeTransferSize = 0
            mRealtimeTotalFileSize = 0
            mCurrentSyncFileTransferSize = 0
            
            // ✅ 通知业务层: 补包因录制而停止
            mCurrentSyncAudioFile?.let { fileId ->
                CommonLogUtil.i(TAG, "📦 Notifying supplement stopped for file=$fileId")
                // Progress 0 of 0 is sent for the current file so the upper layer can see
                // supplementing stopped.
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileSupplementProgress(
                    mMacAddress,
                    mUuid,
                    fileId,  
                    0,  
                    0   
                )
            }
        }
        
        // Status 0 (stopped) or 2 (paused) drops a pending realtime start. A later status 1 would
        // then need a new acquireRealtimeAudioData call.
        if (status == 0 || status == 2) {
            if (pendingRealtimeStart) {
                CommonLogUtil.w(TAG, "Realtime transfer pending cancelled because device stopped/pause recording")
                pendingRealtimeStart = false
                pendingRealtimeSavePath = null
                realtimeInfoRequestInFlight = false
            }
        } else if (status == 1) {
            // Recording resumed while a realtime start still has no file and no list request is in
            // flight, so page 0 is requested to find the current file.
            if (pendingRealtimeStart && mCurrentSyncAudioFile == null && !realtimeInfoRequestInFlight) {
                CommonLogUtil.i(TAG, "Realtime transfer pending: requesting current recording info after status change")
                realtimeInfoRequestInFlight = true
                mPageIndex = 0
                mAudioManager.getAllAudioRecordFilesWithEndTime(mPageIndex)
            }
        }
        // Forwarded with the raw status, not the normalised one.
        SoundcoreBusinessDispatch.INSTANCE.onAudioRecordStatusChanged(
            mMacAddress,
            mUuid,
            status,
            duration,
            fileID
        )
    }

    /**
     * Normalize device info recording state into supported values.
     */
    private fun normalizeRecordingStatus(status: Int?): Int {
        // Values 0, 1 and 2 pass through, while null or any other value becomes 0. For example,
        // null gives 0 and 5 gives 0, with a warning logged.
        return when (status) {
            0, 1, 2 -> status!!
            else -> {
                CommonLogUtil.w(
                    TAG,
                    "Unknown recording status from device info: $status, defaulting to STOP_RECORD"
                )
                0
            }
        }
    }

    /**
     * The queue of file IDs waiting for BT or BLE transfer. startTransfer removes the head, and
     * onTransferFileError can put a file back at the front.
     */
    val mFileList: ArrayList<Int> = ArrayList()
    /**
     * The file being transferred or streamed. getFilePath, progress filtering and error reports
     * all use it.
     */
    var mCurrentSyncAudioFile: Int? = null
    var mCurrentSyncFileSize: Int? = null
    /**
     * Bytes received for the current file. In realtime mode it is subtracted from the cumulative
     * total before each new progress value is added.
     */
    var mCurrentSyncFileTransferSize = 0
    /**
     * True from the start of a BT transfer session until its queue drains or it is reset.
     * startTransferAudioFile rejects new requests while it is set.
     */
    var isDataTransferring = atomic(false)
    var mIsRealtimeTransferring = atomic(false)
    /**
     * The realtime file IDs in order. onStartTransportingRecord drops the head and appends the new
     * file, and completion checks whether any file other than the finished one remains.
     */
    private val mRealtimeFileIdList: ArrayList<Int> = ArrayList()
    /**
     * Per-file flag passed to prepareSaveFile, filled from 1A06 notifications or defaulting to
     * false.
     */
    private val mRealtimeAppendPreAudioMap: MutableMap<Int, Boolean> = mutableMapOf()
    /**
     * The sum of the file-head sizes of all realtime files so far. It is sent as the total in
     * realtime progress reports.
     */
    private var mRealtimeTotalFileSize = 0
    private var mRealtimeCumulativeTransferSize = 0

    /**
     * Cached recording status, always 0, 1 or 2 after normalisation.
     */
    internal var mCurrentRecordingStatus = 0

    private var isSupplementTransferRunning = false

    /**
     * The wait for the user to confirm binding on the device, in seconds, so 60000 ms.
     */
    private val mBindingTimeoutSeconds = 60L
    private var mBindingTimeoutJob: Job? = null

    /**
     * File IDs still to delete. They are deleted strictly one at a time, each waiting for a result
     * or its own timeout.
     */
    private val pendingDeleteQueue: SimpleQueue<Int> = SimpleQueue()
    private var currentDeletingFileId: Int? = null

    private val timeoutManager: TimeoutManager = TimeoutManager()

    /**
     * Per-command timeout in seconds. init overwrites it from the SDK config when one is present.
     */
    private var mSendCommandTimeoutSeconds: Long = 3L

    /**
     * Time of the last accepted getAllAudioRecordFiles request in milliseconds, used for the
     * 10-second staleness check.
     */
    var mLastRequestTime: Long = 0
    /**
     * The page of the file list being fetched. A value above 0 means a paging run is in progress.
     */
    var mPageIndex = 0
    /**
     * Collects list entries across pages. It is cleared when page 0 arrives and by resetDevice.
     */
    val fileInfoList: ArrayList<FileInfoModel> = ArrayList()

    /**
     * Started only after a bind command is acknowledged outside OTA mode. onDeviceBindConfirm, a
     * binding error or an SPP disconnect cancel it, and when it fires it reports binding error 3.
     */
    private fun startBindingConfirmTimeout() {
        cancelBindingConfirmTimeout()

        CommonLogUtil.i(TAG, "Started binding confirmation timeout, expires after $mBindingTimeoutSeconds seconds")

        // The job runs on the connection thread and clears its own reference after firing, so a
        // later cancel finds nothing to cancel.
        mBindingTimeoutJob = bluetoothThreadManager.launchOnConnectionThread {
            delay(mBindingTimeoutSeconds * 1000)
            CommonLogUtil.w(TAG,
                "⏰ Binding confirmation timeout: user did not confirm within $mBindingTimeoutSeconds seconds")
            SoundcoreBusinessDispatch.INSTANCE.onBindingDeviceError(
                mMacAddress,
                mUuid,
                3
            )
            mBindingTimeoutJob = null
        }
    }

    /**
     * The reference is dropped whether or not the job was still active.
     */
    private fun cancelBindingConfirmTimeout() {
        mBindingTimeoutJob?.let {
            if (it.isActive) {
                CommonLogUtil.i(TAG, "Canceled binding confirmation timeout")
                it.cancel()
            }
            mBindingTimeoutJob = null
        }
    }

    override fun onDeviceBindConfirm() {
        CommonLogUtil.i(TAG, "onDeviceBindConfirm, ${mMacAddress.toLogSafeMac()}")
        cancelBindingConfirmTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onDeviceBindConfirm(mMacAddress, mUuid)
    }

    /**
     * A bind acknowledgement reports success and waits for the user to confirm. An unbind
     * acknowledgement disconnects first and then reports.
     */
    override fun onSendDeviceBindingCMDSuccess() {
        if (isSendBindingCommand) {
            CommonLogUtil.i(TAG, "onSendDeviceBindingCMDSuccess, ${mMacAddress.toLogSafeMac()}")
            SoundcoreBusinessDispatch.INSTANCE.onSendBindingDeviceCMDSuccess(mMacAddress, mUuid)
            // In OTA mode no confirmation wait is started after binding.
            if (isOtaMode.value) {
                CommonLogUtil.i(TAG, "OTA mode active, skip binding confirm timeout")
                return
            }
            startBindingConfirmTimeout()
        } else {
            CommonLogUtil.i(TAG, "onSendUnbindingDeviceCMDSuccess, ${mMacAddress.toLogSafeMac()}")
            this@D3200Device.disconnect()
            SoundcoreBusinessDispatch.INSTANCE.onSendUnbindingDeviceCMDSuccess(mMacAddress, mUuid)
        }
    }

    override fun onDeviceBindingError(errorCode: Int) {
        CommonLogUtil.w(TAG, "onDeviceBindingError:$errorCode, ${mMacAddress.toLogSafeMac()}")
        cancelBindingConfirmTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onBindingDeviceError(mMacAddress, mUuid, errorCode)
    }

    /**
     * Registers the six receivers in a fixed order. initializeWifiService later moves the audio
     * dispatch behind the WiFi dispatch.
     */
    override fun registerBusinessProcess() {
        mDeviceBusinessProcessList.add(mAudioMessageDispatch)
        mDeviceBusinessProcessList.add(mDeviceInfoImp)
        mDeviceBusinessProcessList.add(mEncryptMessageDispatch)
        mDeviceBusinessProcessList.add(mBindingMessageDispatch)
        mDeviceBusinessProcessList.add(mMoreSettingMessageDispatch)
        mDeviceBusinessProcessList.add(mDeviceLogDispatch)
    }

    /**
     * Called when the device returns a page of the offline file list.
     */
    override fun onReceiveOfflineFile(offlineFileData: OfflineFileData) {
        // Handles one page of the file list. Full pages of 10 trigger the next page, and a short
        // page ends the run and reports the merged list. While a realtime start is pending, only
        // the first page is used and it may pick the current recording file.
        CommonLogUtil.i(TAG, "send offline file :$offlineFileData")
        offlineFileData.fileInfoList.joinToString(prefix = "[", postfix = "]") { info ->
            "fileId=${info.time}, endTime=${info.endTime}, size=${info.size}, duration=${info.duration}"
        }.let { fileInfoSummary ->
            CommonLogUtil.i(
                TAG,
                "OfflineFile raw payload: fileCount=${offlineFileData.fileCount}, " +
                        "currTransportFileTimestamp=${offlineFileData.currTransportFileTimestamp}, " +
                        "currTransportFileDuration=${offlineFileData.currTransportFileDuration}, " +
                        "fileInfos=$fileInfoSummary"
            )
        }
        val fileInfoList = offlineFileData.fileInfoList
        // mPageIndex is read before the handler changes it, so page 0 clears the list gathered by
        // any earlier run.
        val currIndex = mPageIndex

        if (currIndex == 0) {
            this.fileInfoList.clear()
        }

        // A page of exactly 10 entries is treated as not the last. For example, 23 files arrive as
        // pages of 10, 10 and 3. The third page ends the run with 23 entries and resets mPageIndex
        // to 0. With exactly 20 files, an empty third page ends it.
        if (fileInfoList.size == 10) {
            this.fileInfoList.addAll(fileInfoList)
            // Without a pending realtime start, the next page is requested after 50 ms on the send
            // thread, with the timeout re-armed, and this page is not reported.
            if (!pendingRealtimeStart) {
                cancelGetOfflineFileTimeout()
                startGetOfflineFileTimeout()
                // mPageIndex is increased inside the coroutine just before the request, so the
                // next reply is handled as a later page.
                bluetoothThreadManager.launchOnSendThread {
                    delay(50)
                    mAudioManager.getAllAudioRecordFilesWithEndTime(++mPageIndex)
                }
                return
            } else {
                CommonLogUtil.i(
                    TAG,
                    "require real time audio model, only query offline audio page 1"
                )
            }
        } else {
            // A short page ends the run. The page index resets, so getAllAudioRecordFiles accepts
            // new requests again.
            mPageIndex = 0
            this.fileInfoList.addAll(fileInfoList)
            CommonLogUtil.i(TAG,
                "OfflineFile no more data, current offline file count : ${this.fileInfoList.size}.")
            // The reported object then carries every entry from all pages, not just this last
            // page.
            offlineFileData.fileInfoList =  this.fileInfoList.toList()
        }
        cancelGetOfflineFileTimeout()
        CommonLogUtil.i(
            TAG,
            "notify app receive offline file, isAllAudioFiles:${!pendingRealtimeStart}"
        )
        // The last argument says whether this is the whole list. It is false when a realtime start
        // is pending, because then only page 1 was read.
        SoundcoreBusinessDispatch.INSTANCE.onReceiveOfflineFile(
            mMacAddress,
            mUuid,
            offlineFileData,
            !pendingRealtimeStart
        )

        // The list request is answered, so a new one may be sent for a later realtime attempt.
        realtimeInfoRequestInFlight = false
        if (pendingRealtimeStart) {
            // The device's current-transport timestamp names the recording file. A value of 0
            // means it gave none, and the newest list entry is used instead.
            val latestTimestamp = offlineFileData.currTransportFileTimestamp.toInt()
            if (latestTimestamp != 0) {
                CommonLogUtil.i(
                    TAG,
                    "Realtime transfer pending: detected current recording file $latestTimestamp from offline list"
                )
                mCurrentSyncAudioFile = latestTimestamp
                if (!mRealtimeAppendPreAudioMap.containsKey(latestTimestamp)) {
                    mRealtimeAppendPreAudioMap[latestTimestamp] = false
                }
                tryStartPendingRealtimeTransfer("offline file list")
            } else if (offlineFileData.fileInfoList.isNotEmpty()) {
                // Falls back to the last entry of the reported list, taken as the newest file.
                val fallbackFileId = offlineFileData.fileInfoList.last().time
                CommonLogUtil.i(
                    TAG,
                    "Realtime transfer pending: using latest file $fallbackFileId from offline list"
                )
                mCurrentSyncAudioFile = fallbackFileId
                if (!mRealtimeAppendPreAudioMap.containsKey(fallbackFileId)) {
                    mRealtimeAppendPreAudioMap[fallbackFileId] = false
                }
                tryStartPendingRealtimeTransfer("offline file list fallback")
            } else {
                CommonLogUtil.w(
                    TAG,
                    "Realtime transfer pending but offline list did not provide current recording timestamp"
                )
            }
        }
    }

    /**
     * Starts realtime only when a start is pending and both a save path and a current file are
     * known. Otherwise it returns silently, and the pending flag stays set for a later trigger.
     */
    private fun tryStartPendingRealtimeTransfer(trigger: String) {
        if (!pendingRealtimeStart) {
            CommonLogUtil.i(TAG, "tryStartPendingRealtimeReturn: No pending realtime transfer, reason: $trigger")
            return
        }

        val savePath = pendingRealtimeSavePath ?: return
        val fileId = mCurrentSyncAudioFile ?: return

        CommonLogUtil.i(
            TAG,
            "🎯 Pending realtime transfer triggered by $trigger, file=$fileId"
        )

        // The pending flags are cleared before starting. startRealtimeTransferInternal then clears
        // the saved path.
        pendingRealtimeStart = false
        realtimeInfoRequestInFlight = false
        startRealtimeTransferInternal(savePath)
    }

    /**
     * Forwards transfer progress. Any progress above zero for the current file cancels the offline
     * timeout. In realtime mode the reported totals are cumulative over all streamed files.
     */
    override fun onProgressChanged(fileName: Int, total: Int, current: Int, sequenceNumber: Int, isMark: Boolean) {
        if (current > 0 && fileName == mCurrentSyncAudioFile) {
            cancelSyncOfflineFileTimeout()
        }
        if (mIsRealtimeTransferring.value) {
            // The cumulative count replaces the previous value for this file with the new one. For
            // example, file A at 200 and then 500 gives 200 and then 500. File B then starts at 0,
            // so its 100 makes 600.
            mRealtimeCumulativeTransferSize = mRealtimeCumulativeTransferSize - mCurrentSyncFileTransferSize + current
            mCurrentSyncFileTransferSize = current

            SoundcoreBusinessDispatch.INSTANCE.onTransferFileProgress(
                mMacAddress, mUuid, fileName, mRealtimeTotalFileSize, mRealtimeCumulativeTransferSize, sequenceNumber, isMark
            )
        } else {
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileProgress(
                mMacAddress, mUuid, fileName, total, current, sequenceNumber, isMark
            )
        }
    }

    /**
     * Handles the end of one file: status 2, the matching timeout cancelled, decoding queued for
     * normal files, and then either the session ends, the realtime run ends, or the next file
     * starts.
     */
    override fun onAudioFileTransferComplete(
        savaFilePath: String,
        time: Int
    ) {
        // Status 2 is sent first, for both normal and realtime files.
        SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(mMacAddress, mUuid, time, 2, ArrayList())

        // The realtime flag is read once at the start, because the branches below may clear it.
        val wasRealtimeTransferring = mIsRealtimeTransferring.value
        if (wasRealtimeTransferring) {
            cancelGetRealtimeFileTimeout()
        } else {
            cancelSyncOfflineFileTimeout()
        }
        isSupplementTransferRunning = false

        CommonLogUtil.i(TAG, "✅ File transfer completed: $time, remaining files: $mFileList, isRealtime: $wasRealtimeTransferring")

        // Drop the append-pre-audio flag of the finished file
        mRealtimeAppendPreAudioMap.remove(time)

        // Only normal transfers are decoded here. A realtime file completion does not start
        // decoding in this method.
        if (!wasRealtimeTransferring) {
            // Notify file transfer completion to native, then run decoding callback
            notifyFileTransferComplete(savaFilePath) { success ->
                CommonLogUtil.i(TAG, "📞 File transfer complete callback invoked - success: $success, filePath: $savaFilePath, fileId: $time")
                nativeDecodeFile(savaFilePath, time, this@D3200Device)
            }
        }

        // With an empty queue the session ends. Realtime state is cleared when needed, state goes
        // to IDLE, BT transport is stopped and the SPP link is closed.
        if (mFileList.isEmpty()) {
            CommonLogUtil.i(TAG, "📦 All files transferred, closing SPP link")
            mAudioMessageDispatch.isTransferring = false

            // A realtime run that ends here also sends status 3 for the finished file after its
            // counters are cleared.
            if (wasRealtimeTransferring) {
                CommonLogUtil.i(TAG, "🧹 Realtime transfer finished, clearing realtime state")
                mIsRealtimeTransferring.value = false
                mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
                if (deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when files by REALTIME transfer completed.")
                    changeDeviceTransferState(DeviceTransferState.IDLE)
                }
                mRealtimeFileIdList.clear()
                mRealtimeAppendPreAudioMap.clear()
                mRealtimeCumulativeTransferSize = 0
                mRealtimeTotalFileSize = 0
                mCurrentSyncFileTransferSize = 0
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(mMacAddress, mUuid, time, 3, ArrayList())
            }


            isDataTransferring.value = false
            CommonLogUtil.i(TAG, "✅ Set isDataTransferring=false, all files transfer completed")
            
            if (deviceTransferState == DeviceTransferState.BT_TRANSFERRING) {
                CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when all files by BT transfer completed.")
                changeDeviceTransferState(DeviceTransferState.IDLE)
            }
            // Stopping BT transport and closing the link run after the state change. Because the
            // method returns right after, no next file is started.
            stopBTTransport()
            closeSPPLink()
            return
        }


        // In realtime mode, if no file other than the finished one remains in the realtime list,
        // the run ends with status 3 instead of starting a queued file.
        if (wasRealtimeTransferring && !mRealtimeFileIdList.isEmpty()) {
            CommonLogUtil.i(TAG, "🔍 [Realtime Transfer] wasRealtimeTransferring=$wasRealtimeTransferring, currentTime=$time, mRealtimeFileIdList size=${mRealtimeFileIdList.size}, mRealtimeFileIdList=$mRealtimeFileIdList...")
            val newFileIdList = mRealtimeFileIdList.filter { it != time }
            if (newFileIdList.isEmpty()) {
                CommonLogUtil.i(TAG, "🧹 All realtime files transferred, clearing realtime state")
                if (deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when All realtime files transferred.")
                    changeDeviceTransferState(DeviceTransferState.IDLE)
                }
                // resetTransferState also clears the file queue, so any files queued during
                // realtime are dropped.
                resetTransferState()
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(mMacAddress, mUuid, time, 3, ArrayList())
                return
            }
        }

        CommonLogUtil.i(TAG, "➡️ Continuing to next file, ${mFileList.size} files remaining")
        // The next file starts after the configured interval, or after 200 ms when the SDK config
        // gives none.
        startTransfer(getFileTransferInterval())
    }

    /**
     * Reports a transfer error for the current file, or for the head of the queue when none is
     * set, and then always moves on to the next queued file.
     */
    override fun onTransferFileError(errorCode: FileTransferError) {
        val fileId = mCurrentSyncAudioFile
        val wasRealtime = mIsRealtimeTransferring.value
        
        isSupplementTransferRunning = false
        
        // Only the timeout that matches the mode is cancelled, the realtime or the offline one.
        if (wasRealtime) {
            cancelGetRealtimeFileTimeout()
        } else {
            cancelSyncOfflineFileTimeout()
        }
        
        fileId?.let {
            // A local file error closes and deletes the partial file and puts the same ID back at
            // the front of the queue. The startTransfer call at the end then retries it first.
            if (errorCode == FileTransferError.LOCAL_FILE_ERROR) {
                val filePath = getFilePath(it)
                closeFileWriterHelper(filePath)
                deleteLocalFile(filePath)
                CommonLogUtil.w(TAG, "🧹 local file length error, append task to job, fileID:$fileId")
                mFileList.add(0, it)
            }
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                mMacAddress,
                mUuid,
                it,
                errorCode
            )
            mRealtimeAppendPreAudioMap.remove(it)
        } ?: run {
            // With no current file, the head of the queue is reported. It is not removed, so
            // startTransfer will still try it.
            if (mFileList.isNotEmpty()) {
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                    mMacAddress, mUuid, mFileList[0], errorCode
                )
            } else {
                CommonLogUtil.e(
                    TAG,
                    "mCurrentSyncAudioFile is null and mFileList is empty in onTransferFileError"
                )
                // No files left; keep state as is
            }
        }
        
        // A realtime error with nothing queued ends the realtime run and returns the state to
        // IDLE.
        if (wasRealtime && mFileList.isEmpty()) {
            CommonLogUtil.w(TAG, "🧹 Realtime transfer error with no remaining files, clearing realtime state")
            mIsRealtimeTransferring.value = false
            mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
            if (deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
                CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when Realtime transfer error.")
                changeDeviceTransferState(DeviceTransferState.IDLE)
            }
            mRealtimeFileIdList.clear()
            mRealtimeAppendPreAudioMap.clear()
            mRealtimeCumulativeTransferSize = 0
            mRealtimeTotalFileSize = 0
            mCurrentSyncFileTransferSize = 0
        }
        
        // Runs after every error, even one that re-queued the file. An empty queue makes
        // startTransfer only log.
        startTransfer(getFileTransferInterval())
    }

    /**
     * Handles a file header. Status 1 is sent for every header, then only codes 0 and 3 go on to
     * record the size, set up decryption and prepare the save file. Other codes stop there.
     */
    override fun onGetAudioFileHead(audioFileSecretKey: AudioFileSecretKey) {
        audioFileSecretKey?.let { secretKey ->
            val fileID = secretKey.fileInfoModel.time
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(mMacAddress, mUuid, fileID, 1, ArrayList())
            val fileInfo = secretKey.fileInfoModel
            CommonLogUtil.i(TAG, "onGetAudioFileHead : $fileInfo")
            val deviceID = secretKey.fileInfoModel.time.toString()

            val code = fileInfo.code

            // Only header codes 0 and 3 are accepted. Any other code is silently ignored after the
            // status 1 event.
            if (code == 0 || code == 3) {
                mCurrentSyncFileSize = secretKey.fileInfoModel.size
                
                // ✅ 实时传输时累加文件大小，实现累积传输进度
                if (mIsRealtimeTransferring.value) {
                    // In realtime mode each header size is added to the running total. For
                    // example, headers of 4000 and 2500 give a total of 6500 for progress.
                    mRealtimeTotalFileSize += mCurrentSyncFileSize!!
                    CommonLogUtil.i(TAG, "📊 Realtime transfer - added file size: $mCurrentSyncFileSize, cumulative total: $mRealtimeTotalFileSize, fileID: $fileID")
                } else {
                    CommonLogUtil.i(TAG, "📊 Regular transfer - file size: $mCurrentSyncFileSize, fileID: $fileID")
                }

                // Decryption is set up with the wrapped file key and both nonces, using the file
                // ID in text form as the device ID. The result decides whether the file is saved
                // or the connection is dropped.
                if (initDevDecrypt(
                        mMacAddress,
                        deviceID,
                        secretKey.encryptedFileKey,
                        secretKey.sessionNonce,
                        secretKey.nonce
                    )) {
                    val path = getFilePath(fileID)
                    CommonLogUtil.i(TAG,"Decrypt FileKey success " + "filepath:${path}")
                    // Prepare save file
                    if (!mSaveFolder.isNullOrBlank()) {
                        // The save file is prepared only with a save folder set. The append flag
                        // comes from the map, or false by default.
                        mAudioMessageDispatch.prepareSaveFile(
                            path,
                            mIsRealtimeTransferring.value,
                            mRealtimeAppendPreAudioMap[fileID] ?: false
                        )
                    } else {
                        CommonLogUtil.e(TAG, "Cannot prepare save file: currentFile=$fileID, saveFolder=$mSaveFolder")
                    }
                } else {
                    // A failed key setup clears all transfer state and disconnects before
                    // reporting FILE_DECODE_ERROR, so no more files from this queue are tried.
                    CommonLogUtil.e(TAG, "❌ Decrypt FileKey Fail, resetting and disconnecting")
                    resetTransferState()
                    disconnect()
                    SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(mMacAddress, mUuid, fileID, FileTransferError.FILE_DECODE_ERROR)
                }
            }
        }
    }

    /**
     * Decode failures reuse the transfer error path with FILE_DECODE_ERROR, so the upper layer
     * sees them as a failed file.
     */
    override fun onDecodeFileError(filePath: String, fileID: Int, errorCode: Int) {
        CommonLogUtil.e(TAG, "❌ Decode file error: fileID=$fileID, errorCode=$errorCode")
        SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(mMacAddress, mUuid, fileID, FileTransferError.FILE_DECODE_ERROR)
    }

    override fun onDecodeFileMarkers(fileID: Int, markerTimes: IntArray) {
        SoundcoreBusinessDispatch.INSTANCE.onDecodeFileMarkers(mMacAddress, mUuid, fileID, markerTimes)
    }

    /**
     * Decode success is the last step for a file: status 4 is sent, followed by the decoded path.
     */
    override fun onDecodeFileSuccess(filePath: String, fileID: Int) {
        CommonLogUtil.i(TAG, "✅ Decode file success: fileID=$fileID, filePath=$filePath")
        SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(mMacAddress, mUuid, fileID, 4, ArrayList())
        SoundcoreBusinessDispatch.INSTANCE.onDecodeFileCompleted(mMacAddress, mUuid, fileID, filePath)
    }

    /**
     * Folder prefix for saved files. The realtime start, startTransferWithCondition and the WiFi
     * paths set it, and resetTransferState keeps it.
     */
    var mSaveFolder: String? = null
    
    /**
     * Return the file path for the provided file ID.
     */
    fun getFilePath(fileId: Int?): String {
        // The folder and ID are joined with no separator, so the folder must end with one. For
        // example, "/rec/" and 42 give "/rec/42.opus". A null ID or blank folder gives an empty
        // string.
        return if (fileId != null && !mSaveFolder.isNullOrBlank()) {
            "$mSaveFolder$fileId.opus"
        } else {
            ""
        }
    }

    /**
     * The device reports that a new recording file has begun streaming. It becomes the current
     * file and, during realtime, replaces the previous one in the stream. Afterward a pending
     * realtime start is tried.
     */
    override fun onStartTransportingRecord(time: Int, isAppendPreAudio: Boolean) {
        CommonLogUtil.i(TAG, "📱 Received 1A06: New file started during realtime transfer, fileID: $time, isRealtimeTransferring: $mIsRealtimeTransferring")
        mCurrentSyncAudioFile = time
        // The append-pre-audio flag is stored for the file whether or not realtime is active, so a
        // later start can use it.
        mRealtimeAppendPreAudioMap[time] = isAppendPreAudio
        
        if (mIsRealtimeTransferring.value) {
            if (mRealtimeFileIdList.isNotEmpty()) {
                // The head of the realtime list is taken as the finished previous file. A list of
                // [A] becomes [B] when B is announced.
                val completedFileId = mRealtimeFileIdList.removeAt(0)
                CommonLogUtil.i(TAG, "📝 Removed completed file from realtime transfer list: $completedFileId")
            }

            if (!mRealtimeFileIdList.contains(time)) {
                mRealtimeFileIdList.add(time)
                CommonLogUtil.i(TAG, "📝 Added new file to realtime transfer list: $time, total files: ${mRealtimeFileIdList.size}")
                CommonLogUtil.i(TAG, "📋 Complete file list: $mRealtimeFileIdList")
            }
            
            // Only a null folder is checked here, not a blank one. getFilePath then returns an
            // empty path, which is still passed on.
            if (mSaveFolder != null) {
                CommonLogUtil.i(TAG, "🔄 Auto-requesting new file head for realtime transfer, fileID: $time")
                mAudioMessageDispatch.prepareSaveFile(
                    getFilePath(time),
                    true,
                    isAppendPreAudio
                )
                // The per-file counter restarts for the new file, so the cumulative sum in
                // onProgressChanged continues from the previous total.
                mCurrentSyncFileTransferSize = 0
                startGetRealtimeFileTimeout()
                mAudioManager.startTransportAudioFile(time, getFilePath(time), 1)
            } else {
                CommonLogUtil.e(TAG, "❌ Cannot auto-request new file head: mSaveFolder is null")
            }
        } else {
            CommonLogUtil.i(TAG, "Not in realtime transfer mode, skipping auto-request")
        }

        // Runs in every case. It starts realtime only when a start is pending and a save path is
        // remembered, which a waiting acquireRealtimeAudioData request provides.
        tryStartPendingRealtimeTransfer("transporting record notification")
    }

    /**
     * Realtime audio fragments are forwarded as-is. Each one cancels the realtime timeout, which
     * shows the stream is alive.
     */
    override fun onRealtimeAudioFragment(
        fileID: Int,
        audioData: ByteArray,
        isAppendPreAudio: Boolean,
        sequenceNumber: Int,
        isMark: Boolean
    ) {
        cancelGetRealtimeFileTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onReceiveAudioFragment(
            mMacAddress, mUuid, fileID, audioData, isAppendPreAudio, sequenceNumber, isMark
        )
    }

    override fun onBatteryInfoChanged(deviceBattery: Int, chargingBoxBattery: Int) {
        SoundcoreBusinessDispatch.INSTANCE.onBatteryInfoChanged(mMacAddress, mUuid, deviceBattery, chargingBoxBattery)
    }

    override fun onDeviceChargingStatusChanged(deviceChargingStatus: Int, chargingBoxChargingStatus: Int) {
        SoundcoreBusinessDispatch.INSTANCE.onDeviceChargingStatusChanged(mMacAddress, mUuid, deviceChargingStatus, chargingBoxChargingStatus)
    }

    override fun setFindMyEnable(enable: Boolean) {
        mMoreSettingEventSendManager.setFindMyEnable(enable)
    }

    /**
     * The returned list arrives in onDeviceLogRequestListResult, and its entries give names to
     * dumped log files.
     */
    override fun requestDeviceLogList() {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot request device log list")
            return
        }
        mDeviceLogEventSendManager.requestDeviceLogList()
    }

    /**
     * The last log list from the device. onDeviceLogDumping looks up entries by timestamp to name
     * files.
     */
    private var deviceLogFileList: List<DeviceLogFileInfo>? = null

    override fun onFindMyEnableResult(success: Boolean) {
        CommonLogUtil.i(TAG, "onFindMyEnableResult: $success")
        SoundcoreBusinessDispatch.INSTANCE.onFindMyEnableResult(mMacAddress, mUuid, success)
    }

    /**
     * The list is forwarded first and stored afterward.
     */
    override fun onDeviceLogRequestListResult(
        success: Boolean,
        fileCount: Int,
        fileList: List<DeviceLogFileInfo>,
        logCollectionStatus: Boolean
    ) {
        CommonLogUtil.i(TAG, "onDeviceLogRequestListResult: $success, fileCount=$fileCount, logCollectionStatus=$logCollectionStatus, fileList=$fileList")
        SoundcoreBusinessDispatch.INSTANCE.onDeviceLogRequestListResult(mMacAddress, mUuid, success, fileCount, fileList, logCollectionStatus)
        deviceLogFileList = fileList
    }

    /**
     * Enables or disables on-device log collection with the given encryption, level and module
     * values, which are passed through unchanged. The result comes back in
     * onDeviceLogEnableCollectionResult.
     */
    override fun setDeviceLogEnableCollection(
        enable: Boolean,
        isEncrypt: Boolean,
        logLevel: Int,
        logModule: Int
    ) {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot set device log enable collection")
            return
        }
        mDeviceLogEventSendManager.setDeviceLogEnableCollection(enable, isEncrypt, logLevel, logModule)
    }

    override fun onDeviceLogEnableCollectionResult(success: Boolean) {
        CommonLogUtil.i(TAG, "onDeviceLogEnableCollectionResult: $success")
        SoundcoreBusinessDispatch.INSTANCE.onDeviceLogEnableCollectionResult(mMacAddress, mUuid, success)
    }

    override fun setDeviceLogTransfer(enable: Boolean, fileIds: IntArray) {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot set device log transfer")
            return
        }
        mDeviceLogEventSendManager.setDeviceLogTransfer(enable, fileIds)
    }

    /**
     * Success with code 1 means a log transfer begins, so a file manager is created when missing.
     * Any other result closes and drops it.
     */
    override fun onDeviceLogTransferResult(
        success: Boolean,
        code: Int
    ) {
        CommonLogUtil.i(TAG, "onDeviceLogTransferResult: $success, code: $code")

        SoundcoreBusinessDispatch.INSTANCE.onDeviceLogTransferResult(mMacAddress, mUuid, success, code)
        
        if (success && code == 1) {
            // 开始日志传输，创建日志文件管理器
            if (logFileManager == null) {
                // Without a non-blank firmware log path in the SDK config, no manager is created,
                // and the dump callbacks write nothing because every file call uses a safe call.
                val firmwareLogFilePath = SDKManagerImp.INSTANCE.config?.firmwareLogFilePath
                if (!firmwareLogFilePath.isNullOrBlank()) {
                    CommonLogUtil.i(TAG, "Creating LogFileManager with path: $firmwareLogFilePath")
                    logFileManager = LogFileManager(mMacAddress, firmwareLogFilePath)
                } else {
                    CommonLogUtil.i(TAG, "Creating LogFileManager firmwareLogFilePath is null or blank")
                }
            }
        } else {
            // 传输结束或失败，清理日志文件管理器
            logFileManager?.closeAll()
            // Also reached on success with a code other than 1, so any result other than success
            // with code 1 ends log writing.
            logFileManager = null
        }
    }

    /**
     * Each dump fragment is forwarded, then written to disk. Status 0 opens a new file, every
     * successful fragment (the first included) is written, and status 2 closes the file.
     */
    override fun onDeviceLogDumping(
        success: Boolean,
        packetSequence: Int,
        fileTimestamp: Int,
        transferStatus: Int,
        progress: Int,
        fragmentData: ByteArray
    ) {
        CommonLogUtil.i(TAG, "onDeviceLogDumping: success=$success, packetSeq=$packetSequence, timestamp=$fileTimestamp, " +
                "transferStatus=$transferStatus, progress=$progress%, fragmentSize=${fragmentData.size}")

        // 通知业务层
        SoundcoreBusinessDispatch.INSTANCE.onDeviceLogDumping(mMacAddress, mUuid, success, packetSequence, fileTimestamp, transferStatus, progress, fragmentData)

        if (success) {
            if (transferStatus == 0) {
                // The file is named from the matching list entry. Without one, a name is built
                // from the timestamp as "log_<formatted>.txt".
                val fileInfo = deviceLogFileList?.firstOrNull { it.fileTimestamp == fileTimestamp }
                val fileName = fileInfo?.generateFileName()  ?: "log_${DeviceLogFileInfo.formatTimestamp(fileTimestamp)}.txt"
                currentLogFileName = fileName
                logFileManager?.createWriter(fileName)
            }

            // Writes go to the file opened by the last status 0 fragment. Fragments after a failed
            // one keep using the same name.
            logFileManager?.writeToFile(currentLogFileName, fragmentData, fragmentData.size)

            if (transferStatus == 2) {
                logFileManager?.closeWriter(currentLogFileName)
            }
        }
    }

    /**
     * Created when a log transfer starts. It is closed and dropped when the transfer ends or
     * fails, and on SPP disconnect.
     */
    private var logFileManager: LogFileManager? = null

    private var currentLogFileName: String? = null

    /**
     * Deletes one log file on the device. The result is forwarded by onDeviceLogDeleteResult.
     */
    override fun deleteDeviceLogFile(fileID: Int) {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot delete device log file")
            return
        }
        mDeviceLogEventSendManager.deleteDeviceLogFile(fileID)
    }

    override fun onDeviceLogDeleteResult(success: Boolean) {
        CommonLogUtil.i(TAG, "onDeviceLogDeleteResult: $success")
        SoundcoreBusinessDispatch.INSTANCE.onDeviceLogDeleteResult(mMacAddress, mUuid, success)
    }

    /**
     * Called when device reports sync time result.
     */
    override fun onSyncTimeResult(result: Boolean) {
        // A reply cancels the sync-time timeout. Otherwise the timeout reports false after the
        // command timeout.
        cancelSyncTimeTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onSyncTimeResult(mMacAddress, mUuid, result)
    }

    /**
     * Send sync time command.
     *
     * Args:
     *     timeStamp (UInt): current timestamp.
     */
    override fun syncTime(timeStamp: UInt) {
        // The timeout is armed before the command goes out, so even a quick reply finds it pending
        // to cancel.
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot sync time")
            return
        }
        startSyncTimeTimeout()
        mDeviceEventManager.syncTime(timeStamp)
    }

    private fun startSyncTimeTimeout() {
        cancelSyncTimeTimeout()

        // A timeout reports the same result callback with false, so callers see one outcome either
        // way.
        timeoutManager.registerTimeout(TIMEOUT_ID_SYNC_TIME, mSendCommandTimeoutSeconds * 1000, bluetoothThreadManager.sendScope) {
            CommonLogUtil.w(TAG, "⏰ Sync time timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            SoundcoreBusinessDispatch.INSTANCE.onSyncTimeResult(mMacAddress, mUuid, false)
        }
    }

    private fun cancelSyncTimeTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_SYNC_TIME)) {
            CommonLogUtil.i(TAG, "Canceled sync time timeout")
        }
    }

    /**
     * Starts a BT or BLE transfer of a file list. The checks run in order: connection, arguments,
     * recording, a running session, realtime mode. Then the total duration picks the link, and a
     * running transfer either appends to its queue or is restarted.
     */
    override fun startTransferAudioFile(fileList: List<FileInfoModel>, savaDest: String, openBTTime: Int) {
        if (!isConnectedTransfer()) {
            return
        }
        // An empty list or a blank folder is rejected with only a log line, and no error callback
        // is sent.
        if (fileList.isEmpty() || savaDest.isBlank()) {
            CommonLogUtil.e(TAG, "fileList size is empty or $savaDest is not valid path.")
            return
        }

        // Uses the cached recording status. Transfers are refused while recording, with
        // DEVICE_RECORDING reported for the first file.
        if (mCurrentRecordingStatus == 1) {
            CommonLogUtil.w(TAG, "❌ Device is recording, cannot start file transfer")
            val fileId = if (fileList.isNotEmpty()) fileList[0].time else -1
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileError(
                mMacAddress,
                mUuid,
                fileId,
                FileTransferError.DEVICE_RECORDING
            )
            return
        }

        // Only one session at a time: the first requested file is reported as still transmitting,
        // and nothing is queued.
        if (isDataTransferring.value) {
            val fileID = if(fileList.isNotEmpty()) fileList[0].time else -1
            CommonLogUtil.w(TAG, "⚠️ Data is currently transferring, reject new transfer request. fileId=$fileID")
            SoundcoreBusinessDispatch.INSTANCE.onTransferFileTransmitting(mMacAddress, mUuid, fileID)
            return
        }

        // In realtime mode the realtime counters are cleared, but the flag stays set and no
        // transfer starts, so the caller has to request again later.
        if (mIsRealtimeTransferring.value) {
            CommonLogUtil.i(TAG, "🔄 Clearing realtime transfer state, switching to normal file transfer")
            CommonLogUtil.i(TAG, "In realtime transfer mode, do not initiate transfer yet!")
            mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
            mRealtimeFileIdList.clear()
            mRealtimeAppendPreAudioMap.clear()
            mRealtimeCumulativeTransferSize = 0
            mRealtimeTotalFileSize = 0
            mCurrentSyncFileTransferSize = 0
            return
        }

        // Collects the IDs in request order and sums their durations.
        val finalFileList = ArrayList<Int>()
        var totalDuration = 0
        for (item in fileList) {
            finalFileList.add(item.time)
            totalDuration += item.duration
        }
        // SPP is used only when the total duration is strictly above openBTTime. For example, 4000
        // plus 3000 gives 7000, which exceeds 5000, so SPP is used. A total equal to 5000 stays on
        // BLE.
        val needBTTransport = totalDuration > openBTTime
        CommonLogUtil.i(TAG, "📊 File transfer check - count=${finalFileList.size}, totalDuration=${totalDuration}ms, openBTTime=${openBTTime}ms, requireBT=$needBTTransport")
        if (mAudioMessageDispatch.isTransferring) {
            // Transfer flagged as running with an empty queue but a current file set:
            // treat it as stuck and start a new session
            if (mFileList.isEmpty() && mCurrentSyncAudioFile != null) {
                // A running flag with an empty queue but a current file set is treated as stuck. A
                // fresh session is started after the file interval, and the method returns before
                // the session flag and state updates below.
                CommonLogUtil.e(TAG, "❌ Detected stuck transfer state! Force resetting...")
                CommonLogUtil.i(
                    TAG, "🚀 Starting new file transfer session after reset, " +
                            "${finalFileList.size} files to transfer"
                )

                startTransferWithCondition(
                    finalFileList, savaDest, needBTTransport,
                    getFileTransferInterval()
                )
                return
            }

            val currentFile = mCurrentSyncAudioFile
            val queueSize = mFileList.size
            CommonLogUtil.w(
                TAG,
                "⚠️ Transfer already in progress! Current file: $currentFile, queue size: $queueSize"
            )
            CommonLogUtil.w(TAG, "Appending ${finalFileList.size} files to queue")
            // During a healthy running transfer the new IDs are appended to the queue without a
            // duplicate check, and the chosen link type is ignored.
            mFileList.addAll(finalFileList)
            return
        }

        CommonLogUtil.i(TAG, "📱 Total file transfer check - count=${finalFileList.size}, totalDuration=${totalDuration}ms, openBTTime=${openBTTime}ms, requireBT=$needBTTransport")
        // The session flag and BT_TRANSFERRING state are set after the transfer is launched. The
        // launched work runs on the send thread, so it may start before or after them.
        startTransferWithCondition(finalFileList, savaDest, needBTTransport)
        
        isDataTransferring.value = true
        CommonLogUtil.i(TAG, "✅ Set isDataTransferring=true at start of transfer session")
        CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when start BT transfer.")
        changeDeviceTransferState(DeviceTransferState.BT_TRANSFERRING)
    }

    /**
     * Starts a WiFi batch. It validates the request, marks the WiFi transfer, builds the service,
     * and either reuses an existing WiFi link or pairs. The files then go one by one through the
     * service callbacks.
     */
    fun startWiFiPairingAndTransfer(
        fileList: List<FileInfoModel>,
        savePath: String,
        ssid: String? = null,
        password: String? = null,
        wifiConnectionDelayMS: Long
    ) {
        CommonLogUtil.e(TAG, "---------- startWiFiPairingAndTransfer ----------")
        
        // Only one WiFi session at a time. A second call returns with nothing but a log line.
        if (isWiFiTransferring) {
            CommonLogUtil.e(TAG, "---------- WiFi transfer in progress ----------")
            return
        }

        // An empty list is reported as a connect failure and clears WiFi state.
        if (fileList.isEmpty()) {
            val code = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            CommonLogUtil.e(
                TAG,
                "[WiFi-Error] WiFi Error Callback: code=${code.errorCode}, " +
                        "MAC=${mMacAddress.toLogSafeMac()}, UUID=$mUuid, type=File list is empty"
            )
            SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(
                mMacAddress,
                mUuid,
                code.errorCode
            )
            cleanupWiFiState()
            return
        }

        CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when start WiFi transfer.")
        // State and the WiFi flag are set before the WiFi and permission checks. cleanupWiFiState
        // returns them to IDLE and false on failure.
        changeDeviceTransferState(DeviceTransferState.WIFI_TRANSFERRING)
        isWiFiTransferring = true
        CommonLogUtil.i(TAG, "✅ Set isWiFiTransferring=true at start of WiFi transfer session")

        val wifiConnectionManager = WiFiConnectionManager()

        // WiFi availability and permission validation
        if (!wifiConnectionManager.isWiFiEnabled() ||
            !wifiConnectionManager.hasNetworkPermission()
        ) {
            // WiFi disabled or network permission missing are both reported as a connect failure.
            val code = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            CommonLogUtil.e(
                TAG,
                "[WiFi-Error] WiFi Error Callback: code=${code.errorCode}, " +
                        "MAC=${mMacAddress.toLogSafeMac()}, UUID=$mUuid, type=Permission invalid"
            )
            SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(
                mMacAddress,
                mUuid,
                code.errorCode
            )
            cleanupWiFiState()
            return
        }

        CommonLogUtil.i(TAG, "📡 ========== WiFi Pairing Process Started (Using WifiService) ==========")
        CommonLogUtil.i(TAG, "📡 Starting WiFi pairing mode for ${fileList.size} files")
        CommonLogUtil.i(TAG, "   MAC Address: ${mMacAddress.toLogSafeMac()}")
        CommonLogUtil.i(TAG, "   Save Path: $savePath")

        // The service is built before the pending list is stored, so the callbacks can find it
        // once WiFi connects.
        initializeWifiService()

        // The list and path are stored for the onWifiConnected and onTransferComplete callbacks,
        // which read them instead of these parameters.
        pendingWiFiFiles = fileList
        pendingWiFiSavePath = savePath

        // A saved SSID exists only after a successful earlier pairing that cleanup has not
        // cleared.
        val savedSSID = wifiPairingSSID
        CommonLogUtil.i(
            TAG,
            "Generated WiFi credentials - SSID:" +
                    "Checking WiFi connection: savedSSID=$savedSSID"
        )

        // The first file is chosen here so the reuse path can start it at once. The pairing path
        // restarts from index 0 in onWifiConnected.
        currentWiFiTransferFileIndex = 0
        val firstFile = fileList[0]
        currentWiFiTransferFileId = firstFile.time
        val savePathModel = savePath + firstFile.time + ".opus"

        CommonLogUtil.i(TAG, "Starting file transfer: $savePathModel, fileID: ${firstFile.time}")

        // Reuse is tried only with a saved SSID. The current SSID arrives in a callback, and the
        // decision is made there.
        if (savedSSID != null) {
            wifiConnectionManager.getCurrentConnectedSSID { currentSSID ->
                CommonLogUtil.i(
                    TAG,
                    "Current connected SSID: $currentSSID, saved SSID: $savedSSID"
                )

                // The phone must be on the saved network and the WebSocket must be connected.
                // Otherwise pairing runs again with the given or generated credentials.
                if (currentSSID == savedSSID) {
                    val wifiInfo = wifiService?.getWifiInfo()
                    val isConnected = wifiService?.isWebSocketActuallyConnected() ?: false
                    
                    CommonLogUtil.i(
                        TAG,
                        "SSID matched, checking WebSocket: isConnected=$isConnected, wifiInfo=$wifiInfo"
                    )
                    
                    if (isConnected) {
                        CommonLogUtil.i(
                            TAG,
                            "WiFi already connected, reusing existing connection to transfer new files"
                        )
                        CommonLogUtil.i(
                            TAG,
                            "   WiFi IP: ${wifiInfo?.ipAddress}, Port: ${wifiInfo?.port}"
                        )
                        SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(
                            mMacAddress,
                            mUuid,
                            firstFile.time,
                            1,
                            ArrayList()
                        )
                        wifiService?.startFileTransfer(savePathModel)
                        // Returns from the lambda only, so the pairing call below is skipped for
                        // the reused connection.
                        return@getCurrentConnectedSSID
                    } else {
                        CommonLogUtil.w(
                            TAG,
                            "SSID matched but WebSocket not actually connected, will re-pair"
                        )
                    }
                } else {
                    CommonLogUtil.w(
                        TAG,
                        "SSID not matched (current=$currentSSID, saved=$savedSSID), will re-pair"
                    )
                }

                // Runs inside the SSID callback when reuse is not possible.
                startWiFiPairingProcess(fileList, savePath, ssid, password, wifiConnectionDelayMS)
            }
        } else {
            CommonLogUtil.i(TAG, "No saved SSID found, will start WiFi pairing process")
            startWiFiPairingProcess(fileList, savePath, ssid, password, wifiConnectionDelayMS)
        }
    }

    /**
     * Sends WiFi credentials to the device over the existing link. The device must still be
     * connected, and failures end in a connect error and WiFi cleanup.
     */
    private fun startWiFiPairingProcess(
        fileList: List<FileInfoModel>,
        savePath: String,
        ssid: String?,
        password: String?,
        wifiConnectionDelayMS: Long
    ) {
        // Pairing needs the Bluetooth link to deliver the credentials. Without it, a connect
        // failure is reported and WiFi state cleared.
        if (!mIsDeviceConnected) {
            CommonLogUtil.e(TAG, "[WiFi-Error] WiFi not connected and BLE disconnected, cannot send WiFi config")
            CommonLogUtil.e(TAG, "[WiFi-Error] Please connect device via BLE first, then start WiFi transfer")
            val code = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            CommonLogUtil.e(
                TAG,
                "[WiFi-Error] WiFi Error Callback: code=${code.errorCode}, " +
                        "MAC=${mMacAddress.toLogSafeMac()}, UUID=$mUuid, type=BLE not connected, cannot send WiFi config"
            )
            SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(
                mMacAddress,
                mUuid,
                code.errorCode
            )
            cleanupWiFiState()
            return
        }

        try {
            val finalSSID: String
            val finalPassword: String

            // Provided credentials are used only when both are non-null. Otherwise the SSID comes
            // from the current time and the password is random digits of the same length.
            // Example: time 123456 gives SSID "WiFi-123456" and a six-digit password.
            if (ssid != null && password != null) {
                finalSSID = ssid
                finalPassword = password
                CommonLogUtil.i(TAG, "Using provided WiFi credentials - SSID: $finalSSID")
            } else {
                val timeStamp = currentTimeMillis()
                finalSSID = "WiFi-$timeStamp"
                finalPassword = generateWifiPassword(timeStamp.toString().length)
                CommonLogUtil.i(TAG, "Generated WiFi credentials - SSID: $finalSSID")
            }

            // wifiService is normally set by initializeWifiService in the caller. Progress after
            // this arrives in the service callbacks.
            wifiService?.startWifiPairing(
                finalSSID,
                finalPassword,
                wifiConnectionDelayMS
            )

        } catch (e: Exception) {
            // Any exception while starting pairing is reported as a connect failure, with its
            // message and class name logged.
            CommonLogUtil.e(TAG, "[WiFi-Error] Failed to start WiFi pairing: ${e.message}")
            cancelWiFiConnectionTimeout()
            val code = WifiErrorCode.WIFI_ERROR_CONNECT_FAILED
            CommonLogUtil.e(
                TAG,
                "[WiFi-Error] WiFi Error Callback: code=${code.errorCode}, " +
                        "MAC=${mMacAddress.toLogSafeMac()}, UUID=$mUuid, type=Exception during WiFi pairing, " +
                        "reason=${e.message}, exception=${e::class.simpleName}"
            )
            SoundcoreBusinessDispatch.INSTANCE.onConnectWIFIError(
                mMacAddress,
                mUuid,
                code.errorCode
            )
            cleanupWiFiState()
        }
    }

    /**
     * Closes the WiFi link and drops the service, so the next WiFi session creates and registers a
     * new one.
     */
    fun closeWiFiTransport() {
        CommonLogUtil.i(TAG, "🔌 Closing WiFi transport")
        
        wifiService?.closeWifi()
        
        // The reference is dropped after closeWifi, so a later initializeWifiService does not
        // reuse the closed instance.
        wifiService = null
        cleanupWiFiState()
        
        CommonLogUtil.i(TAG, "✅ WiFi transport closed")
    }

    private fun cancelWiFiConnectionTimeout() {
        wifiConnectionTimeout?.cancel()
        wifiConnectionTimeout = null
    }

    /**
     * Builds the password from decimal digits drawn from SecureRandom. For example, length 4 gives
     * four characters, each from 0 to 9.
     */
    private fun generateWifiPassword(length: Int): String {
        // The length comes from the timestamp string. A 13-digit millisecond timestamp therefore
        // gives a 13-digit password.
        return (1..length).map { SecureRandom.nextInt(0, 10) }.joinToString("")
    }

    /**
     * The pause between queued file transfers in milliseconds: the SDK config value, or 200
     * without a config.
     */
    private fun getFileTransferInterval(): Long {
        return SDKManagerImp.INSTANCE.config?.fileTransferInterval ?: 200
    }

    /**
     * Starts a new delete run. Any earlier pending deletes are discarded, and the IDs are then
     * deleted strictly one after another.
     */
    override fun deleteFiles(fileList: ArrayList<Int>) {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot delete files")
            return
        }
        if (fileList.isEmpty()) {
            return
        }
        // The queue is cleared, not appended to, so a new call replaces an earlier unfinished run.
        pendingDeleteQueue.clear()
        pendingDeleteQueue.addAll(fileList)
        deleteNextFile()
    }

    /**
     * Deletes the next queued file and arms a per-file timeout. Either the device result or the
     * timeout moves on to the next one, until the queue is empty.
     */
    private fun deleteNextFile() {
        val fileId = pendingDeleteQueue.poll() ?: run {
            CommonLogUtil.i(TAG, "All files deleted or attempted")
            return
        }
        currentDeletingFileId = fileId
        CommonLogUtil.i(TAG, "Deleting file: $fileId")
        // The timeout ID includes the file ID, so each delete has its own slot. For example, file
        // 42 uses "delete_file_42".
        val timeoutId = "delete_file_$fileId"
        // The duration is not given, so TimeoutManager's default applies.
        timeoutManager.registerTimeout(
            timeoutId,
            coroutineScope = bluetoothThreadManager.sendScope
        ) {
            CommonLogUtil.w(TAG, "Delete file timeout: fileId=$fileId")
            onDeleteFileTimeout(fileId)
        }
        mAudioManager.deleteFile(fileId)
    }

    /**
     * Reports the file as not deleted and continues with the next, so one silent file does not
     * stall the run.
     */
    private fun onDeleteFileTimeout(fileId: Int) {
        CommonLogUtil.w(TAG, "Delete file timeout, fileId=$fileId")
        SoundcoreBusinessDispatch.INSTANCE.onDeleteFileResult(mMacAddress, mUuid, fileId, false)
        // The current file is cleared only when it is still the one that timed out.
        if (currentDeletingFileId == fileId) {
            currentDeletingFileId = null
        }
        deleteNextFile()
    }

    /**
     * Applies the device result to the file currently being deleted, cancels its timeout and
     * continues. With no current file, it only advances the queue.
     */
    override fun onDeleteFileResult(isSuccess: Boolean) {
        CommonLogUtil.i(TAG, "onDeleteFileResult, fileId=$currentDeletingFileId isSuccess=$isSuccess")
        currentDeletingFileId?.let { fileId ->
            val timeoutId = "delete_file_$fileId"
            if (timeoutManager.cancelTimeout(timeoutId)) {
                CommonLogUtil.i(TAG, "Cancelled delete file timeout: $timeoutId")
            }
            SoundcoreBusinessDispatch.INSTANCE.onDeleteFileResult(mMacAddress, mUuid, fileId, isSuccess)
        }
        deleteNextFile()
    }

    /**
     * Pops and starts one queued file on the send thread after the given delay. An empty queue or
     * a lost connection ends it without side effects.
     */
    private fun startTransfer(delayMs: Long = 0) {
        bluetoothThreadManager.launchOnSendThread {
            delay(delayMs)
            mLock.withLock {
                // The queue head is read under the lock. An empty queue returns without changing
                // any flags.
                val file = mFileList.firstOrNull() ?: run {
                    CommonLogUtil.i(TAG, "📤 File queue is empty")
                    return@withLock
                }
                // The connection check runs before the pop, so a file stays queued when the device
                // is disconnected.
                if (!isConnectedTransfer()) {
                    return@withLock
                }
                // Only after the checks is the file removed and made current. The transfer flag
                // and per-file timeout are then set before the request goes out.
                mFileList.removeAt(0)
                mCurrentSyncAudioFile = file
                mCurrentSyncFileTransferSize = 0
                mAudioMessageDispatch.isTransferring = true
                startSyncOfflineFileTimeout()
                // The path comes from the current save folder. It is empty if that folder is
                // blank.
                mAudioManager.startTransportAudioFile(file, getFilePath(file), 0)
            }
        }
    }

    /**
     * Start next file transfer in a WiFi batch if available.
     */
    private fun startTransferNextFile(savePath: String?, wifiService: WifiService?) {
        // Advances the WiFi batch. It starts the next file, or ends the batch and keeps the WiFi
        // link open for later transfers.
        CommonLogUtil.i(TAG, "✅ WiFi transfer, start transfer next file")
        val fileList = pendingWiFiFiles
        // Without a pending list or save path, the batch is treated as finished, as in the else
        // branch.
        if (fileList != null && savePath != null) {
            // The index is incremented before the bounds check. For a batch of 3, completions move
            // it to 1, 2 and then 3, and 3 ends the batch.
            currentWiFiTransferFileIndex++

            if (currentWiFiTransferFileIndex < 0) {
                // Keeps the index from going negative before the list is indexed.
                currentWiFiTransferFileIndex = 0
            }

            // Within bounds, the next file becomes current and starts with status 1.
            if (currentWiFiTransferFileIndex < fileList.size) {
                val nextFile = fileList[currentWiFiTransferFileIndex]
                currentWiFiTransferFileId = nextFile.time
                val nextSavePath = savePath + nextFile.time + ".opus"

                CommonLogUtil.i(
                    TAG,
                    "Starting next file transfer: $nextSavePath, fileID: ${nextFile.time}"
                )
                SoundcoreBusinessDispatch.INSTANCE.onTransferFileStatusChanged(
                    mMacAddress,
                    mUuid,
                    nextFile.time,
                    1,
                    ArrayList()
                )
                wifiService?.startFileTransfer(nextSavePath)
            } else {
                // The batch is done: pending data is cleared and ping resumes. State goes to IDLE,
                // but the WiFi link stays open for later transfers.
                CommonLogUtil.i(TAG, "✅ All files in current batch transfer completed (keep WiFi connection for subsequent file transfers)")

                currentWiFiTransferFileId = null
                currentWiFiTransferFileIndex = 0
                pendingWiFiFiles = null
                pendingWiFiSavePath = null

                wifiService?.resumePing()
                
                isWiFiTransferring = false
                if (deviceTransferState == DeviceTransferState.WIFI_TRANSFERRING) {
                    CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when wifi transfer complete.")
                    changeDeviceTransferState(DeviceTransferState.IDLE)
                }
            }
        } else {
            // Same cleanup as a finished batch, reached when no pending list or path is known.
            CommonLogUtil.i(TAG, "✅ Single file transfer completed (keep WiFi connection for subsequent file transfers)")

            currentWiFiTransferFileId = null
            currentWiFiTransferFileIndex = 0
            pendingWiFiFiles = null
            pendingWiFiSavePath = null

            wifiService?.resumePing()
            
            isWiFiTransferring = false
            if (deviceTransferState == DeviceTransferState.WIFI_TRANSFERRING) {
                CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when Single file WiFi transfer completed.")
                changeDeviceTransferState(DeviceTransferState.IDLE)
            }
        }
    }

    /**
     * Start file transfer with BT/BLE selection logic.
     */
    private fun startTransferWithCondition(
        fileList: List<Int>,
        saveDest: String,
        needBTTransport: Boolean,
        delayMs: Long = 0
    ) {
        // The deferred start step replaces the queue, sets the save folder and launches
        // startTransfer. It runs at once for BLE, or after the SPP wait for BT.
        val function: () -> Unit = {
            mFileList.clear()
            mFileList.addAll(fileList)
            mSaveFolder = saveDest
            // Start transfer on SEND thread
            startTransfer(delayMs)
        }

        // Use SPP for large transfer; otherwise default BLE
        if (needBTTransport) {
            // Create new SPP connect request
            sppConnectCompletable?.cancel()
            // Any earlier SPP wait is cancelled first, so its transfer never starts. The new
            // deferred replaces it.
            sppConnectCompletable = null
            CommonLogUtil.i(TAG, "📡 File size exceeds threshold, starting BT transport")
            // The deferred is created before startBTTransport, so a BT channel result can always
            // find it in sppConnectCompletable.
            val deferred = CompletableDeferred<Result<Unit>>()
            sppConnectCompletable = deferred
            startBTTransport()

            // Wait (at most 30 s) for the SPP connection before starting the transfer. A failed
            // or timed-out link still starts it, over BLE; a disconnect or the device starting to
            // record cancels the deferred, and then the transfer does not start.
            bluetoothThreadManager.launchOnSendThread {
                startTransferWithCondition(deferred, function)
            }
        } else {
            // Total duration within threshold, BLE transfer only
            CommonLogUtil.i(TAG, "📱 Total file size below threshold, use BLE transfer without BT link")
            // BLE path: the queue is replaced and the transfer starts without opening a BT link.
            function.invoke()
        }
    }

    /**
     * Asks the device to open BT transport if connected. Its outcome arrives through
     * onBTChannelOpened.
     */
    private fun startBTTransport() {
        if (!isConnectedTransfer()) {
            return
        }
        // On iOS the MFi callbacks are ensured before the request, so the later handshake has a
        // receiver.
        if (platform() == "iOS") {
            // Ensure MFi callbacks are registered before handshake
            ensureMfiCallbackRegistered(mMacAddress, mDeviceConnectManager.sppLink.dispatcher)
        }
        mAudioManager.startBTTransport()
    }

    /**
     * Pause audio recording.
     */
    override fun pauseRecord() {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot pause record")
            return
        }
        mAudioManager.pauseRecord()
    }

    /**
     * Start audio capture.
     */
    override fun startRecord() {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot start record")
            return
        }
        mAudioManager.startRecord()
    }

    /**
     * Stop BT transport for audio files.
     */
    private fun stopBTTransport() {
        // Sent only while connected, so calls from disconnect handling that run after the flag
        // drops are skipped.
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot stop BT transport")
            return
        }
        mAudioManager.stopBTTransport()
    }

    /**
     * Timeout guard for resetDevice command.
     */
    private fun startResetDeviceTimeout() {
        // Guards resetDevice. A missing reply reports false after the command timeout.
        cancelResetDeviceTimeout()

        timeoutManager.registerTimeout(TIMEOUT_ID_RESET_DEVICE, mSendCommandTimeoutSeconds * 1000, bluetoothThreadManager.sendScope) {
            CommonLogUtil.w(TAG, "⏰ Reset device timeout: device did not respond within $mSendCommandTimeoutSeconds seconds")
            SoundcoreBusinessDispatch.INSTANCE.onResetDeviceResult(mMacAddress, mUuid, false)
        }
    }

    private fun cancelResetDeviceTimeout() {
        if (timeoutManager.cancelTimeout(TIMEOUT_ID_RESET_DEVICE)) {
            CommonLogUtil.i(TAG, "Canceled reset device timeout")
        }
    }

    /**
     * Called when the device reports the reset result.
     */
    override fun onResetDeviceResult(result: Boolean) {
        // A successful reset disconnects after the result is reported, while a failure keeps the
        // link.
        cancelResetDeviceTimeout()
        SoundcoreBusinessDispatch.INSTANCE.onResetDeviceResult(mMacAddress, mUuid, result)
        if (result) {
            disconnect()
        }
    }

    /**
     * Resets the device: it clears the cached file list, arms the timeout, sends the command, and
     * drops local transfer state without waiting for the reply.
     */
    override fun resetDevice() {
        if (!mIsDeviceConnected) {
            CommonLogUtil.w(TAG, "Device is disconnected, cannot reset device")
            return
        }
        fileInfoList.clear()
        startResetDeviceTimeout()
        mDeviceEventManager.resetDevice()
        // Local transfer state is cleared right after sending, before the device answers.
        resetTransferState()
    }

    /**
     * Reset all transfer-related state and job queue.
     */
    fun resetTransferState() {
        // Clears every BT and realtime transfer field and stops supplementing. The save folder and
        // WiFi state are not touched.
        CommonLogUtil.w(TAG, "Resetting transfer state")

        mAudioMessageDispatch.isTransferring = false
        isDataTransferring.value = false
        mIsRealtimeTransferring.value = false
        mAudioMessageDispatch.realtimeTransfer = mIsRealtimeTransferring.value
        isSupplementTransferRunning = false
        // Goes to IDLE only from BT or realtime transfer, so a WiFi session keeps its state.
        if (deviceTransferState == DeviceTransferState.BT_TRANSFERRING ||
            deviceTransferState == DeviceTransferState.REALTIME_TRANSFERRING) {
            CommonLogUtil.i(TAG, "call changeDeviceTransferState(),when resetTransferState.")
            changeDeviceTransferState(DeviceTransferState.IDLE)
        }
        // Supplementing is stopped every time, even when it was not running.
        mAudioMessageDispatch.fileTransportImp.stopSupplement()
        mFileList.clear()
        mCurrentSyncAudioFile = null
        mCurrentSyncFileSize = null
        mCurrentSyncFileTransferSize = 0
        mRealtimeFileIdList.clear()
        mRealtimeAppendPreAudioMap.clear()
        mRealtimeCumulativeTransferSize = 0
        mRealtimeTotalFileSize = 0

        CommonLogUtil.i(TAG, "Transfer state reset completed, mSaveFolder preserved: $mSaveFolder")
    }

    /**
     * Runs after the property initializers, so every dispatch exists before it is registered.
     */
    init {
        // Register business dispatchers
        registerBusinessProcess()

        // Prepare app key pair
        val keyPair = getPublicKey()
        // getPublicKey returns a pair: the first value is used as the private key and the second
        // as the public key sent in the handshake.
        appPrivateKey = keyPair.first
        appPublicKey = keyPair.second

        // Read configurable command timeout from SDK config
        SDKManagerImp.INSTANCE.config?.let {
            // Only a present SDK config overrides the 3-second default, and the value applies to
            // every command timeout in this class.
            mSendCommandTimeoutSeconds = it.commandTimeOut
            CommonLogUtil.i(TAG, "init command time out time is $mSendCommandTimeoutSeconds")
        }
    }

}
