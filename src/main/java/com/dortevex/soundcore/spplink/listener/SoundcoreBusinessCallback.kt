/*
 * Receives per-device business events: recording state, battery and charging, SPP and Wi-Fi
 * connection, device info, offline file fetching, file transfer and decoding, binding, OTA, device
 * logs and transfer-state changes. Every callback carries macAddress and uuid to identify the
 * device. Most status and error values arrive as plain Ints whose named meanings are the companion
 * constants, while onTransferFileError and onDeviceTransferStateChanged pass the FileTransferError
 * and DeviceTransferState enums.
 */
package com.dortevex.soundcore.spplink.listener

import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogFileInfo
import com.dortevex.soundcore.spplink.service.wifi.WifiState

interface SoundcoreBusinessCallback {

    fun onCloseSyncFileByWIFI(macAddress: String, uuid: String);

    /**
     * Groups reuse the same small numbers; e.g. 0x01 is RECORDING, TRANSFERRING, FILE_NOT_EXISTS
     * and BINDING_ERROR alike, so a value means something only together with the callback it
     * arrives in.
     */
    companion object {
        /**
         * 查询录音状态的状态
         */
        const val STOP_RECORD = 0x00;
        const val RECORDING = 0x01;
        const val PAUSE_RECORD = 0x02;

        /****
         * 文件传输过程中的状态
         */
        const val WAIT_TRANSFER = 0x00;
        /**
         * Transfer states run from WAIT_TRANSFER 0x00 to FILE_TRANSFER_COMPLETED 0x04; none of
         * them takes 0x03, which LOCAL_FILE_ALREADY_COMPLETE and REAL_TIME_TRANSFER_COMPLETED use
         * instead.
         */
        const val TRANSFERRING = 0x01;
        const val DECODING = 0x02;
        const val FILE_TRANSFER_COMPLETED = 0x04;
        const val LAST_REQUEST_OFFLINE_FILE_IS_RUNNING = 0x01;
        /**
         * These three error codes equal FileTransferError codes 1 to 3, so
         * FileTransferError.fromCode maps each onto the entry of the same name.
         */
        const val FILE_NOT_EXISTS = 0x01;
        const val LOCAL_FILE_ERROR = 0x02;
        const val FILE_DECODE_ERROR = 0x03;
        const val LOCAL_FILE_ALREADY_COMPLETE = 0x03;
        const val REAL_TIME_TRANSFER_COMPLETED = 0x03;
        const val DEVICE_CONFIRM_BING_ERROR = 0x02;
        const val ERROR_GET_OFFLINE_FILE_TIMEOUT = 0x02;
        const val ERROR_GET_DEVICE_INFO_DISCONNECTED = 0x02;
        const val ERROR_GET_DEVICE_INFO_TIMEOUT = 0x03;
        const val BINDING_ERROR = 0x01;
        const val BINDING_CONFIRM_TIMEOUT = 0x03;
    }

    fun onAudioRecordDuration(macAddress: String, uuid: String, durationMs: Long)

    /**
     * status is a plain Int; the named recording states are STOP_RECORD, RECORDING and
     * PAUSE_RECORD, 0 to 2.
     */
    fun onAudioRecordStatusChanged(
        macAddress: String,
        uuid: String,
        status: Int,
        recordingDuration: Int,
        fileID: Int
    )

    fun onBatteryInfoChanged(
        macAddress: String,
        uuid: String,
        deviceBattery: Int,
        chargingBoxBattery: Int
    )

    fun onConnectSPPLinkStatusChanged(macAddress: String, uuid: String, isConnect: Boolean)


    fun onConnectWIFIStatusChanged(macAddress: String, uuid: String, status: WifiState)

    fun onConnectWIFIError(macAddress: String, uuid: String, errorCode: Int)


    fun onGetDeviceInfoError(macAddress: String, uuid: String, errorCode: Int)


    fun onGetDeviceInfo(macAddress: String, uuid: String, info: DeviceInfo)


    /***
     * 获取离线录音文件的拉取结果
     */
    fun onReceiveOfflineFile(
        macAddress: String,
        uuid: String,
        offlineFileData: OfflineFileData,
        isAllAudioFiles: Boolean
    )

    fun onReceiveOfflineFileError(macAddress: String, uuid: String, errorCode: Int)

    /**
     * markTimeStampList arrives as an ArrayList<Int>, while onDecodeFileMarkers passes its marker
     * times as an IntArray.
     */
    fun onTransferFileStatusChanged(
        macAddress: String,
        uuid: String,
        fileID: Int,
        status: Int,
        markTimeStampList: ArrayList<Int>
    )

    fun onTransferFileTransmitting(macAddress: String, uuid: String, fileID: Int)

    fun onDecodeFileCompleted(macAddress: String, uuid: String, fileID: Int, filePath: String)

    fun onDecodeFileMarkers(macAddress: String, uuid: String, fileID: Int, markerTimes: IntArray)


    /**
     * The other error callbacks pass Int codes, but this one passes a FileTransferError, whose
     * UNKNOWN_ERROR covers any code without a named entry.
     */
    fun onTransferFileError(macAddress: String, uuid: String, fileID: Int, errorType: FileTransferError)


    fun onReceiveWaitingDeviceOpenWIFI(macAddress: String, uuid: String)


    /***
     * BT设备传输文件的进度
     */
    fun onTransferFileProgress(
        macAddress: String,
        uuid: String,
        fileID: Int,
        total: Int,
        current: Int,
        sequenceNumber: Int,
        isMark: Boolean
    )


    /**
     * wifi 传输文件进度
     */
    fun onTransferFileSupplementProgress(
        macAddress: String,
        uuid: String,
        fileID: Int,
        total: Int,
        current: Int
    )

    /**
     * WIFI扫描回调
     */
    fun onWifiScanned(macAddress: String, uuid: String)


    fun onDeviceChargingStatusChanged(
        macAddress: String, uuid: String,
        deviceChargingStatus: Int, chargingBoxChargingStatus: Int
    )

    fun onDeviceBindConfirm(macAddress: String, uuid: String)

    fun onBindingDeviceError(macAddress: String, uuid: String, errorCode: Int)

    fun onSendUnbindingDeviceCMDSuccess(macAddress: String, uuid: String)

    fun onSendBindingDeviceCMDSuccess(macAddress: String, uuid: String)

    fun onSyncTimeResult(macAddress: String, uuid: String, result: Boolean)
    fun onResetDeviceResult(macAddress: String, uuid: String, result: Boolean)
    fun onOtaError(macAddress: String, uuid: String, errorCode: Int)
    fun onRealtimeTransferSwitch(macAddress: String, uuid: String,fileID: Int,filePath: String?)
    /**
     * Carries the same sequenceNumber and isMark fields as onTransferFileProgress, together with
     * the raw audioData bytes.
     */
    fun onReceiveAudioFragment(macAddress:String,uuid:String,fileID:Int,audioData:ByteArray,isAppendPreAudio:Boolean,sequenceNumber: Int, isMark: Boolean)
    fun onDeleteFileResult(macAddress:String,uuid:String,fileID:Int,isSuccess:Boolean)
    fun onDeviceLogRequestListResult(macAddress:String,uuid:String,success:Boolean,fileCount:Int,fileList:List<DeviceLogFileInfo>,logCollectionStatus:Boolean)
    fun onDeviceLogDumping(macAddress:String,uuid:String,success:Boolean,packetSequence:Int,fileTimestamp:Int,transferStatus:Int,progress:Int,fragmentData:ByteArray)
    fun onDeviceLogTransferResult(macAddress:String,uuid:String,success:Boolean,code:Int)
    fun onDeviceLogDeleteResult(macAddress:String,uuid:String,success:Boolean)
    fun onDeviceLogEnableCollectionResult(macAddress:String,uuid:String,success:Boolean)
    fun onFindMyEnableResult(macAddress:String,uuid:String,success:Boolean)
    /**
     * state is a DeviceTransferState, so each call reports one of idle, Wi-Fi, Bluetooth, OTA or
     * realtime transfer for the device.
     */
    fun onDeviceTransferStateChanged(macAddress:String,uuid: String,state: DeviceTransferState)
}
