/*
 * Callback contract that receives a byte buffer together with its length.
 */
package com.dortevex.soundcore.spplink.service.link

interface MmiDispatcher {
    fun dispatch(data: ByteArray?, length: Int)
}
