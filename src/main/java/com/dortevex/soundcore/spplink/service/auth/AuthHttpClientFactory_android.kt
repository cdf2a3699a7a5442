package com.dortevex.soundcore.spplink.service.auth

/** Android 工厂方法 */
fun createAuthHttpClient(): AuthHttpClient = AuthHttpClientAndroid()
