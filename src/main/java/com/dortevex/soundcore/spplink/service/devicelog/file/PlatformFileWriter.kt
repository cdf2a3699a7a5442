/*
 * Appends bytes to one file through a stream buffered at 32 KB. The stream opens lazily on the
 * first write, in append mode, so existing content is kept. close drops the stream, and a later
 * write reopens it and keeps appending.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class PlatformFileWriter(
    filePath: String,
) {
    private val file = File(filePath)
    private var outputStream: BufferedOutputStream? = null

    /**
     * Parent folders are made at construction, so opening the stream later finds its directory.
     */
    init {
        // 确保目录存在
        file.parentFile?.mkdirs()
    }

    private fun openStream() {
        if (outputStream == null) {
            outputStream = BufferedOutputStream(
                FileOutputStream(file, true),
                32 * 1024,
            )
        }
    }

    /**
     * 关闭文件流
     */
    fun close() {
        outputStream?.close()
        outputStream = null
    }

    /**
     * 刷新流
     */
    fun flush() {
        outputStream?.flush()
    }

    /**
     * 写入数据到文件末尾
     * @param data 要写入的数据
     */
    fun write(data: ByteArray, offset: Int, length: Int) {
        if (outputStream == null) {
            openStream()
        }

        outputStream?.write(data, offset, length)
    }
}
