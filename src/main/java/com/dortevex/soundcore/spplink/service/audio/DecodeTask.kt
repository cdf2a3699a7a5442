/*
 * Pairs a file path with a numeric file id as one immutable value.
 */
package com.dortevex.soundcore.spplink.service.audio

data class DecodeTask(val filePath: String, val fileId: Int)
