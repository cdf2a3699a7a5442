/*
 * Single entry point for a raw byte chunk and its valid length.
 */
package com.dortevex.soundcore.spplink.service.dispatch

interface DispatchInterface {
    fun dispatchMsg(byteArray: ByteArray?, length: Int)
}
