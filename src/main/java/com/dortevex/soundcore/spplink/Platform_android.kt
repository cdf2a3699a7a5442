/*
 * Android implementations of the program's top-level platform functions. File reads, sizes,
 * existence checks and CRC-32 work directly on java.io.File. Writing, transfer completion, SPP and
 * BLE links, scanning, crypto, audio decoding and logging are forwarded to singletons such as
 * FileWriterManager, SBluetoothService, BleBluetoothService and CryptoManager. The whole-file,
 * range, size and CRC helpers catch Exception, log it through loge, and return null or 0 instead
 * of throwing.
 */
package com.dortevex.soundcore.spplink

import android.app.Application
import android.os.SystemClock
import com.dortevex.soundcore.spplink.listener.OnReceiveBluetooth
import com.dortevex.soundcore.spplink.log.LogInterface
import com.dortevex.soundcore.spplink.service.audio.DecodeAudioFileHelper
import com.dortevex.soundcore.spplink.service.audio.FileWriterManager
import com.dortevex.soundcore.spplink.service.audio.listener.OnDecodeFileListener
import com.dortevex.soundcore.spplink.service.ble.BleBluetoothService
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.encrypt.CryptoManager
import com.dortevex.soundcore.spplink.service.encrypt.KeyManager
import com.dortevex.soundcore.spplink.service.link.MmiDispatcher
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.search.DeviceFoundManagerImp
import com.dortevex.soundcore.spplink.service.spp.SBluetoothService
import com.dortevex.soundcore.spplink.utils.AndroidUtils
import com.dortevex.soundcore.spplink.utils.LogUtil
import java.io.File
import java.io.FileInputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.spec.InvalidKeySpecException

const val OTA_SERVICE_UUID = "66666666-6666-6666-6666-666666666666"
const val OTA_CHARACTERISTIC_UUID = "77777777-7777-7777-7777-777777777777"

fun platform() = "Android"

/**
 * Loads the whole file into memory, so its size bounds the allocation; a missing or unreadable
 * file gives null after logging.
 */
fun readFileToByteArray(filePath: String): ByteArray?{
    return try{
        File(filePath).readBytes()
    }catch(e:Exception){
        loge("Platform", "Error reading file: ${e.message}")
        null
    }
}

/**
 * 容错读取文件内容
 */
fun readFileRange(filePath: String, offset: Long, length: Int): ByteArray?{
    return try{
        val file = File(filePath)
        // A missing file or a negative offset or length returns null without logging anything.
        if(!file.exists() || offset < 0 || length < 0){
            return null
        }
        val fileSize = file.length()
        // An offset at or past the end of the file gives null rather than an empty array.
        if(offset >= fileSize){
            return null
        }

        // The request is clipped to the bytes after offset; for example, a 100-byte file with
        // offset 90 and length 20 yields 10 bytes.
        val actualLength = minOf(length.toLong(), fileSize - offset).toInt()
        file.inputStream().use{input ->
            input.skip(offset)
            val data = ByteArray(actualLength)
            val read = input.read(data, 0, actualLength)
            // After a short read, only the bytes actually read are returned via copyOf; a full
            // read returns the array as is.
            if(read != data.size){
                data.copyOf(read)
            }else{
                data
            }
        }
    }catch(e:Exception){
        loge("Platform", "Error reading file range: ${e.message}")
        null
    }finally{
        System.runFinalization()
    }
}

/**
 * 获取文件大小
 */
fun getFileSize(filePath: String): Long{
    return try{
        val file = File(filePath)
        // A missing file reports 0, the same value as an existing empty file.
        if(file.exists()){
            file.length()
        }else{
            0
        }
    }catch(e:Exception){
        loge("Platform", "Error getting file size: ${e.message}")
        0
    }
}

/**
 * 计算文件CRC32
 * offset: 起始偏移
 * length: 需要计算的字节数，-1表示到文件末尾
 */
fun calculateFileCrc32(filePath: String, offset: Long = 0, length: Long = -1): Long{
    return try{
        val file = File(filePath)
        // A missing file, a negative offset or an offset at or past the end returns 0 without
        // logging.
        if(!file.exists() || offset < 0){
            return 0
        }
        val fileSize = file.length()
        if(offset >= fileSize){
            return 0
        }
        val maxLength = fileSize - offset
        // A negative length means "to end of file"; for a 1000-byte file with offset 200, length
        // -1 covers 800 bytes and length 500 covers 500.
        val actualLength = if(length < 0) maxLength else minOf(length, maxLength)

        FileInputStream(file).use{input ->
            input.skip(offset)

            // Reads in 8 KB chunks, so memory use stays fixed whatever the file size.
            val buffer = ByteArray(8192)
            // Standard bitwise CRC-32: the register starts all ones, each byte is XORed into its
            // low bits and shifted right eight times with the reflected polynomial. The result is
            // inverted and masked to an unsigned Long.
            var crc32 = 0xFFFFFFFF.toInt()
            var remaining = actualLength
            while(remaining > 0){
                val toRead = minOf(buffer.size.toLong(), remaining).toInt()
                val read = input.read(buffer, 0, toRead)
                // Stops at end of stream, so the CRC covers only the bytes actually read.
                if(read <= 0)break

                for(i in 0 until read){
                    val byte = buffer[i].toInt() and 0xFF
                    crc32 = crc32 xor byte
                    for(j in 0 until 8){
                        // The mask is -1 when the low bit is set and 0 otherwise; here it only
                        // decides whether to XOR the polynomial after the shift.
                        val mask = -(crc32 and 1)
                        crc32 = crc32 ushr 1
                        if(mask != 0){
                            crc32 = crc32 xor 0xEDB88320.toInt()
                        }
                    }
                }
                remaining -= read
            }
            (crc32 xor 0xFFFFFFFF.toInt()).toLong() and 0xFFFFFFFFL
        }
    }catch(e:Exception){
        loge("Platform", "Error calculating CRC32: ${e.message}")
        0
    }finally{
        System.runFinalization()
    }
}

/**
 * 检查文件是否存在
 */
fun isFileExists(filePath: String): Boolean{
    // Unlike the helpers above, this lets any exception from File propagate.
    return File(filePath).exists()
}

fun writeToFile(sn: Int, filePath: String, data: ByteArray) {
    // Only hands the chunk and its sequence number to FileWriterManager; nothing is written to
    // disk in this function.
    FileWriterManager.INSTANCE.sendDataToProducer(sn, filePath, data)
}

/**
 * 获取文件已接收的包序号
 * @param filePath 文件路径
 * @return 已接收的包序号
 */
fun getReceivedSn(filePath: String): Long {
    // Widens the manager's Int sequence number to Long.
    return FileWriterManager.INSTANCE.getReceivedSn(filePath).toLong()
}

/**
 * 通知文件传输完成。
 * 先标记完成，再释放引用。
 */
fun notifyFileTransferComplete(filePath: String, onComplete: (Boolean) -> Unit) {
    FileWriterManager.INSTANCE.notifyFileTransferComplete(filePath)
    // onComplete is passed on to releaseFileBlocking, which decides when and with what result it
    // is invoked.
    FileWriterManager.INSTANCE.releaseFileBlocking(filePath, onComplete)
}

// 关闭某个文件操作
fun closeFileWriterHelper(filePath: String) {
    FileWriterManager.INSTANCE.closeFileWriterHelper(filePath)
}

// 用于资源清理
fun closeFileWriterManager() {
    FileWriterManager.INSTANCE.close()
}

/**
 * SPP connections are keyed by MAC address and UUID; the Boolean comes straight from
 * SBluetoothService.
 */
fun connect(macAddress:String, uuid:String, callback: OnSppConnectStateChangeListener?): Boolean{
    return SBluetoothService.instance.connect(macAddress, uuid, callback)
}

/**
 * The BLE variant also takes a dispatcher and returns no result.
 */
fun connectBle(macAddress:String, uuid:String, callback: OnSppConnectStateChangeListener?, dispatcher:MmiDispatcher){
    BleBluetoothService.instance.connect(macAddress, uuid, callback, dispatcher)
}

fun disconnect(macAddress:String, uuid:String){
    SBluetoothService.instance.disconnect(macAddress, uuid)
}

fun disconnectBle(macAddress:String){
    BleBluetoothService.instance.disconnect(macAddress)
}

fun sendCommand(macAddress:String, uuid:String, sData:ByteArray):Int{
    return SBluetoothService.instance.sendCommand(macAddress, uuid, sData)
}

fun sendBleCommand(macAddress:String, sData:ByteArray):Int{
    return BleBluetoothService.instance.sendCommand(macAddress, sData)
}

fun ensureMfiCallbackRegistered(macAddress: String, dispatcher: MmiDispatcher) {
    // Intentionally empty on Android.
}

fun registerMfiDispatcher(macAddress: String, dispatcher: MmiDispatcher) {
    // Intentionally empty on Android.
}

fun registerOtaDispatcher(macAddress: String, dispatcher: MmiDispatcher) {
    // Intentionally empty on Android.
}

/**
 * OTA payloads go through sendOTACommand, separate from the regular BLE sendCommand path.
 */
fun sendBleOtaCommand(macAddress: String, sData: ByteArray): Int{
    return BleBluetoothService.instance.sendOTACommand(macAddress, sData)
}

fun readCommand(macAddress:String, uuid:String): ByteArray?{
    return SBluetoothService.instance.readCommand(macAddress,uuid)
}

fun initApplicationContext(objects: Any){
    // The argument is cast unchecked, so anything other than an Application throws
    // ClassCastException.
    ApplicationContextHelper.application = objects as Application
}

fun logv(tag:String?, msg:String?){
    LogUtil.v(tag, msg)
}

fun logi(tag:String?, msg:String?){
    LogUtil.i(tag, msg)
}

fun loge(tag:String?, msg:String?){
    LogUtil.e(tag, msg)
}

fun logd(tag:String?, msg:String?){
    LogUtil.d(tag, msg)
}

fun logw(tag:String?, msg:String?){
    LogUtil.w(tag, msg)
}

fun registerLog(logListener: LogInterface, debug: Boolean){
    // The debug flag is passed to LogUtil.init with the listener; the log functions above all
    // delegate to LogUtil.
    LogUtil.init(logListener, debug)
}


/**
 * 将手机端生成的公钥传递给底层，底层执行非对称加密
 * @param appPrivateKey 手机端生成的私钥
 * @param devSharedKey 设备端生成的共享密钥
 * @param devPublicKeyHex 设备端生成的公钥 hex 字符串
 * @return 是否成功
 */
@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    InvalidKeySpecException::class
)
fun generateSessionKeyAndSave(
    appPrivateKey:String,
    devSharedKey:String,
    devPublicKeyHex:String,
    deviceMac:String
): Boolean{
    // Declared exceptions from the key operations are not caught here and reach the caller.
    return CryptoManager.generateSessionKeyAndSave(
        appPrivateKey,
        devSharedKey,
        devPublicKeyHex,
        deviceMac
    )
}

@OptIn(ExperimentalUnsignedTypes::class)
fun getPublicKey(): Pair<String, String>{
    return KeyManager.generateECDHKeyPair()
}

fun initDevDecrypt(
    deviceMac: String,
    fileId: String,
    encryptFileKey: ByteArray,
    sessionNonce: ByteArray,
    nonce: ByteArray
): Boolean {
    return CryptoManager.initDevDecrypt(
        deviceMac, fileId, encryptFileKey, sessionNonce, nonce
    )
}

fun decryptDataChunk(fileId: String,index: Int, dataChunk: ByteArray): ByteArray? {
    return CryptoManager.decryptDataChunk(fileId,index,dataChunk)
}


fun nativeDecodeFile(filePath: String, fileID: Int,listener: OnDecodeFileListener){
    DecodeAudioFileHelper.doDecodeFile(filePath, fileID,listener)
}

/**
 * 设置蓝牙数据线程管理者
 */
fun setBluetoothThreadManager(manager: BluetoothThreadManager) {
    // The same manager instance is given to both FileWriterManager and DecodeAudioFileHelper.
    FileWriterManager.INSTANCE.init(manager)
    DecodeAudioFileHelper.setBluetoothThreadManager(manager)
}

//获取开机后到当前的时间
fun elapsedRealtime(): Long{
    // Milliseconds since boot, including deep sleep, so it is unaffected by wall-clock changes.
    return SystemClock.elapsedRealtime()
}

fun startScanDevice(bleScan: Boolean, sppScan: Boolean, filters: ArrayList<String>, onReceiveBluetooth: OnReceiveBluetooth){
    // The two flags choose whether BLE scanning, SPP scanning or both run; filters and the
    // callback are passed through unchanged.
    DeviceFoundManagerImp.INSTANCE.startScanDevice(bleScan, sppScan, filters, onReceiveBluetooth)
}


fun stopScanDevice(){
    DeviceFoundManagerImp.INSTANCE.stopScan()
}

fun deleteLocalFile(filePath: String){
    AndroidUtils.deleteFile(filePath)
}
