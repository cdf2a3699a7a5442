/*
 * Returns a new AuthHttpClientAndroid, each with its own OkHttpClient.
 */
package com.dortevex.soundcore.spplink.service.auth

fun getAndroidAuthHttpClient(): AuthHttpClient = AuthHttpClientAndroid()
