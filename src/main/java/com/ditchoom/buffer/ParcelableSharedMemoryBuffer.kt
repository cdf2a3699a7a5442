/*
 * Wraps a ByteBuffer mapped from an Android SharedMemory region so the buffer can cross a Parcel.
 * writeToParcel writes the SharedMemory, then the buffer's position, then its limit. CREATOR reads
 * them back in that order, maps the region read-write and restores the position and then the
 * limit. close releases the wrapped buffer first and the shared memory after it.
 */
package com.ditchoom.buffer

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.SharedMemory
import java.nio.ByteBuffer

class ParcelableSharedMemoryBuffer(
    buffer: ByteBuffer,
    private val sharedMemory: SharedMemory,
) : JvmBuffer(buffer) {
    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // The flags argument is not forwarded; the SharedMemory is always written with flags 0.
        dest.writeParcelable(sharedMemory, 0)
        // Position and limit must follow the SharedMemory in this order, because createFromParcel
        // reads them back in exactly this sequence.
        dest.writeInt(buffer.position())
        dest.writeInt(buffer.limit())
    }

    override suspend fun close() {
        super.close()
        sharedMemory.close()
    }

    /**
     * Reports a file descriptor in the contents, because the SharedMemory written above carries
     * one.
     */
    override fun describeContents(): Int = Parcelable.CONTENTS_FILE_DESCRIPTOR

    companion object {
        @JvmField
        @Suppress("KotlinConstantConditions")
        val CREATOR: Parcelable.Creator<ParcelableSharedMemoryBuffer> =
            object : Parcelable.Creator<ParcelableSharedMemoryBuffer> {
                override fun createFromParcel(parcel: Parcel): ParcelableSharedMemoryBuffer {
                    val sharedM =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // API 33 and later use the typed readParcelable overload; older
                            // releases fall back to the deprecated untyped one below.
                            parcel.readParcelable(javaClass.classLoader, SharedMemory::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            parcel.readParcelable<SharedMemory>(javaClass.classLoader)
                        })!!
                    return ParcelableSharedMemoryBuffer(
                        sharedMemory = sharedM,
                        buffer = sharedM.mapReadWrite(),
                    ).apply {
                        // Reads consume the two ints in the order writeToParcel wrote them:
                        // position first, then limit.
                        position(parcel.readInt())
                        setLimit(parcel.readInt())
                    }
                }

                override fun newArray(size: Int): Array<ParcelableSharedMemoryBuffer?> = arrayOfNulls(size)
            }
    }
}
