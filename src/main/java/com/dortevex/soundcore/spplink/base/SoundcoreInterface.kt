package com.dortevex.soundcore.spplink.base

import com.dortevex.soundcore.spplink.listener.SoundcoreBusinessCallback
import com.dortevex.soundcore.spplink.listener.SoundcoreConnectionCallback
import com.dortevex.soundcore.spplink.log.LogInterface
import com.dortevex.soundcore.spplink.model.SDKInitConfig
import com.dortevex.soundcore.spplink.service.audio.model.FileInfoModel
import com.dortevex.soundcore.spplink.service.auth.OnAuthResultListener
import com.dortevex.soundcore.spplink.service.ota.FirmwarePackage
import com.dortevex.soundcore.spplink.service.ota.OTAProgressCallback
import com.dortevex.soundcore.spplink.service.search.OnReceiveScanResult

import java.util.ArrayList

/**
 * Default values declared here, such as startScan's scan flags, its empty filter list, and
 * initSDK's null authResultListener, apply to every implementation. Overriding methods may not
 * restate them. onReceiveScanResult follows parameters that have defaults and has none of its own,
 * so a caller that skips those defaults must pass it by name. syncTime takes a UInt, an unsigned
 * 32-bit value in 0..4,294,967,295, so a Long source has to fit that range before toUInt().
 * bindingDevice uses one flag for both directions: true binds and false unbinds.
 */
interface SoundcoreInterface {

    /**
     * 获取当前SDK的版本号
     */
    fun getVersion(): String

    /**
     * 获取SDK支持的设备型号
     */
    fun getProductCode(): String

    /**
     * 关闭SDK
     */
    fun close()

    /**
     * 连接耳机服务
     */
    fun connect(macAddress: String, uuid: String, listener: SoundcoreConnectionCallback)

    /**
     * 断开耳机
     */
    fun disconnect(macAddress: String, uuid: String)

    /**
     * 同步手机系统时间到耳机
     */
    fun syncTime(macAddress: String, uuid: String, timeStamp: UInt)


    /**
     * 获取耳机支持的功能集合
     */
    fun getDeviceInfo(macAddress: String, uuid: String)

    /**
     * 开始/继续同步音频文件
     */
    fun startSyncAudioFile(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<FileInfoModel>,
        savaPath: String,
        openBTTime: Int
    )

    /**
     * 通过WIFI开始/继续同步音频文件
     */
    fun startSyncAudioFileByWIFI(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<FileInfoModel>,
        savaPath: String,
        wifiConnectionDelayMS: Long
    )

    /**
     * 删除音频文件
     */
    fun deleteFiles(
        macAddress: String,
        uuid: String,
        fileList: ArrayList<Int>
    )

    /**
     * 重置设备（含APP回复出厂设置）
     *
     */
    fun resetDevice(
        macAddress: String,
        uuid: String
    )

    /**
     * 启动或关闭手机APP与耳机的实时音频流传输
     */
    fun acquireRealtimeAudioData(
        macAddress: String,
        uuid: String,
        savaPath: String
    )

    /**
     * @param binding true 绑定设备
     * @param binding false 解绑设备
     */
    fun bindingDevice(macAddress: String, uuid: String, binding: Boolean)


    /**
     * 释放音频传输通道
     */
    fun closeWIFITransport(macAddress: String, uuid: String)


    /**
     * 查询耳机是否在传输数据,录音，离线音频等
     */
    fun isDataTransferring(macAddress: String, uuid: String): Boolean

    /**
     * 暂停录音
     */
    fun pauseRecord(macAddress: String, uuid: String)

    /**
     * 恢复录音
     */
    fun resumeRecord(macAddress: String, uuid: String)

    /**
     * 获取当前耳机支持存储的所有音频文件列表
     */
    fun getAllAudioRecordFiles(macAddress: String, uuid: String)


    /**
     * 开始扫描
     */
    fun startScan(
        bleScan: Boolean = true,
        sppScan: Boolean = true,
        filters: ArrayList<String> = arrayListOf(),
        onReceiveScanResult: OnReceiveScanResult
    )

    /**
     * 停止扫描
     */
    fun stopScan()

    /**
     * 初始化SDK
     *
     */
    fun initSDK(logInterface: LogInterface, config: SDKInitConfig, authResultListener: OnAuthResultListener? = null)



    /**
     * 注册回调事件
     */
    fun registerBusinessCallback(callback: SoundcoreBusinessCallback)


    /**
     * @param enable true 允许查找
     * @param enable false 不允许查找
     */
    fun setFindMyEnable(macAddress: String, uuid: String, enable: Boolean)

    /**
     * 组合固件OTA升级
     *
     * @param firmware 要升级的固件数据
     * @param callback OTA进度回调
     */
    fun startCombinedOta(
        macAddress: String,
        uuid :String,
        firmware: FirmwarePackage,
        callback: OTAProgressCallback
    )


    /**
     * 请求日志列表
     * 返回耳机存储的日志文件列表
     */
    fun requestDeviceLogList(macAddress: String, uuid: String)

    /**
     * 删除日志文件
     * 删除指定的log file id
     */
    fun deleteDeviceLogFile(macAddress: String, uuid: String, fileID: Int)

    /**
     * 设置耳机日志采集功能
     */
    fun setDeviceLogEnableCollection(macAddress: String, uuid: String, enable: Boolean, isEncrypt: Boolean, logLevel: Int, logModule: Int)

    /**
     * 传输日志
     */
    fun setDeviceLogTransfer(macAddress: String, uuid: String, enable: Boolean, fileIds: IntArray)
}
