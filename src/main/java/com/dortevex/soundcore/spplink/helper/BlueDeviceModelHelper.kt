/*
 * Turns BLE scan results into BleDeviceModel objects and drops anything that fails its
 * advertisement checks. transferBle runs the checks in order: the first service UUID prefix, the
 * manufacturer data length, an optional six-byte mark, then the full product UUID via
 * getProductCodeByDevice, returning null on the first failure. The companion forwards to one
 * shared INSTANCE, so lotDeviceServiceUUidList accumulates across every call made through it.
 */
package com.dortevex.soundcore.spplink.helper

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.dortevex.soundcore.spplink.model.BleDeviceModel
import com.dortevex.soundcore.spplink.model.BlueDeviceModel
import com.dortevex.soundcore.spplink.utils.AndroidUtils
import com.dortevex.soundcore.spplink.utils.BytesUtil
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.LogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import java.util.Locale

@SuppressLint("NewApi")
class BlueDeviceModelHelper {
    companion object {
        val INSTANCE = BlueDeviceModelHelper()
        val TAG = "BlueDeviceModelHelper"
        fun transfer(blueDevice: BluetoothDevice?): BlueDeviceModel {
            return INSTANCE.transfer(blueDevice)
        }

        fun transferBle(blueDevice: ScanResult): BleDeviceModel? {
            return INSTANCE.transferBle(blueDevice)
        }

    }

    /**
     * Collects the uuidPre values of advertisements whose mark reads "soundc", each added at most
     * once; only transferBle writes to it.
     */
    private var lotDeviceServiceUUidList = mutableListOf<String>()
    fun transfer(blueDevice: BluetoothDevice?): BlueDeviceModel {
        return BlueDeviceModel()
    }

    /**
     * Uppercases one character at a time with Char.uppercaseChar, which ignores locale, and leaves
     * digits and separators as they are; e.g. "a1:bc:0d" becomes "A1:BC:0D", and empty input gives
     * an empty string.
     */
    fun replaceLowerCaseWithUpperCase(input: String): String {
        val result = StringBuilder()
        for (c in input.toCharArray()) {
            if (c.isLowerCase()) {
                result.append(c.uppercaseChar())
            } else {
                result.append(c)
            }
        }
        return result.toString()
    }
    /**
     * Every rejected advertisement yields null rather than a partial model, so callers must handle
     * null.
     */
    fun transferBle(result: ScanResult): BleDeviceModel? {
        val serviceUuids = result.scanRecord?.serviceUuids
        if (!serviceUuids.isNullOrEmpty()) {
            var firstUuid = result.scanRecord?.serviceUuids?.get(0).toString()
            // Keeps only the text before the first dash, uppercased with the default locale; e.g.
            // "0000abcd-..." gives "0000ABCD".
            val preUUID = result.scanRecord?.serviceUuids?.get(0).toString().split("-")[0].uppercase(Locale.getDefault())
            val preUUIDStart = preUUID.startsWith("DAF5")
            // Only prefixes starting with "DAF5" go through BytesUtil.reverseHexString; all others
            // reach the suffix test unchanged.
            val uuidPre = if(preUUIDStart) {
                BytesUtil.reverseHexString(preUUID)
            } else preUUID
            if (!uuidPre.endsWith("F5DA")) {
                CommonLogUtil.w(TAG, "UUID is not soundcore (preUUID=$uuidPre)")
                return null
            }
            val manufacturerSpecificData = result.scanRecord?.manufacturerSpecificData
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() != 0) {
                val advName = result.scanRecord?.deviceName;
                // Only the first manufacturer entry is read: its key, named productId here, is the
                // manufacturer id, and any further entries are ignored.
                val productId = manufacturerSpecificData.keyAt(0)
                val manufacturerData = manufacturerSpecificData.get(productId)!!
                if (manufacturerData.isEmpty() || manufacturerData.size < 4) {
                    CommonLogUtil.w(TAG, "manufacturerData is empty or size < 4 (size=${manufacturerData.size})")
                    return null
                }
                // manufacturer id (little endian) followed by the manufacturer payload
                var byteArr = byteArrayOf((productId and 0xff).toByte(), (productId shr 8 and 0xff).toByte()) + manufacturerData
                // byteToMac reads from offset 0, where the two id bytes come first; e.g. productId
                // 0x1234 puts 0x34 and then 0x12. Payload byte i sits at byteArr index i + 2, so
                // after the length check byteArr holds at least 6 bytes.
                val macAddress = replaceLowerCaseWithUpperCase(BytesUtil.byteToMac(byteArr, 0).orEmpty())
                CommonLogUtil.i(TAG, "macAddress=${toLogSafeMac(macAddress)}, preUUID=$uuidPre, advName=${advName}")
                var deviceColor = "0"
                var deviceBindStatus = 0.toUByte()
                var channelID = "0"
                // byteArr[6] packs three fields: color is "1" when bits 0x70 equal 0x10, bit 0x80
                // is the bind flag, and the low nibble is the channel; e.g. 0xA9 gives color "0",
                // bind 0x80, channel "9", while 0x9A gives color "1", bind 0x80, channel "10".
                if (byteArr.size > 6) {
                    deviceColor = if (byteArr[6].toInt().and(0x70) == 0x10) "1" else "0"
                    deviceBindStatus = byteArr[6].toInt().and(0x80).toUByte()
                    channelID = byteArr[6].toInt().and(0x0f).toUByte().toString()
                }
                // byteArr 8 until 14 (payload bytes 6 to 11) is read as UTF-8; a mark of "soundc"
                // is recorded and null is returned for that result.
                if (byteArr.size >= 14) {
                    val mark = BytesUtil.bytesToString(byteArr.copyOfRange(8, 14), "UTF-8")
                    CommonLogUtil.i(TAG,"mark=${mark}")
                    if(mark == "soundc") {
                        if(!lotDeviceServiceUUidList.contains(uuidPre) && uuidPre.isNotEmpty()) {
                            lotDeviceServiceUUidList.add(uuidPre!!)
                            CommonLogUtil.d(TAG, "soundc add preUUID=${uuidPre}")
                        }
                        return null
                    }
                }
                CommonLogUtil.i(TAG, "deviceColor=${deviceColor}")
                val device = BleDeviceModel()
                // Results whose service UUID list lacks the UUID matched in getProductCodeByDevice
                // are dropped here, after the mark check.
                var productCode = getProductCodeByDevice(result)
                if (productCode != "D3200") {
                    return null
                }
                val sppMacAddress = AndroidUtils.convertBleMacToSppMac(result.device.address)
                device.deviceName = advName ?: ""
                device.productCode = productCode
                device.deviceColor = deviceColor
                device.uuid = firstUuid
                device.macAddress = macAddress
                device.sppMacAddress = sppMacAddress
                device.channelID = channelID
                device.rssi = result.rssi
                val bindingStatus = if (deviceBindStatus.toInt() != 0) "1" else "0"
                device.bindingStatus = bindingStatus
                CommonLogUtil.d(
                    TAG, "onScanResult success: advName=${advName}, macAddress=${toLogSafeMac(macAddress)}, productCode=${
                        productCode
                    }, preUUID=${uuidPre}, sppMacAddress=${toLogSafeMac(sppMacAddress)}, uuid=$firstUuid, deviceBindStatus=${deviceBindStatus}, channelID:${channelID}"
                )
                return device
            } else {
                CommonLogUtil.w(TAG, "manufacturerSpecificData is empty")
                return null
            }
        } else {
            CommonLogUtil.w(TAG, "UUID is empty")
            return null
        }
    }

    /**
     * Checks every advertised service UUID case-insensitively, unlike the prefix test in
     * transferBle, which looks only at the first; returns "D3200" on a match and "" otherwise,
     * including for a null or empty list.
     */
    private fun getProductCodeByDevice(blueDevice: ScanResult): String {
        val uuidList = blueDevice.scanRecord?.serviceUuids
        if (!uuidList.isNullOrEmpty()) {
            for(i in uuidList) {
                val uuid = i.toString()
                if (uuid.equals("020cf5da-0000-1000-8000-00805f9b34fb", ignoreCase = true)) {
                    CommonLogUtil.i(TAG, "getProductCodeByDevice found matching uuid=$uuid")
                    return "D3200"
                }
            }
        }
        return ""
    }
    /**
     * Same comparison as getProductCodeByDevice, but only against the first service UUID, and it
     * logs through LogUtil.
     */
    private fun getProductCodeByDeviceOLD(blueDevice: ScanResult): String {
        val uuid = blueDevice.scanRecord?.serviceUuids?.getOrNull(0)?.toString() ?: ""
        LogUtil.i(TAG, "getProductCodeByDevice uuid ${uuid}")
        if(uuid.equals("020cf5da-0000-1000-8000-00805f9b34fb", ignoreCase = true)) return "D3200"
        return ""
    }
}
