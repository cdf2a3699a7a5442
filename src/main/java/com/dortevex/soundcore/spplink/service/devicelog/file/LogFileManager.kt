/*
 * Keeps one streaming writer per log file inside a folder for one device, named from the MAC
 * address. Construction makes sure that folder exists. Callers must call createWriter for a file
 * name before writeToFile, because a write to a missing or inactive writer is logged and dropped.
 * Every method shares one map keyed by full file path, and this class adds no locking around it.
 * closeWriter and closeAll remove the entries they close, so a later createWriter opens a fresh
 * writer.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import com.dortevex.soundcore.spplink.utils.CommonLogUtil

class LogFileManager(
    val macAddress: String,
    directoryPath: String
) {
    companion object {
        private const val TAG = "LogFileManager"
    }

    /**
     * Example: directoryPath "/logs/" and MAC "AA:BB:CC" give "/logs/AA-BB-CC". Trimming the
     * trailing slash avoids a double slash.
     */
    private val logDirectoryPath: String = directoryPath.trimEnd('/') + "/" + macAddress.replace(":", "-")
    private val directoryManager = PlatformDirectoryManager()

    /**
     * This block runs in declaration order, after logDirectoryPath and directoryManager are set.
     * Moving it above them would make it read uninitialised fields.
     */
    init {
        val exists = directoryManager.directoryExists(logDirectoryPath)
        if (exists.not()) {
            CommonLogUtil.i(TAG, "Directory does not exist, creating: $logDirectoryPath")
            directoryManager.createDirectories(logDirectoryPath)
        }
    }

    /**
     * Keys are full paths from getFilePath, not bare file names.
     */
    private val writerMap = mutableMapOf<String, StreamingFileWriter>()

    private fun getFilePath(fileName: String): String {
        return "$logDirectoryPath/$fileName"
    }

    fun closeAll() {
        CommonLogUtil.i(TAG, "Closing up all writers (${writerMap.size} files)")
        for ((_, writer) in writerMap) {
            writer.close()
        }
        // Clearing after closing means any later createWriter builds a new writer instead of
        // returning a closed one.
        writerMap.clear()
    }

    fun closeWriter(fileName: String?, onClosed: (() -> Unit)? = null) {
        if (fileName.isNullOrEmpty()) {
            CommonLogUtil.e(TAG, "File name is null or empty, cannot close writer.")
            return
        }

        val filePath = getFilePath(fileName)

        // If no writer is registered for this name, nothing is closed and onClosed is never
        // called.
        writerMap.remove(filePath)?.let {
            CommonLogUtil.i(TAG, "Closing writer for file: $filePath")
            it.close(onClosed)
        }
    }

    fun createWriter(fileName: String?): StreamingFileWriter? {
        if (fileName.isNullOrEmpty()) {
            CommonLogUtil.e(TAG, "File name is null or empty, cannot create writer.")
            return null
        }

        val filePath = getFilePath(fileName)

        val existingWriter = writerMap[filePath]
        // An active writer is returned as is, so repeated calls for the same name share one
        // writer.
        if (existingWriter != null && existingWriter.isActive()) {
            CommonLogUtil.i(TAG, "Reusing existing writer for file: $filePath")
            return existingWriter
        }
        // An inactive entry is closed and dropped before a new writer replaces it under the same
        // path.
        if (existingWriter != null && !existingWriter.isActive()) {
            CommonLogUtil.i(TAG, "Cleaning up inactive writer for file: $filePath")
            existingWriter.close()
            writerMap.remove(filePath)
        }

        CommonLogUtil.i(TAG, "Creating new writer for file: $filePath")
        val writer = StreamingFileWriter(filePath)
        // The writer is started before it is stored, because writeToFile rejects writers that are
        // not active.
        writer.start()
        writerMap[filePath] = writer
        return writer
    }

    /**
     * By default length covers the whole array.
     */
    fun writeToFile(fileName: String?, data: ByteArray, length: Int = data.size) {
        if (fileName.isNullOrEmpty()) {
            CommonLogUtil.e(TAG, "File name is null or empty, cannot write data.")
            return
        }

        val filePath = getFilePath(fileName)

        // A writer is never created here, so data for a name without one is lost.
        val writer = writerMap[filePath] ?: run {
            CommonLogUtil.e(TAG, "Writer not found for file: $filePath. Call getWriter first.")
            return
        }

        if (!writer.isActive()) {
            CommonLogUtil.e(TAG, "Writer not active for file: $filePath. Call start() first.")
            return
        }

        writer.write(data, length)
    }
}
