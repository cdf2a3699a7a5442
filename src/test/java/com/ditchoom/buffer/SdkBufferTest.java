/*
 * Maps 64 bytes of shared memory, fills part of the mapping, sends the wrapper through a Parcel
 * and reads it back through CREATOR. A write made afterwards through the first mapping must show
 * in the restored buffer.
 */
package com.ditchoom.buffer;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.SharedMemory;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A ParcelableSharedMemoryBuffer written to a Parcel comes back mapping the same memory, position and limit. */
@RunWith(RobolectricTestRunner.class)
public class SdkBufferTest {
    @Test public void throughParcel() throws Exception {
        SharedMemory memory = SharedMemory.create("sdk-test", 64);
        ByteBuffer mapped = memory.mapReadWrite();
        mapped.put(new byte[] {1, 2, 3, 4, 5});
        mapped.limit(40);
        Parcel parcel = Parcel.obtain();
        new ParcelableSharedMemoryBuffer(mapped, memory).writeToParcel(parcel, 0);
        // Rewinds the parcel to 0 so createFromParcel reads from the start of what writeToParcel
        // wrote. Without it, reading would begin past the written data.
        parcel.setDataPosition(0);
        ParcelableSharedMemoryBuffer back = ParcelableSharedMemoryBuffer.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(5, back.getBuffer().position());
        assertEquals(40, back.getBuffer().limit());
        // Index 2 holds the third byte put, 3. An absolute get leaves the restored position at 5.
        assertEquals(3, back.getBuffer().get(2));
        // This absolute put at 9 lies past position 5 but inside limit 40. It is made after the
        // parcel is recycled, so only a shared mapping can carry it into back.
        mapped.put(9, (byte) 77);
        assertEquals(77, back.getBuffer().get(9));
    }
}
