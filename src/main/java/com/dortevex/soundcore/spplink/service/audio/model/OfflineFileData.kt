/*
 * Summarises a file count, their infos, and the timestamp and duration of the current transport
 * file, with a text form.
 */
package com.dortevex.soundcore.spplink.service.audio.model

data class OfflineFileData(
    var fileCount:Int = 0,
    var fileInfoList : List<FileInfoModel> = emptyList(),
    var currTransportFileTimestamp: UInt = 0u,
    var currTransportFileDuration: Int = 0
){
    override fun toString(): String {
        var infoStr =  ""
        // Iterates a copy of the list and appends each info's map text, so codes never appear.
        fileInfoList.toList().forEach { infoStr += it.toMap() }
        return "fileCount:$fileCount, currTransportFileTimestamp:${currTransportFileTimestamp}, currTransportFileDuration:${currTransportFileDuration}fileInfoList:${infoStr}"
    }
}
