package com.dortevex.soundcore.spplink.service.devicelog

/**
 * DeviceLogDispatch calls these synchronously from onReceiveFullPackage. fileCount is the header
 * value and can differ from fileList.size. fragmentData is empty when the packet is shorter than
 * 20 bytes or the declared length runs past the data. On a short packet every numeric field is 0.
 */
interface OnDeviceLogCallback {
    /**
     * Callback for device log enable collection result
     * @param success true if successful, false otherwise
     */
    fun onDeviceLogEnableCollectionResult(success: Boolean)

    /**
     * Callback for device log request list result
     * @param success true if successful, false otherwise
     * @param fileCount total file count
     * @param fileList file list of DeviceLogFileInfo
     * @param logCollectionStatus log collection status
     */
    fun onDeviceLogRequestListResult(
        success: Boolean,
        fileCount: Int,
        fileList: List<DeviceLogFileInfo>,
        logCollectionStatus: Boolean
    )

    /**
     * Callback for device log transfer result
     * @param success true if successful, false otherwise
     * @param code result code
     */
    fun onDeviceLogTransferResult(success: Boolean, code: Int)

    /**
     * Callback for device log dumping
     * @param success true if successful, false otherwise
     * @param packetSequence packet sequence number
     * @param fileTimestamp file timestamp
     * @param transferStatus transfer status
     * @param progress progress percentage
     * @param fragmentData file fragment data
     */
    fun onDeviceLogDumping(
        success: Boolean,
        packetSequence: Int,
        fileTimestamp: Int,
        transferStatus: Int,
        progress: Int,
        fragmentData: ByteArray
    )

    /**
     * Callback for device log delete result
     * @param success true if successful, false otherwise
     */
    fun onDeviceLogDeleteResult(success: Boolean)
}
