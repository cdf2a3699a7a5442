/*
 * Mutable holder for SPP settings; bufferSize defaults to 1024.
 */
package com.dortevex.soundcore.spplink.service.spp

class SppConfig {
    /** Buffer size */
    var bufferSize: Int = 1024

}
