/*
 * Forwards device and transfer events to at most one application-supplied
 * SoundcoreBusinessCallback, usually through the shared INSTANCE. Code holding the dispatcher
 * calls its overridden methods, and each one passes its arguments on unchanged, in the same order,
 * to the method of the same name on the registered callback. registerBusinessCallback replaces any
 * earlier receiver, so only the latest registration gets events. After unRegisterBusinessCallback,
 * or before any registration, every event is dropped at once and is not stored for later delivery.
 */
package com.dortevex.soundcore.spplink.base

import com.dortevex.soundcore.spplink.listener.DeviceTransferState
import com.dortevex.soundcore.spplink.listener.FileTransferError
import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback
import com.dortevex.soundcore.spplink.service.audio.model.OfflineFileData
import com.dortevex.soundcore.spplink.service.deviceinfo.DeviceInfo
import com.dortevex.soundcore.spplink.service.devicelog.DeviceLogFileInfo
import com.dortevex.soundcore.spplink.service.wifi.WifiState

import java.util.ArrayList

/**
 * 将所有业务事件转发给已注册的回调（未注册时忽略）
 */
class SoundcoreBusinessDispatch : SoundcoreBusinessCallback {

    companion object {
        /**
         * Created eagerly along with the companion object and never reassigned, so all code using
         * INSTANCE shares one mCallback. The constructor is still public, and a separately built
         * dispatcher keeps its own independent callback.
         */
        val INSTANCE: SoundcoreBusinessDispatch = SoundcoreBusinessDispatch()
    }

    /**
     * Public and mutable, so it can also be set directly, bypassing the register methods. While it
     * is null, every forwarding method below does nothing.
     */
    var mCallback: SoundcoreBusinessCallback? = null

    fun registerBusinessCallback(callback: SoundcoreBusinessCallback) {
        // Overwrites the single slot without checking what was there, so the previous callback
        // receives no further events and is not told it was replaced.
        mCallback = callback
    }

    fun unRegisterBusinessCallback() {
        // Takes no argument and clears whichever callback is registered, even one that a different
        // caller registered.
        mCallback = null
    }

    override fun onWifiScanned(macAddress: String, uuid: String) {
        // The safe call reads mCallback once per event. If another thread clears the field after
        // that read, this event still reaches the callback that was read.
        mCallback?.onWifiScanned(macAddress, uuid)
    }

    override fun onSendBindingDeviceCMDSuccess(macAddress: String, uuid: String) {
        mCallback?.onSendBindingDeviceCMDSuccess(macAddress, uuid)
    }

    override fun onDeviceBindConfirm(macAddress: String, uuid: String) {
        mCallback?.onDeviceBindConfirm(macAddress, uuid)
    }

    override fun onSendUnbindingDeviceCMDSuccess(macAddress: String, uuid: String) {
        mCallback?.onSendUnbindingDeviceCMDSuccess(macAddress, uuid)
    }

    override fun onBindingDeviceError(macAddress: String, uuid: String, errorCode: Int) {
        mCallback?.onBindingDeviceError(macAddress, uuid, errorCode)
    }

    override fun onGetDeviceInfoError(macAddress: String, uuid: String, errorCode: Int) {
        mCallback?.onGetDeviceInfoError(macAddress, uuid, errorCode)
    }

    override fun onGetDeviceInfo(macAddress: String, uuid: String, info: DeviceInfo) {
        mCallback?.onGetDeviceInfo(macAddress, uuid, info)
    }

    override fun onAudioRecordStatusChanged(
        macAddress: String,
        uuid: String,
        status: Int,
        recordingDuration: Int,
        fileID: Int
    ) {
        // Status, recording duration and file ID are forwarded as raw Ints, and nothing here
        // checks their values.
        mCallback?.onAudioRecordStatusChanged(macAddress, uuid, status, recordingDuration, fileID)
    }

    override fun onAudioRecordDuration(macAddress: String, uuid: String, durationMs: Long) {
        mCallback?.onAudioRecordDuration(macAddress, uuid, durationMs)
    }

    override fun onDeviceTransferStateChanged(
        macAddress: String,
        uuid: String,
        state: DeviceTransferState
    ) {
        mCallback?.onDeviceTransferStateChanged(macAddress, uuid, state)
    }

    override fun onBatteryInfoChanged(
        macAddress: String,
        uuid: String,
        deviceBattery: Int,
        chargingBoxBattery: Int
    ) {
        // Both battery levels pass through without any range check, so the receiver sees exactly
        // what the caller supplied.
        mCallback?.onBatteryInfoChanged(macAddress, uuid, deviceBattery, chargingBoxBattery)
    }

    override fun onDeviceChargingStatusChanged(
        macAddress: String,
        uuid: String,
        deviceChargingStatus: Int,
        chargingBoxChargingStatus: Int
    ) {
        mCallback?.onDeviceChargingStatusChanged(
            macAddress,
            uuid,
            deviceChargingStatus,
            chargingBoxChargingStatus
        )
    }

    // 连接 SPP link状态改变
    override fun onConnectSPPLinkStatusChanged(
        macAddress: String,
        uuid: String,
        isConnect: Boolean
    ) {
        // A connect or disconnect event raised while no callback is registered is lost, so a
        // callback registered afterwards does not learn the current link state from here.
        mCallback?.onConnectSPPLinkStatusChanged(macAddress, uuid, isConnect)
    }

    override fun onReceiveOfflineFile(
        macAddress: String,
        uuid: String,
        offlineFileData: OfflineFileData,
        isAllAudioFiles: Boolean
    ) {
        // offlineFileData and the isAllAudioFiles flag are handed on as given, so any logic for a
        // final or partial batch belongs to the receiver.
        mCallback?.onReceiveOfflineFile(macAddress, uuid, offlineFileData, isAllAudioFiles)
    }

    override fun onReceiveOfflineFileError(macAddress: String, uuid: String, errorCode: Int) {
        mCallback?.onReceiveOfflineFileError(macAddress, uuid, errorCode)
    }

    override fun onRealtimeTransferSwitch(
        macAddress: String,
        uuid: String,
        fileID: Int,
        filePath: String?
    ) {
        // filePath is nullable and may reach the receiver as null, so the receiver must handle a
        // switch that arrives without a path.
        mCallback?.onRealtimeTransferSwitch(macAddress, uuid, fileID, filePath)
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
        // The same ByteArray object is passed on rather than a copy, so later changes made to it
        // by the sender or the receiver are visible to the other.
        mCallback?.onReceiveAudioFragment(
            macAddress,
            uuid,
            fileID,
            audioData,
            isAppendPreAudio,
            sequenceNumber,
            isMark
        )
    }

    override fun onTransferFileStatusChanged(
        macAddress: String,
        uuid: String,
        fileID: Int,
        status: Int,
        markTimeStampList: ArrayList<Int>
    ) {
        // markTimeStampList is the caller's own ArrayList instance, so the receiver and the caller
        // share one list.
        mCallback?.onTransferFileStatusChanged(
            macAddress,
            uuid,
            fileID,
            status,
            markTimeStampList
        )
    }

    override fun onTransferFileTransmitting(macAddress: String, uuid: String, fileID: Int) {
        mCallback?.onTransferFileTransmitting(macAddress, uuid, fileID)
    }

    override fun onCloseSyncFileByWIFI(macAddress: String, uuid: String) {
        mCallback?.onCloseSyncFileByWIFI(macAddress, uuid)
    }

    override fun onReceiveWaitingDeviceOpenWIFI(macAddress: String, uuid: String) {
        mCallback?.onReceiveWaitingDeviceOpenWIFI(macAddress, uuid)
    }

    override fun onTransferFileSupplementProgress(
        macAddress: String,
        uuid: String,
        fileID: Int,
        total: Int,
        current: Int
    ) {
        // total and current are not compared here. For example, current = 12 with total = 10 would
        // still be forwarded as given.
        mCallback?.onTransferFileSupplementProgress(macAddress, uuid, fileID, total, current)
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
        // sequenceNumber and isMark are forwarded beside the progress counts without any ordering
        // or duplicate check, so an out-of-order sequence reaches the receiver unchanged.
        mCallback?.onTransferFileProgress(
            macAddress,
            uuid,
            fileID,
            total,
            current,
            sequenceNumber,
            isMark
        )
    }

    override fun onTransferFileError(
        macAddress: String,
        uuid: String,
        fileID: Int,
        errorType: FileTransferError
    ) {
        // The FileTransferError value is forwarded as given, with no handling or retry at this
        // level.
        mCallback?.onTransferFileError(macAddress, uuid, fileID, errorType)
    }

    override fun onSyncTimeResult(macAddress: String, uuid: String, result: Boolean) {
        mCallback?.onSyncTimeResult(macAddress, uuid, result)
    }

    override fun onDeleteFileResult(
        macAddress: String,
        uuid: String,
        fileID: Int,
        isSuccess: Boolean
    ) {
        mCallback?.onDeleteFileResult(macAddress, uuid, fileID, isSuccess)
    }

    override fun onConnectWIFIStatusChanged(
        macAddress: String,
        uuid: String,
        status: WifiState
    ) {
        mCallback?.onConnectWIFIStatusChanged(macAddress, uuid, status)
    }

    override fun onConnectWIFIError(macAddress: String, uuid: String, errorCode: Int) {
        mCallback?.onConnectWIFIError(macAddress, uuid, errorCode)
    }

    override fun onFindMyEnableResult(macAddress: String, uuid: String, success: Boolean) {
        mCallback?.onFindMyEnableResult(macAddress, uuid, success)
    }

    override fun onResetDeviceResult(macAddress: String, uuid: String, result: Boolean) {
        mCallback?.onResetDeviceResult(macAddress, uuid, result)
    }

    override fun onOtaError(macAddress: String, uuid: String, errorCode: Int) {
        mCallback?.onOtaError(macAddress, uuid, errorCode)
    }

    override fun onDecodeFileMarkers(
        macAddress: String,
        uuid: String,
        fileID: Int,
        markerTimes: IntArray
    ) {
        // markerTimes is passed as the same IntArray object, and an empty array is forwarded like
        // any other.
        mCallback?.onDecodeFileMarkers(macAddress, uuid, fileID, markerTimes)
    }

    override fun onDecodeFileCompleted(
        macAddress: String,
        uuid: String,
        fileID: Int,
        filePath: String
    ) {
        mCallback?.onDecodeFileCompleted(macAddress, uuid, fileID, filePath)
    }

    /**
     * fileList is passed on as the same list. fileCount is forwarded separately and is
     * never compared with fileList.size here.
     */
    override fun onDeviceLogRequestListResult(
        macAddress: String,
        uuid: String,
        success: Boolean,
        fileCount: Int,
        fileList: List<DeviceLogFileInfo>,
        logCollectionStatus: Boolean
    ) {
        mCallback?.onDeviceLogRequestListResult(
            macAddress,
            uuid,
            success,
            fileCount,
            fileList,
            logCollectionStatus
        )
    }

    override fun onDeviceLogTransferResult(
        macAddress: String,
        uuid: String,
        success: Boolean,
        code: Int
    ) {
        // success and code are forwarded separately, and this method does not check them against
        // each other.
        mCallback?.onDeviceLogTransferResult(macAddress, uuid, success, code)
    }

    override fun onDeviceLogEnableCollectionResult(macAddress: String, uuid: String, success: Boolean) {
        mCallback?.onDeviceLogEnableCollectionResult(macAddress, uuid, success)
    }

    override fun onDeviceLogDeleteResult(macAddress: String, uuid: String, success: Boolean) {
        mCallback?.onDeviceLogDeleteResult(macAddress, uuid, success)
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
        // fragmentData is passed as the same array object. progress and transferStatus are
        // forwarded exactly as received, with no interpretation.
        mCallback?.onDeviceLogDumping(
            macAddress,
            uuid,
            success,
            packetSequence,
            fileTimestamp,
            transferStatus,
            progress,
            fragmentData
        )
    }
}
