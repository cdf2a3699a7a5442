/*
 * Holds shared error code constants, such as the audio decode failure code.
 */
package com.dortevex.soundcore.spplink

class SoundcodeErrorCode {
    companion object{
        //解码失败
        const val DECODE_AUDIO_FILE_ERROR = 100;
    }
}
