/*
 * Tracks whether the device has network access and passes each change to registered listeners.
 * getInstance hands out one shared manager, and register hooks networkCallback onto the system
 * default network. Its onAvailable and onLost call notifyCallbacks with true or false. Listeners
 * live in a synchronized list, and every add, remove, clear and notify locks on that list, so a
 * listener is held at most once. unRegister detaches the system callback and drops every listener,
 * so listeners must be added again after a later register.
 */
package com.dortevex.soundcore.spplink.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import com.dortevex.soundcore.spplink.ApplicationContextHelper
import java.util.Collections

class NetWorkStateManager private constructor() {

    /**
     * Resolved once, on first use. If the application context is unset at that moment, the null
     * result is kept and every later system call here is skipped.
     */
    private val mConnectivityManager by lazy {
        getConnectivityManager()
    }

    /**
     * Locking on this list matches the lock Collections.synchronizedList uses internally, so
     * check-then-add and iteration are atomic.
     */
    private val callbacks = Collections.synchronizedList(mutableListOf<NetWorkStateCallback>())

    private var isRegistered = false

    companion object {
        @Volatile
        private var INSTANCE: NetWorkStateManager? = null

        @JvmStatic
        fun getInstance(): NetWorkStateManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second read inside the lock stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE
                instance ?: NetWorkStateManager().also { INSTANCE = it }
            }
        }
    }

    private fun getConnectivityManager(): ConnectivityManager? {
        // The return inside also leaves the function, so the trailing null is reached only when no
        // application is set or the service is not a ConnectivityManager.
        ApplicationContextHelper.application?.also {
            val mgr = it.getSystemService(Context.CONNECTIVITY_SERVICE)
            return if (mgr is ConnectivityManager) mgr else null
        }
        return null
    }

    interface NetWorkStateCallback {
        fun onNetWorkStateChanged(available: Boolean)
    }

    fun addNetStateCallback(callback: NetWorkStateCallback) {
        synchronized(callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }
    }

    fun removeNetStateCallback(callback: NetWorkStateCallback) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }

    fun register() {
        if (isRegistered) return
        isRegistered = true

        registerNetworkCallbackApi24()
    }

    fun unRegister() {
        if (!isRegistered) return

        try {
            // Any exception while detaching is ignored, so the flag and the listener list are
            // still reset.
            mConnectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
        }

        isRegistered = false
        synchronized(callbacks) {
            callbacks.clear()
        }
    }

    private fun notifyCallbacks(isConnected: Boolean) {
        synchronized(callbacks) {
            for (callback in callbacks) {
                // Listeners run while the list lock is held, on whatever thread delivered the
                // network event.
                callback.onNetWorkStateChanged(isConnected)
            }
        }
    }

    private fun checkNetworkConnected(): Boolean {
        // Reports false when no manager is available or when there is no active network.
        val mgr = mConnectivityManager ?: return false
        val info = mgr.activeNetworkInfo
        return info != null && info.isConnected
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerNetworkCallbackApi21() {
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val request = builder.build()
        mConnectivityManager?.registerNetworkCallback(request, networkCallback)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun registerNetworkCallbackApi24() {
        mConnectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    private fun registerBroadcastReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        ApplicationContextHelper.application?.registerReceiver(networkReceiver, intentFilter)
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                notifyCallbacks(checkNetworkConnected())
            }
        }

    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            notifyCallbacks(true)
        }

        override fun onLost(network: Network) {
            notifyCallbacks(false)
        }

    }
}
