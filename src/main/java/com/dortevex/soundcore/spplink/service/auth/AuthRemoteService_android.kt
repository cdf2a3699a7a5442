package com.dortevex.soundcore.spplink.service.auth

actual fun getAndroidAuthHttpClient(): AuthHttpClient = AuthHttpClientAndroid()
