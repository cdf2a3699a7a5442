package com.ditchoom.buffer

import android.os.Parcelable
import java.nio.ByteBuffer

/**
 * Stand-in for the buffer library's JvmBuffer (com.ditchoom:buffer, which no registry here serves): the base of
 * ParcelableSharedMemoryBuffer, a ByteBuffer whose Parcelable form the subclass writes.
 */
abstract class JvmBuffer(val buffer: ByteBuffer) : Parcelable {
    fun position(newPosition: Int) { buffer.position(newPosition) }
    fun setLimit(newLimit: Int) { buffer.limit(newLimit) }
    open suspend fun close() {}
}
