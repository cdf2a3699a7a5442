/*
 * Declares a shared prefix constant for WiFi error text.
 */
package com.dortevex.soundcore.spplink.service.wifi

const val WIFI_ERROR_PREFIX = "[WiFi-Error]"
