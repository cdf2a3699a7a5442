/*
 * Builds and checks one-byte additive checksums for command frames. getWithCheckSumData appends
 * the checksum of a payload as a trailing byte. isLegallyCmd and isNewLegallyCmd recompute the sum
 * over all bytes but the last and compare it with that trailing byte. getNewCheckSum sums only a
 * sub-range and returns 0 instead of throwing when the range is bad. getCheckSumForLong keeps the
 * whole total in a Long and returns it as hex text.
 */
package com.dortevex.soundcore.spplink.utils

object CheckSumUtil {
    /**
     * 获取校验和值
     */
    fun getCheckSum(data: ByteArray?): Byte {
        val realData = data ?: return (0).toByte()
        var checksum = 0
        for (aRealData in realData) {
            checksum += BytesUtil.byteToInt(aRealData)
        }
        return BytesUtil.intToByte(checksum)
    }
    fun getCheckSumForLong(data: ByteArray?): String {
        val realData = data ?: return "0"
        var checksum = 0L
        for (aRealData in realData) {
            checksum += BytesUtil.byteToInt(aRealData)
        }
        // The total is accumulated in a Long, so it is not narrowed to a byte; orEmpty turns a
        // null hex result into "".
        return BytesUtil.bytesToHexString(BytesUtil.longToByteArray(checksum)).orEmpty()
    }

    /**
     * 计算数组某一段的校验和
     */
    fun getNewCheckSum(data: ByteArray?, offset: Int, length: Int): Byte {
        var checksum = 0
        // Any invalid range, including length 0, yields 0 rather than an exception.
        if (data == null || offset < 0 || length <= 0 || offset + length > data.size) {
            return 0.toByte()
        }
        val end = offset + length
        for (i in offset until end) {
            checksum += BytesUtil.byteToInt(data[i])
        }
        return BytesUtil.intToByte(checksum)
    }

    /**
     * 给数据添加校验码
     */
    fun getWithCheckSumData(data: ByteArray?): ByteArray? {
        val realData = data ?: return null
        val cmdLength = realData.size
        var cmdCheckSum = ByteArray(cmdLength + 1)
        System.arraycopy(realData, 0, cmdCheckSum, 0, cmdLength)
        // The copy is one byte longer, and the checksum of the original payload fills that last
        // slot; the input array is left unchanged.
        cmdCheckSum[cmdLength] = getCheckSum(realData)
        return cmdCheckSum
    }

    /**
     * 校验数据是否合法
     */
    fun isLegallyCmd(withChecksumData: ByteArray?): Boolean {
        val realData = withChecksumData?.takeIf { it.isNotEmpty() } ?: return false
        val cmdLength = realData.size - 1
        val cmdCheckSum = ByteArray(cmdLength)
        System.arraycopy(realData, 0, cmdCheckSum, 0, cmdLength)
        val checksum = getCheckSum(cmdCheckSum)
        return checksum == realData[cmdLength]

    }

    /**
     * 校验数据是否合法,使用最新的校验方法
     */
    fun isNewLegallyCmd(data: ByteArray?): Boolean {
        if (data == null || data.isEmpty()) return false
        val cmdLength = data.size
        // For a one-byte array the range length is 0, so the sum is 0 and the frame passes only if
        // its single byte is 0.
        val checksum = getNewCheckSum(data, 0, data.size - 1)
        return checksum == data[cmdLength - 1]
    }

}
