package com.dortevex.soundcore.spplink

import android.os.Build

/**
 * Builds one summary string of the Android version and device fields from Build.
 */
fun getSystemInfo() = "Platform=Android, SDK_INT=${Build.VERSION.SDK_INT}, Release=${Build.VERSION.RELEASE}, Manufacturer=${Build.MANUFACTURER}, Brand=${Build.BRAND}, Model=${Build.MODEL}"
