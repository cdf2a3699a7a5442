package com.dortevex.soundcore.spplink.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 存储；context 不是 Context 时，读取返回默认值，写入被忽略。
 */
class PersistentStorageImpl(context: Any?) {

    private val prefs: SharedPreferences? =
        (context as? Context)?.getSharedPreferences("soundcore_sdk_storage", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) { prefs?.edit()?.putString(key, value)?.apply() }
    fun getString(key: String, defaultValue: String): String = prefs?.getString(key, defaultValue) ?: defaultValue
    fun putInt(key: String, value: Int) { prefs?.edit()?.putInt(key, value)?.apply() }
    fun getInt(key: String, defaultValue: Int): Int = prefs?.getInt(key, defaultValue) ?: defaultValue
    fun putLong(key: String, value: Long) { prefs?.edit()?.putLong(key, value)?.apply() }
    fun getLong(key: String, defaultValue: Long): Long = prefs?.getLong(key, defaultValue) ?: defaultValue
    fun putFloat(key: String, value: Float) { prefs?.edit()?.putFloat(key, value)?.apply() }
    fun getFloat(key: String, defaultValue: Float): Float = prefs?.getFloat(key, defaultValue) ?: defaultValue
    fun putBoolean(key: String, value: Boolean) { prefs?.edit()?.putBoolean(key, value)?.apply() }
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs?.getBoolean(key, defaultValue) ?: defaultValue
    fun getAllKeys(): Set<String> = prefs?.all?.keys?.toSet() ?: emptySet()
    fun remove(key: String) { prefs?.edit()?.remove(key)?.apply() }
    fun clear() { prefs?.edit()?.clear()?.apply() }
    fun contains(key: String): Boolean = prefs?.contains(key) ?: false
}
