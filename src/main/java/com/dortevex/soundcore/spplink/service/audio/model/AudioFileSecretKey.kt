/*
 * Bundles three byte arrays of key material with the info of the file they belong to, and defines
 * equality and hashing by array contents rather than by array identity.
 */
package com.dortevex.soundcore.spplink.service.audio.model

data class AudioFileSecretKey(
    var nonce: ByteArray,
    var encryptedFileKey: ByteArray,
    var sessionNonce: ByteArray,
    var fileInfoModel: FileInfoModel
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        other as AudioFileSecretKey

        if (!nonce.contentEquals(other.nonce)) return false
        if (!encryptedFileKey.contentEquals(other.encryptedFileKey)) return false
        if (!sessionNonce.contentEquals(other.sessionNonce)) return false
        // endTime is never compared, so two keys whose file infos differ only in endTime count as
        // equal.
        if (fileInfoModel.time != other.fileInfoModel.time) return false
        if (fileInfoModel.size != other.fileInfoModel.size) return false
        if (fileInfoModel.duration != other.fileInfoModel.duration) return false
        if (fileInfoModel.code != other.fileInfoModel.code) return false

        return true
    }

    /**
     * Hashes exactly the fields that equals compares, leaving out endTime, so equal keys always
     * get equal hashes; contentHashCode matches contentEquals for the arrays.
     */
    override fun hashCode(): Int {
        var result = fileInfoModel.time.hashCode()
        result = 31 * result + fileInfoModel.size.hashCode()
        result = 31 * result + fileInfoModel.duration.hashCode()
        result = 31 * result + fileInfoModel.code.hashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + encryptedFileKey.contentHashCode()
        result = 31 * result + sessionNonce.contentHashCode()
        return result
    }
}
