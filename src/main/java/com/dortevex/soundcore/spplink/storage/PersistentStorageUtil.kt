/*
 * Provides a process-wide key-value store by forwarding each typed put and get, remove, clear,
 * contains and key listing to one PersistentStorageImpl. Every getter passes its defaultValue
 * through, and those defaults are an empty string, 0, 0L, 0f or false.
 */
package com.dortevex.soundcore.spplink.storage

import com.dortevex.soundcore.spplink.base.SDKManagerImp

object PersistentStorageUtil {

    /**
     * Built once, on first use of this object, from the SDK config context. If config is still
     * unset at that moment, null is passed and kept, since impl is never reassigned here.
     */
    private var impl: PersistentStorageImpl = PersistentStorageImpl(SDKManagerImp.INSTANCE.config?.context)


    fun putString(key: String, value: String) {
        impl.putString(key, value)
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return impl.getString(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        impl.putInt(key, value)
    }

    fun getInt(key: String, defaultValue: Int = 0): Int {
        return impl.getInt(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        impl.putLong(key, value)
    }

    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return impl.getLong(key, defaultValue)
    }

    fun putFloat(key: String, value: Float) {
        impl.putFloat(key, value)
    }

    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return impl.getFloat(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        impl.putBoolean(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return impl.getBoolean(key, defaultValue)
    }

    fun getAllKeys(): Set<String> {
        return impl.getAllKeys()
    }

    fun remove(key: String) {
        impl.remove(key)
    }

    fun clear() {
        impl.clear()
    }

    fun contains(key: String): Boolean {
        return impl.contains(key)
    }
}
