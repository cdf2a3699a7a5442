/*
 * Helpers for Bluetooth addresses and file cleanup, kept in the companion object so callers need
 * no instance. A scan result matches only when its first service UUID passes a prefix check and
 * its first manufacturer entry has at least four bytes. The manufacturer id is then placed before
 * those bytes, and the whole array is read as a MAC address and compared with the expected one.
 */
package com.dortevex.soundcore.spplink.utils

import android.bluetooth.le.ScanResult
import android.text.TextUtils
import java.io.File
import java.util.Locale

class AndroidUtils {

    companion object{
        const val TAG = "AndroidUtils"

        fun deleteFile(filePath: String) {
            val file = File(filePath)
            if (file.exists()) {
                file.delete()
                LogUtil.e("TransportAudioFileHelper", "delete file: $filePath")
            }
        }

        /**
         * Keeps everything except the last two characters, separator included, and replaces them
         * with the hex of the last octet minus one. If byteToInt gives 16 for "10", then
         * "AA:BB:CC:DD:EE:10" becomes "AA:BB:CC:DD:EE:0F". If the last part is not two characters,
         * hexToByte throws.
         */
        fun convertBleMacToSppMac(address: String): String {
            var sppMacEnd =
                BytesUtil.byteToInt(address.substringAfterLast(":").hexToByte()) - 1
            var sppMacPrev = address.substring(0, address.length - 2)
            return "$sppMacPrev${sppMacEnd.toByte().toHexString().uppercase()}"
        }

        /**
         * Returns false rather than throwing when the scan record, its UUID list or its
         * manufacturer data is missing or empty, or when the UUID prefix fails the check.
         */
        fun getMacAddressFromScanResult(mac: String?, result: ScanResult?): Boolean {
            if (result == null || result.scanRecord == null) {
                return false
            }

            if (result.scanRecord?.manufacturerSpecificData == null || result.scanRecord == null || result.scanRecord!!
                    .serviceUuids == null
            ) {
                return false
            }
            if (result.scanRecord != null && result.scanRecord?.serviceUuids != null) {
                if (result.scanRecord?.serviceUuids?.isEmpty() == true) {
                    return false
                }
            }
            var preUUID = if (result.scanRecord == null || result.scanRecord?.serviceUuids == null ||
                result.scanRecord?.serviceUuids?.isEmpty() == true) {
                CommonLogUtil.w(TAG, "preUUID is empty")
                ""
            } else {
                var uuidPrefix = (result.scanRecord?.serviceUuids?.get(0).toString())
                    .split("-".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0].uppercase(Locale.getDefault())
                // Only the first dash-separated group of the first UUID is checked. A group
                // starting with DAF5 is first passed through reverseHexString.
                if (uuidPrefix.startsWith("DAF5")) {
                    uuidPrefix = BytesUtil.reverseHexString(uuidPrefix)
                }

                if (!uuidPrefix.endsWith("F5DA")) {
                    CommonLogUtil.d(TAG, "UUID is not soundcore (preUUID=$uuidPrefix)")
                    return false
                }
                uuidPrefix
            }

            val manufacturerData = result.scanRecord?.manufacturerSpecificData

            if (manufacturerData == null || manufacturerData.size() == 0) {
                CommonLogUtil.d(TAG, "manufacturerSpecificData is empty")
                return false
            }

            // Only the first manufacturer entry is used.
            val manufacturerId = manufacturerData.keyAt(0)
            val rawData = manufacturerData[manufacturerId]

            if (rawData == null || rawData.isEmpty() || rawData.size < 4) {
                CommonLogUtil.d(TAG, "manufacturerData is empty or size < 4 (size=${rawData?.size ?: 0})")
                return false
            }
            // The id is written low byte first, so 0x1234 becomes 0x34, 0x12 ahead of the raw
            // data. With the minimum four raw bytes, the array holds six bytes.
            val manufacturerIdBytes = ByteArray(2)
            manufacturerIdBytes[0] = (manufacturerId and 0xFF).toByte()
            manufacturerIdBytes[1] = (manufacturerId shr 8 and 0xFF).toByte()
            val macAddrBytes = ByteArray(manufacturerIdBytes.size + rawData.size)
            System.arraycopy(manufacturerIdBytes, 0, macAddrBytes, 0, 2)
            System.arraycopy(rawData, 0, macAddrBytes, 2, rawData.size)
            val extractedMac = replaceLowerCaseWithUpperCase(BytesUtil.byteToMac(macAddrBytes, 0))
            val isMatch = TextUtils.equals(extractedMac, mac)
            CommonLogUtil.d(TAG, "MAC match check: extracted=${extractedMac.toLogSafeMac()}, " +
                    "expected=${mac.toLogSafeMac()}, preUUID=$preUUID, match=$isMatch")
            return isMatch
        }

        /**
         * Uppercases one character at a time with Character.toUpperCase, so the default locale has
         * no effect. A null input returns null.
         */
        fun replaceLowerCaseWithUpperCase(input: String?): String? {
            if (input == null) return null
            val builder = StringBuilder()
            for (c in input.toCharArray()) {
                if (Character.isLowerCase(c)) {
                    builder.append(Character.toUpperCase(c))
                } else {
                    builder.append(c)
                }
            }
            return builder.toString()
        }

    }


}
