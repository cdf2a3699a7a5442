/*
 * Queues decode requests in front of one shared DecodeAudioFileManager, so the manager is handed
 * one file at a time. A request starts at once when the manager reports finished; otherwise it
 * waits in first-in, first-out order. Each success or error callback removes the caller's listener
 * and starts the next queued job. Listeners are keyed by file path, and the helper itself is the
 * listener the manager reports to.
 */
package com.dortevex.soundcore.spplink.service.audio

import com.dortevex.soundcore.spplink.service.audio.listener.OnDecodeFileListener
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DecodeAudioFileHelper private constructor() : OnDecodeAudioFileListener {

    private val mDecodeJobList: MutableList<DecodeTask> = CopyOnWriteArrayList()
    private val mDecodeJobCallback: MutableMap<String, OnDecodeFileListener> = ConcurrentHashMap()

    companion object {
        val TAG: String = "DecodeAudioFileHelper"

        private val instance = DecodeAudioFileHelper()

        // ---- entry points delegating to the shared instance ----

        fun doDecodeFile(filePath: String, fileID: Int, listener: OnDecodeFileListener) {
            instance.addJob(filePath, fileID, listener)
        }

        // Must be set before any job is added. Without a thread manager, doDecodeFile marks the
        // manager busy but runs nothing, so every later request only queues.
        fun setBluetoothThreadManager(bluetoothThreadManager: BluetoothThreadManager) {
            instance.setBluetoothThreadManager(bluetoothThreadManager)
        }
    }

    private val mDecodeJob = DecodeAudioFileManager()

    private fun addJob(filePath: String, fileID: Int, listener: OnDecodeFileListener) {
        // Keyed by path, so a second request for the same path replaces the first listener, and
        // that first listener then never hears back.
        mDecodeJobCallback[filePath] = listener
        if (mDecodeJob.isDecodeJobFinished()) {
            CommonLogUtil.i(TAG, "start decode audio file: $filePath")
            mDecodeJob.doDecodeFile(filePath, fileID, this)
        } else {
            mDecodeJobList.add(DecodeTask(filePath, fileID))
            CommonLogUtil.i(TAG, "last decode job is running, add to task: $filePath")
        }
    }

    private fun doNextJob() {
        if (mDecodeJobList.isEmpty()) {
            CommonLogUtil.i(TAG, "no more job, return")
            return
        }
        val task = mDecodeJobList.removeAt(0)
        CommonLogUtil.i(TAG, "do next job: ${task.filePath}")
        mDecodeJob.doDecodeFile(task.filePath, task.fileId, this)
    }

    override fun onDecodeFileError(filePath: String, fileID: Int, errorCode: Int) {
        mDecodeJobCallback.remove(filePath)?.onDecodeFileError(filePath, fileID, errorCode)
        doNextJob()
    }

    override fun onDecodeFileMarkers(filePath: String, fileID: Int, markerTimes: IntArray) {
        // Markers leave the listener registered, because a success or error callback is still to
        // come.
        mDecodeJobCallback[filePath]?.onDecodeFileMarkers(fileID, markerTimes)
    }

    override fun onDecodeFileSuccess(filePath: String, fileID: Int) {
        mDecodeJobCallback.remove(filePath)?.onDecodeFileSuccess(filePath, fileID)
        doNextJob()
    }

    fun setBluetoothThreadManager(bluetoothThreadManager: BluetoothThreadManager) {
        mDecodeJob.setBluetoothThreadManager(bluetoothThreadManager)
    }
}
