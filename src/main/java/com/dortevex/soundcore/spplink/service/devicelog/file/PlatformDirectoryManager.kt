/*
 * Thin java.io.File wrappers that test whether a path exists and create it with any missing
 * parents.
 */
package com.dortevex.soundcore.spplink.service.devicelog.file

import java.io.File

class PlatformDirectoryManager {
    fun createDirectories(directoryPath: String): Unit {
        File(directoryPath).mkdirs()
    }

    fun directoryExists(directoryPath: String): Boolean = File(directoryPath).exists()
}
