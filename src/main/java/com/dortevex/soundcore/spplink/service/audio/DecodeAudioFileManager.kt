/*
 * Runs one file job at a time on the Bluetooth file-write thread and reports the outcome through
 * OnDecodeAudioFileListener. doDecodeFile marks the manager busy and numbers the job. The worker
 * checks that the file exists, then reports success with the same path without altering the file.
 * The busy flag is cleared in finally, but only if no newer job started meanwhile. Error code 1
 * means the file was missing; 100 means an exception was caught.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.utils.LogUtil
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class DecodeAudioFileManager {

    /**
     * Volatile because the worker thread clears this flag while other threads read it through
     * isDecodeJobFinished.
     */
    @Volatile
    private var isFinish: Boolean = true

    /**
     * Counts started jobs, so a finishing job can tell whether a listener callback has already
     * started the next one.
     */
    private val startedJobs = AtomicInteger(0)

    private var bluetoothThreadManager: BluetoothThreadManager? = null

    /**
     * Reports the source file as decoded to the listener; no decoding is performed here.
     */
    private fun decodeInOrder(sourceFile: File, fileID: Int, onDecodeAudioFileListener: OnDecodeAudioFileListener) {
        val localFilePath = sourceFile.path
        onDecodeAudioFileListener.onDecodeFileSuccess(localFilePath, fileID)
    }

    @Throws(IOException::class)
    private fun getDecodeFile(filePath: String): File {
        val newPath = filePath.replace(".bak", ".opus")
        val decodeFile = File(newPath)
        if (decodeFile.exists()) {
            decodeFile.delete()
        }
        decodeFile.createNewFile()
        return decodeFile
    }

    fun doDecodeFile(filePath: String, fileID: Int, onDecodeAudioFileListener: OnDecodeAudioFileListener) {
        isFinish = false
        val jobNumber = startedJobs.incrementAndGet()
        // If no thread manager was set, this block never runs and isFinish stays false.
        bluetoothThreadManager?.launchOnFileWriteThread {
            try {
                LogUtil.i(TAG, "Start decode file: $filePath")
                var file = File(filePath)
                if (!file.exists()) {
                    LogUtil.e(TAG, ("$filePath not found"))
                    onDecodeAudioFileListener.onDecodeFileError(filePath, fileID, 1)
                    return@launchOnFileWriteThread
                }

                decodeInOrder(file, fileID, onDecodeAudioFileListener)

                // Runs after the listener, which may already have started the next job.
                LogUtil.e(TAG, ("$filePath size ${file.length()}"))
            } catch (e: Exception) {
                LogUtil.e(TAG, ("decode error: ${e.message}"))
                onDecodeAudioFileListener.onDecodeFileError(filePath, fileID, 100)
            } finally {
                // Reset after the listener has already run, on both the success and the error
                // path, unless the listener has started a newer job.
                if (jobNumber == startedJobs.get()) {
                    isFinish = true
                }
            }
        }
    }

    internal fun isDecodeJobFinished() = isFinish

    fun setBluetoothThreadManager(bluetoothThreadManager: BluetoothThreadManager) {
        LogUtil.i(TAG, "DecodeAudioFileManager:$this setBluetoothThreadManager:$bluetoothThreadManager")
        this.bluetoothThreadManager = bluetoothThreadManager
    }

    companion object {
        const val TAG: String = "DecodeAudioFileManager filedata"
    }
}
