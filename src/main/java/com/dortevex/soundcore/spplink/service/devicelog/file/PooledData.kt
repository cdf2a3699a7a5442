/*
 * A reusable fixed-size byte buffer. length marks how many leading bytes hold data, and next links
 * free nodes inside the pool's list.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

class PooledData(
    val buffer: ByteArray,  // 固定大小的数据缓冲区
    var length: Int = 0       // 实际数据长度
) {
    companion object {
        private const val TAG = "PooledData"
    }
    
    // 链表结构：指向下一个可用节点
    internal var next: PooledData? = null
    
    /**
     * 重置对象状态，准备重用
     */
    fun reset() {
        CommonLogUtil.i(TAG, "Resetting PooledData, previous length: $length")
        length = 0
        next = null
    }
}
