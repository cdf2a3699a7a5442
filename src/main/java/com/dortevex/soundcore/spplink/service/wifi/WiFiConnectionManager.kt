package com.dortevex.soundcore.spplink.service.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build

import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.service.websocket.KtorWebSocketEngineFactory
import com.dortevex.soundcore.spplink.utils.CommonLogUtil

import java.io.PrintWriter
import java.io.StringWriter

import kotlin.coroutines.resume

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * WiFi Connection Manager
 *
 * @property mThreadManager WiFi thread manager for launching coroutines
 */
class WiFiConnectionManager {
    companion object {
        private const val TAG = "WiFiConnectionManager-Android"
        
        /**
         * WiFi connection status check timeout (milliseconds)
         */
        private const val WIFI_CONNECTION_CHECK_TIMEOUT = 60_000L

        /**
         * WiFi connection status check interval (milliseconds)
         */
        private const val WIFI_CONNECTION_CHECK_INTERVAL = 500L
        
        // System dialog related static variables
        @Volatile
        private var pendingCallback: ((Boolean, Int?, String?) -> Unit)? = null
        
        @Volatile
        private var pendingSsid: String? = null
        
        @Volatile
        private var pendingPassword: String? = null
        
        /**
         * Detect if current is VIVO platform
         * @return true indicates VIVO platform, false indicates not VIVO
         */
        private fun isVivoPlatform(): Boolean {
            return try {
                val manufacturer = Build.MANUFACTURER
                val brand = Build.BRAND
                // The check is case-insensitive and matches either the manufacturer or the brand
                // field.
                val isVivo = manufacturer.equals("vivo", ignoreCase = true) ||
                        brand.equals("vivo", ignoreCase = true)
                if (isVivo) {
                    CommonLogUtil.d(TAG, "🔍 Detected VIVO platform: Manufacturer=$manufacturer, Brand=$brand")
                }
                isVivo
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "⚠️ Exception occurred while detecting VIVO platform: ${e.message}")
                false
            }
        }
    }

    /**
     * WiFi thread manager for launching coroutines
     *
     * Set via setWiFiThreadManager for launching coroutines on connection thread
     */
    internal var mThreadManager: WiFiThreadManager? = null

    /**
     * Network disconnect listener (optional)
     */
    private var networkLostListener: (() -> Unit)? = null
    
    /**
     * NetworkCallback of the current WifiNetworkSpecifier network request
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    
    /**
     * WiFi network Network object
     * Saved for binding OkHttpClient, not binding entire process network
     */
    var currentWiFiNetwork: android.net.Network? = null
        /**
         * Only this class writes the value. It is set in onAvailable and cleared to null by
         * cleanupNetworkCallback.
         */
        private set
    
    /**
     * BroadcastReceiver listening to system WiFi state changes
     * Used to detect when user manually disables WiFi
     */
    private var wifiStateReceiver: BroadcastReceiver? = null
    
    /**
     * WiFi state listener callback
     */
    private var wifiStateListener: ((Boolean) -> Unit)? = null
    
    /**
     * Persistent network listener
     * Used to listen to default network changes (WiFi disconnect)
     * Long-term registration, not unregistered after connection
     */
    private var persistentNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set network disconnect listener
     *
     * WiFiConnectionManager will register a persistent NetworkCallback to listen for network disconnect events
     * and notify the listener when the network is lost
     *
     * @param callback callback function when network disconnects
     */
    fun setNetworkLostListener(callback: (() -> Unit)?) {
        // The listener is stored before the ConnectivityManager check. The request callback's
        // onLost can use it even when persistent registration fails.
        networkLostListener = callback

        // Register or unregister persistent network listener (long-term listening, not unregistered after connection)
        val connMgr = getConnectivityManager()
        if (connMgr == null) {
            CommonLogUtil.w(TAG, "ConnectivityManager is null, cannot register network disconnect listener")
            return
        }
        
        if (callback != null) {
            // Register persistent network listener (long-term listening)
            registerPersistentNetworkCallback(connMgr)
        } else {
            // Unregister persistent network listener
            unregisterPersistentNetworkCallback(connMgr)
        }
    }
    
    /**
     * Set WiFi state listener
     * 
     * Used to listen for system WiFi enabled/disabled state changes
     * After successful WiFi connection, this listener should be registered to detect if user manually disables WiFi
     * 
     * @param callback WiFi state change callback (true means WiFi enabled, false means WiFi disabled)
     */
    fun setWiFiStateListener(callback: ((Boolean) -> Unit)?) {
        // The listener is stored even when no context exists. In that case no receiver is
        // registered, so it never fires.
        wifiStateListener = callback
        
        val context = getContext()
        if (context == null) {
            CommonLogUtil.w(TAG, "Context is null, cannot register WiFi state listener")
            return
        }
        
        if (callback != null) {
            // Register WiFi state listener
            registerWiFiStateReceiver(context)
        } else {
            // Unregister WiFi state listener
            unregisterWiFiStateReceiver(context)
        }
    }

    /**
     * Set WiFi thread manager for launching coroutines
     *
     * Must be called before using async methods
     *
     * @param threadManager WiFi thread manager instance
     */
    fun setWiFiThreadManager(threadManager: WiFiThreadManager) {
        mThreadManager = threadManager
    }

    /**
     * Get ConnectivityManager instance
     */
    private fun getConnectivityManager(): ConnectivityManager? {
        val context = getContext()
        return context?.applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Get Application Context
     */
    private fun getContext(): Context? {
        return ApplicationContextHelper.application
    }
    
    /**
     * Cleanup old NetworkCallback
     * 
     * Clean up listeners and Network objects before connecting to a new device to ensure each connection is independent
     * 
     * @param connMgr ConnectivityManager instance
     */
    private fun cleanupNetworkCallback(connMgr: ConnectivityManager) {
        // Unregister NetworkCallback
        networkCallback?.let { callback ->
            try {
                // Unregistering a callback that is no longer registered throws
                // IllegalArgumentException, which is caught here.
                connMgr.unregisterNetworkCallback(callback)
                CommonLogUtil.i(TAG, "✅ Cleaned up old network callback")
            } catch (e: Exception) {
                // NetworkCallback may have been automatically unregistered, ignore exception
                CommonLogUtil.w(TAG, "⚠️ Failed to cleanup network callback: ${e.message}")
            }
            networkCallback = null
        }
        
        // Clear Network object (prevent old connection state from affecting new connection)
        currentWiFiNetwork = null
        CommonLogUtil.d(TAG, "✅ Cleared WiFi Network object")
    }

    /**
     * Connect to WiFi hotspot
     *
     * Android 10+: Use WifiNetworkSpecifier, system will display WiFi connection dialog
     * Android 6.0-9.0: Use WifiManager.addNetwork
     *
     * Connection flow:
     * 1. Call checkAndConnect to perform connection
     * 2. On Android 6.0-9.0, after connection initiated successfully, auto check connection status (non-blocking, runs in coroutine)
     * 3. Poll check network connection status until connected or timeout (60 seconds)
     * 4. Return final connection result
     *
     * Note: Connection status check runs in a thread manager coroutine, does not block caller thread
     *
     * @param ssid WiFi hotspot SSID
     * @param password WiFi password
     * @param onWifiScanned callback when WiFi scan is completed (called before connection)
     * @param callback connection result callback
     */
    fun connectToWiFi(
        ssid: String,
        password: String,
        onWifiScanned: () -> Unit,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        CommonLogUtil.i(TAG, "🔌 Request to connect WiFi: ssid=$ssid")
        // With no context, callback is invoked at once with CONTEXT_NULL and no scan starts.
        val context = getContext()
        if (context == null) {
            CommonLogUtil.e(TAG, "❌ Context is null, cannot connect WiFi")
            callback(false, AndroidWifiErrorCode.CONTEXT_NULL.errorCode, "Context is null")
            return
        }

        // Executing WiFi connection with checkAndConnect
        checkAndConnect(context, ssid, password, onWifiScanned, callback)
    }

    /**
     * Actually execute WiFi connection
     * Based on Android version selects different connection methods
     *
     * Connection flow:
     * 1. Execute connection (Android 10+ system dialog/Android 6.0-9.0 addNetwork)
     * 2. On Android 6.0-9.0, after connection initiated successfully, auto check if connected to target SSID
     * 3. Timeout is 60 seconds
     *
     * @param context Context
     * @param ssid SSID
     * @param password WiFi password
     * @param callback connection result callback(success, errorCode, errorMessage)
     */
    internal fun performConnect(
        context: Context,
        ssid: String,
        password: String,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        // WifiManager is used only by the pre-Q branch. It is still required for both branches.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            callback(false, AndroidWifiErrorCode.MANAGER_UNAVAILABLE.errorCode, "Cannot get WifiManager")
            return
        }

        try {
            when {
                // Q is API 29. Specifier requests exist only from there on.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    // Android 10+: Use WifiNetworkSpecifier
                    connectWithNetworkSpecifier(
                        context,
                        ssid,
                        password,
                        callback
                    )
                }

                else -> {
                    // Android 6.0-9.0: Use addNetwork
                    connectWithAddNetwork(wifiManager, ssid, password, callback)
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting either connection method are reported through
            // callback as WIFI_ERROR_CONNECT_FAILED.
            CommonLogUtil.e(TAG, "❌ WiFi connection exception: ${e.message}")
            callback(false, WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, e.message)
        }
    }

    /**
     * Check and connect WiFi
     *
     * Checks WiFi status first and tries to scan WiFi if WiFi is on, then perform connection.
     * Note: WiFi scanning has frequency limits on Android 9+ (4 scans within 2 minutes per device in foreground),
     * scanning may fail but does not affect subsequent connection attempts.
     *
     * @param context Context
     * @param ssid SSID
     * @param password WiFi password
     * @param onWifiScanned callback when WiFi scan is completed (called before connection)
     * @param callback connection result callback(success, errorCode, errorMessage)
     */
    private fun checkAndConnect(
        context: Context,
        ssid: String,
        password: String,
        onWifiScanned: () -> Unit,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        // Both branches only log, and the flow continues the same way for any API level.
        when {
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) -> {
                CommonLogUtil.d(TAG, "Android 6.0 - 9.0 default given WRITE_SETTINGS permission granted")
            }

            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) -> {
                CommonLogUtil.d(
                    TAG,
                    "Android 10+, using WifiNetworkSpecifier, WRITE_SETTINGS permission not required"
                )
            }

        }

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            CommonLogUtil.e(TAG, "❌  Cannot get WifiManager")
            callback(false, AndroidWifiErrorCode.MANAGER_UNAVAILABLE.errorCode, "wifiManager is null")
            return
        }

        // Check if WiFi is enabled
        if (!wifiManager.isWifiEnabled) {
            CommonLogUtil.w(TAG, "⚠️ WiFi is not enabled, trying to enable WiFi")
            // WiFi not enabled, try to enable WiFi and scan
            wifiManager.isWifiEnabled = true
            // Delayed scan after WiFi is enabled
            mThreadManager?.launchOnConnectionThread {
                // This gives the radio 2 s to come up before scanning. If mThreadManager is null
                // nothing runs and callback is never invoked.
                delay(2000)
                scanAndCheckSSID(context, ssid, password, onWifiScanned, callback)
            }
            return
        }

        // WiFi is on, try to scan and check SSID
        // Note: WiFi scanning has frequency limits on Android 9+, non-blocking, does not affect subsequent connection
        scanAndCheckSSID(context, ssid, password, onWifiScanned, callback)
    }

    /**
     * Check if connected to WiFi hotspot (with timeout)
     * Polling check network connection status until connected or timeout
     *
     * @param ssid WiFi hotspot SSID
     * @param callback connection result callback (success, errorCode, errorMessage)
     */
    private suspend fun checkConnectionStatus(
        ssid: String,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        CommonLogUtil.i(TAG, "🔍 Starting WiFi connection status check: $ssid")

        try {
            // The loop polls once, then waits WIFI_CONNECTION_CHECK_INTERVAL. With 60_000 ms and
            // 500 ms that is at most about 120 SSID checks before TimeoutCancellationException.
            withTimeout(WIFI_CONNECTION_CHECK_TIMEOUT) {
                while (true) {
                    // Use suspendCancellableCoroutine to wrap callback, convert callback to async await
                    val isConnected = suspendCancellableCoroutine<Boolean> { continuation ->
                        isConnectedToWiFi(ssid) { connected ->
                            continuation.resume(connected)
                        }
                    }
                    if (isConnected) {
                        CommonLogUtil.i(TAG, "✅ WiFi connection successful: $ssid")
                        callback(true, null, null)
                        return@withTimeout
                    }
                    // Not connected, wait a while before checking
                    delay(WIFI_CONNECTION_CHECK_INTERVAL)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Timeout
            CommonLogUtil.w(TAG, "⏱️ WiFi connection check timeout")
            // TimeoutCancellationException is caught before Exception, so a timeout reports
            // CONNECTION_TIMEOUT rather than a generic connect failure. Any other cancellation of
            // the launching coroutine is passed on by the generic catch below.
            callback(
                false,
                AndroidWifiErrorCode.CONNECTION_TIMEOUT.errorCode,
                "Connection timeout, please check if connected to WiFi hotspot"
            )
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            CommonLogUtil.e(TAG, "❌ Connection status check exception: ${e.message}")
            callback(false, WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, e.message)
        }
    }

    /**
     * Android 6.0-9.0 connection method: Using WifiManager.addNetwork
     * This method will not trigger system dialog, directly connect to specified WiFi
     * 
     * @param wifiManager WifiManager instance
     * @param ssid WiFi SSID
     * @param password WiFi password
     * @param callback connection result callback
     */
    private fun connectWithAddNetwork(
        wifiManager: WifiManager,
        ssid: String,
        password: String,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        CommonLogUtil.i(TAG, "📱 Android 9 and below, using WifiManager.addNetwork")

        val wifiConfig = WifiConfiguration().apply {
            // WifiConfiguration reads a quoted SSID or PSK as ASCII and an unquoted one as hex.
            // Both values must keep the surrounding double quotes.
            SSID = "\"$ssid\""
            preSharedKey = "\"$password\""
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        }

        // Try to remove existing same configuration (avoid conflicts)
        wifiManager.configuredNetworks?.forEach { existingConfig ->
            if (existingConfig.SSID == wifiConfig.SSID) {
                CommonLogUtil.i(TAG, "Found existing network configuration, removing first: ${existingConfig.networkId}")
                wifiManager.removeNetwork(existingConfig.networkId)
                wifiManager.saveConfiguration()
            }
        }

        // Add or update network configuration
        val netId = wifiManager.addNetwork(wifiConfig)
        // addNetwork returns -1 when the configuration is rejected. Any other value is the
        // networkId used by enableNetwork below.
        if (netId == -1) {
            CommonLogUtil.e(TAG, "❌ Failed to add network configuration")
            callback(
                false,
                AndroidWifiErrorCode.ADD_NETWORK_FAILED.errorCode,
                "Failed to add network configuration"
            )
            return
        }

        CommonLogUtil.i(TAG, "✅ Network configuration added successfully, networkId: $netId")

        // Enable network (connects to this network)
        val enabled = wifiManager.enableNetwork(netId, true)
        if (enabled) {
            CommonLogUtil.i(TAG, "✅ Network enabled, starting connection...")
            // Asynchronously check connection status
            mThreadManager?.launchOnConnectionThread {
                checkConnectionStatus(ssid, callback)
            }
        } else {
            CommonLogUtil.e(TAG, "❌ Failed to enable network")
            callback(
                false,
                AndroidWifiErrorCode.ENABLE_NETWORK_FAILED.errorCode,
                "Failed to enable network"
            )
        }
    }

    /**
     * Android 10+ connection method: Using WifiNetworkSpecifier
     * This method will trigger system WiFi connection dialog, user needs to confirm connection
     * 
     * @param context Context
     * @param ssid WiFi SSID
     * @param password WiFi password
     * @param callback connection result callback
     */
    private fun connectWithNetworkSpecifier(
        context: Context,
        ssid: String,
        password: String,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        // System information logging
        val sdkVersion = Build.VERSION.SDK_INT
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        val model = Build.MODEL
        CommonLogUtil.i(TAG, "📱 System info: SDK_INT=$sdkVersion, Manufacturer=$manufacturer, Brand=$brand, Model=$model")
        
        CommonLogUtil.i(TAG, "📱 Android 10+, using WifiNetworkSpecifier (will trigger system dialog)")

        val connMgr = getConnectivityManager()
        if (connMgr == null) {
            CommonLogUtil.e(TAG, "❌ Cannot get ConnectivityManager")
            callback(
                false,
                AndroidWifiErrorCode.CONNECTIVITY_UNAVAILABLE.errorCode,
                "Cannot get ConnectivityManager"
            )
            return
        }

        // Cleanup previous NetworkCallback and network state to ensure each connection is independent
        cleanupNetworkCallback(connMgr)

        // Check if Activity is still valid (avoid initiating connection when Activity is finishing)
        val currentActivity = ApplicationContextHelper.getTopActivity()
        if (currentActivity != null) {
            if (currentActivity.isFinishing) {
                CommonLogUtil.w(TAG, "⚠️ Activity is finishing, cannot request network")
                callback(
                    false,
                    AndroidWifiErrorCode.ACTIVITY_FINISHING.errorCode,
                    "Activity is finishing"
                )
                return
            }
            // Delay slightly before requesting network to ensure Activity is fully initialized
            mThreadManager?.launchOnConnectionThread {
                delay(200)
                // isFinishing is checked again because the Activity may have started finishing
                // during the 200 ms wait.
                if (!currentActivity.isFinishing) {
                    performNetworkRequest(connMgr, ssid, password, callback)
                } else {
                    CommonLogUtil.w(TAG, "⚠️ Activity finished during delay")
                    callback(
                        false,
                        AndroidWifiErrorCode.ACTIVITY_FINISHING.errorCode,
                        "Activity finished"
                    )
                }
            }
        } else {
            // If cannot get Activity, execute directly (maybe Activity already destroyed)
            performNetworkRequest(connMgr, ssid, password, callback)
        }
    }

    /**
     * Perform network request
     * Separate from connectWithNetworkSpecifier for easy retry
     */
    internal fun performNetworkRequest(
        connMgr: ConnectivityManager,
        ssid: String,
        password: String,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(wifiNetworkSpecifier)

        // Create and save NetworkCallback to networkCallback variable for unregistration after connection success
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                super.onAvailable(network)
                CommonLogUtil.i(TAG, "✅ WiFi network available, connection successful")
                
                // Save WiFi Network object for binding OkHttpClient when establishing WebSocket connection
                // Note: Do not call bindProcessToNetwork to bind entire process, only bind when WebSocket is actually used
                currentWiFiNetwork = network
                CommonLogUtil.d(TAG, "✅ Saved WiFi Network object for OkHttpClient binding (not binding entire process)")
                
                // Connection successful, directly call callback
                callback(true, null, null)
            }

            override fun onLost(network: android.net.Network) {
                super.onLost(network)
                CommonLogUtil.w(TAG, "[WiFi-Error] WiFi network disconnected (NetworkCallback.onLost)")
                // Notify listener that network is disconnected
                networkLostListener?.invoke()
                // Cleanup NetworkCallback and network state
                cleanupNetworkCallback(connMgr)
                // Call callback to notify user that connection is disconnected
                callback(false, WifiErrorCode.WIFI_ERROR_CONNECT_FAILED.errorCode, "WiFi connection disconnected")
            }

            override fun onUnavailable() {
                super.onUnavailable()
                CommonLogUtil.w(
                    TAG,
                    "❌ WiFi network unavailable (user may have clicked cancel or connection failed)"
                )
                // Cleanup NetworkCallback and network state
                cleanupNetworkCallback(connMgr)
                // NetworkCallback reports callback when unavailable for:
                // - User clicks "Cancel" button in system WiFi connection dialog
                // - Connection failed (password error, network unavailable, etc.)
                // So directly report as user cancelled
                callback(
                    false,
                    WifiErrorCode.WIFI_ERROR_USER_CANCELLED.errorCode,
                    "User cancelled connection or connection failed"
                )
            }
        }

        try {
            CommonLogUtil.i(
                TAG,
                "📱 Registering network request, system will display WiFi connection dialog"
            )
            CommonLogUtil.i(
                TAG,
                "💡 System dialog will show WiFi name and password for user confirmation"
            )
            networkCallback?.let {
                // With a timeout, requestNetwork calls onUnavailable when no match is found in
                // 60_000 ms. That covers the user leaving the system dialog open. This limit is
                // its own literal and is not tied to WIFI_CONNECTION_CHECK_TIMEOUT.
                connMgr.requestNetwork(
                    builder.build(),
                    it,
                    60_000
                )
            } ?: CommonLogUtil.e(TAG, "networkCallback == null")
            CommonLogUtil.i(TAG, "✅ Network request registered, waiting for user confirmation")
        } catch (e: SecurityException) {
            // Catch permission exceptions (like CHANGE_NETWORK_STATE missing)
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val stack = sw.toString()
            CommonLogUtil.e(TAG, "Network request registration failed: missing permission -\n $stack")
            // Cleanup callback and network state to avoid subsequent issues
            cleanupNetworkCallback(connMgr)
            
            // Check if it's a permission-related exception
            val errorMessage = e.message ?: ""
            // Permission handling depends on the exception text. Both permission names map to
            // PERMISSION_DENIED, and any other SecurityException maps to NETWORK_REQUEST_FAILED.
            if (errorMessage.contains("CHANGE_NETWORK_STATE") || errorMessage.contains("WRITE_SETTINGS")) {
                // Permission-related exception, need to guide user to request permission
                callback(
                    false,
                    AndroidWifiErrorCode.PERMISSION_DENIED.errorCode,
                    "Missing network permission: CHANGE_NETWORK_STATE. Please request this permission in your app."
                )
            } else {
                callback(
                    false,
                    AndroidWifiErrorCode.NETWORK_REQUEST_FAILED.errorCode,
                    "Network request registration failed: ${e.message}"
                )
            }
        } catch (e: Exception) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            val stack = sw.toString()
            CommonLogUtil.e(TAG, "❌ Network request registration failed:\n $stack")
            // Cleanup callback and network state to avoid subsequent issues
            cleanupNetworkCallback(connMgr)
            callback(
                false,
                AndroidWifiErrorCode.NETWORK_REQUEST_FAILED.errorCode,
                "Network request registration failed: ${e.message}"
            )
        }
    }

    /**
     * Scan and check if target SSID exists
     * If SSID found, connect, otherwise continue scanning
     *
     * Note: WiFi scanning has frequency limits on Android 9+ (4 scans within 2 minutes per device in foreground),
     * if scan fails, connection will still be attempted (some WiFi hotspots may not appear in scan results but can still be connected)
     *
     * @param context Context
     * @param ssid target SSID
     * @param password WiFi password
     * @param callback connection result callback
     */
    private fun scanAndCheckSSID(
        context: Context,
        ssid: String,
        password: String,
        onWifiScanned: () -> Unit,
        callback: (Boolean, Int?, String?) -> Unit
    ) {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            CommonLogUtil.e(TAG, "❌ Cannot get WifiManager, attempting direct connection")
            performConnect(context, ssid, password, callback)
            return
        }

        CommonLogUtil.i(TAG, "🔍 Starting WiFi scan, searching for SSID: $ssid")

        // Create WiFi scan result receiver
        var isHandled = false
        var retryCount = 0
        val maxRetries = 3
        lateinit var scanReceiver: BroadcastReceiver
        
        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // SCAN_RESULTS_AVAILABLE_ACTION is also delivered for scans started by the system
                // or other apps. Each delivery without the target counts toward retryCount.
                if (intent.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION && !isHandled) {
                    val scanResults = wifiManager.scanResults
                    CommonLogUtil.i(
                        TAG,
                        "📡 Received WiFi scan results, total ${scanResults.size} networks"
                    )

                    // Search for target SSID
                    val targetSsid = ssid.removeSurrounding("\"")
                    val found = scanResults.any { scanResult ->
                        val scanSsid = scanResult.SSID.removeSurrounding("\"")
                        scanSsid == targetSsid
                    }

                    if (found) {
                        CommonLogUtil.i(
                            TAG,
                            "✅ Found target SSID in scan results: $ssid, starting connection"
                        )
                        // Mark as handled and unregister receiver
                        isHandled = true
                        unregisterScanReceiver(context, scanReceiver)
                        // Trigger callback when starting connection
                        onWifiScanned()
                        // Connect to WiFi
                        performConnect(context, ssid, password, callback)
                    } else {
                        retryCount++
                        CommonLogUtil.w(
                            TAG,
                            "⚠️ Target SSID not found in scan results: $ssid, retry count: $retryCount/$maxRetries"
                        )

                        // With maxRetries 3, the first and second misses schedule another scan.
                        // The third miss connects directly.
                        if (retryCount < maxRetries) {
                            // Continue scanning (delay trigger to avoid triggering too frequently)
                            CommonLogUtil.i(TAG, "🔄 Continuing WiFi scan in 3 seconds...")
                            // startScan's result is ignored here. If scanning is throttled, no
                            // further broadcast arrives and the 10 s timeout below takes over.
                            mThreadManager?.launchOnConnectionThread {
                                delay(2000)
                                wifiManager.startScan()
                            }
                        } else {
                            // After multiple scans still not found, possibly a hidden network, still attempt to connect
                            CommonLogUtil.w(
                                TAG,
                                "⚠️ Target SSID not found after multiple scans, possibly a hidden network, attempting direct connection"
                            )
                            isHandled = true
                            unregisterScanReceiver(context, scanReceiver)
                            performConnect(context, ssid, password, callback)
                        }
                    }
                }
            }
        }

        // Register scan result receiver
        try {
            val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // The receiver is registered on the application context, and unregisterScanReceiver
            // removes it from the same context. Both must use the same context or unregistering
            // fails.
            context.applicationContext.registerReceiver(scanReceiver, intentFilter)
            CommonLogUtil.i(TAG, "✅ WiFi scan result receiver registered")
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "❌ Failed to register WiFi scan result receiver: ${e.message}")
            performConnect(context, ssid, password, callback)
            return
        }

        // Start scanning (asynchronous, does not block connection attempt)
        // Note: WiFi scanning has frequency limits on Android 9+, but does not affect subsequent connection
        if (!wifiManager.startScan()) {
            CommonLogUtil.w(TAG, "⚠️ WiFi scan failed to start, attempting direct connection")
            unregisterScanReceiver(context, scanReceiver)
            performConnect(context, ssid, password, callback)
            return
        }

        CommonLogUtil.d(TAG, "✅ WiFi scan started, waiting for scan results...")
        
        // Set scan timeout (10 seconds)
        // Note: WiFi scanning has frequency limits on Android 9+ (4 scans within 2 minutes in foreground),
        // if scan fails or exceeds limits, connection will still be attempted (some WiFi hotspots may not appear in scan results but can still be connected)
        val scanTimeout = 10_000L
        // The 10 s timer starts at the first scan and is not reset by retries. Two rescans, each 2
        // s after a miss, can still be pending when it fires.
        mThreadManager?.launchOnConnectionThread {
            delay(scanTimeout)
            if (!isHandled && scanReceiver != null) {
                CommonLogUtil.w(TAG, "⏱️ WiFi scan timeout (${scanTimeout}ms), possibly a hidden network, attempting direct connection")
                isHandled = true
                unregisterScanReceiver(context, scanReceiver)
                performConnect(context, ssid, password, callback)
            }
        }
    }

    /**
     * Register persistent network listener
     * 
     * Long-term registration, used to listen to default network changes (WiFi disconnect)
     * Not unregistered after connection, used to listen to network status changes throughout application lifecycle
     * 
     * @param connMgr ConnectivityManager instance
     */
    private fun registerPersistentNetworkCallback(connMgr: ConnectivityManager) {
        // If already registered, return directly (avoid repeated registration)
        if (persistentNetworkCallback != null) {
            CommonLogUtil.d(TAG, "Persistent network listener already registered, skipping")
            return
        }
        
        persistentNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                super.onLost(network)
                CommonLogUtil.w(TAG, "[WiFi-Error] WiFi network disconnected (PersistentNetworkCallback.onLost)")
                // Notify listener that network is disconnected
                networkLostListener?.invoke()
            }
        }

        try {
            // Register default network callback to listen to default network changes
            connMgr.registerDefaultNetworkCallback(persistentNetworkCallback!!)
            CommonLogUtil.i(TAG, "✅ Persistent network listener registered (API 24+)")
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "❌ Failed to register persistent network listener: ${e.message}")
            // Resetting to null lets a later setNetworkLostListener call try registering again.
            persistentNetworkCallback = null
        }
    }
    
    /**
     * Unregister persistent network listener
     * 
     * @param connMgr ConnectivityManager instance
     */
    private fun unregisterPersistentNetworkCallback(connMgr: ConnectivityManager) {
        persistentNetworkCallback?.let {
            try {
                connMgr.unregisterNetworkCallback(it)
                CommonLogUtil.i(TAG, "✅ Persistent network listener unregistered")
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "⚠️ Failed to unregister persistent network listener: ${e.message}")
            } finally {
                // The field is cleared even if unregistering threw, so the next registration is
                // not skipped.
                persistentNetworkCallback = null
            }
        }
    }

    /**
     * Register WiFi state listener
     * 
     * Listen for system WiFi enabled/disabled state changes
     * 
     * @param context Context
     */
    private fun registerWiFiStateReceiver(context: Context) {
        // If already registered, return directly (avoid duplicate registration)
        if (wifiStateReceiver != null) {
            CommonLogUtil.d(TAG, "WiFi state listener already registered, skipping duplicate registration")
            return
        }
        
        wifiStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                    // A missing extra gives WIFI_STATE_UNKNOWN, which matches no branch and
                    // notifies nobody.
                    val wifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )
                    
                    when (wifiState) {
                        WifiManager.WIFI_STATE_ENABLED -> {
                            CommonLogUtil.d(TAG, "📶 System WiFi enabled")
                            // The listener sees only the settled ENABLED and DISABLED states. The
                            // ENABLING and DISABLING transitions are only logged.
                            wifiStateListener?.invoke(true)
                        }
                        WifiManager.WIFI_STATE_DISABLED -> {
                            CommonLogUtil.w(TAG, "📵 System WiFi disabled detected")
                            // WiFi disabled, call listener (via wifiStateListener)
                            wifiStateListener?.invoke(false)
                        }
                        WifiManager.WIFI_STATE_ENABLING -> {
                            CommonLogUtil.d(TAG, "📶 System WiFi enabling...")
                        }
                        WifiManager.WIFI_STATE_DISABLING -> {
                            CommonLogUtil.d(TAG, "📵 System WiFi disabling...")
                        }
                    }
                }
            }
        }
        
        val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        try {
            context.applicationContext.registerReceiver(wifiStateReceiver, intentFilter)
            CommonLogUtil.i(TAG, "✅ WiFi state listener registered")
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "❌ Failed to register WiFi state listener: ${e.message}")
            // Resetting to null lets a later setWiFiStateListener call try registering again.
            wifiStateReceiver = null
        }
    }

    /**
     * Unregister WiFi state listener
     * 
     * @param context Context
     */
    private fun unregisterWiFiStateReceiver(context: Context) {
        wifiStateReceiver?.let {
            try {
                context.applicationContext.unregisterReceiver(it)
                CommonLogUtil.i(TAG, "✅ WiFi state listener unregistered")
            } catch (e: Exception) {
                CommonLogUtil.w(TAG, "⚠️ Failed to unregister WiFi state listener: ${e.message}")
            } finally {
                // The field is cleared even if unregistering threw, so a later register is not
                // skipped.
                wifiStateReceiver = null
            }
        }
    }

    /**
     * Unregister scan result receiver
     *
     * @param context Context
     * @param receiver BroadcastReceiver instance
     */
    internal fun unregisterScanReceiver(context: Context, receiver: BroadcastReceiver?) {
        receiver?.let {
            try {
                // A second unregister throws IllegalArgumentException, which is caught. That lets
                // several scan paths call this for the same receiver.
                context.applicationContext.unregisterReceiver(it)
                CommonLogUtil.w(TAG, "✅ WiFi scan result receiver unregistered")
            } catch (e: Exception) {
                CommonLogUtil.e(
                    TAG,
                    "⚠️ Failed to unregister WiFi scan result receiver (possibly already unregistered): ${e.message}"
                )
            }
        }
    }

    /**
     * Disconnect WiFi connection
     *
     * Android 10+: Clean up NetworkCallback and Network object
     * Android 6.0-9.0: Use WifiManager to disconnect and remove configuration
     *
     * @param ssid WiFi hotspot SSID
     */
    fun disconnectWiFi(ssid: String) {
        CommonLogUtil.i(TAG, "🔌 Disconnect WiFi: ssid=$ssid")
        val context = getContext()
        if (context == null) {
            CommonLogUtil.e(TAG, "❌ Context is null, cannot disconnect WiFi")
            return
        }

        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            CommonLogUtil.e(TAG, "❌ Cannot get WifiManager")
            return
        }

        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    // Android 10+: Clean up NetworkCallback and Network object
                    getConnectivityManager()?.let { connMgr ->
                        cleanupNetworkCallback(connMgr)
                        CommonLogUtil.i(TAG, "✅ Network callback cleaned up")
                    }
                    // Disconnect current WiFi connection
                    wifiManager.disconnect()
                }

                else -> {
                    // Android 6.0-9.0: Use WifiManager to disconnect and remove configuration
                    wifiManager.configuredNetworks?.forEach { config ->
                        if (config.SSID == "\"$ssid\"") {
                            wifiManager.disableNetwork(config.networkId)
                            wifiManager.removeNetwork(config.networkId)
                            CommonLogUtil.i(
                                TAG,
                                "✅ Network disconnected and removed: ${config.networkId}"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "❌ WiFi disconnection exception: ${e.message}")
        }
    }

    /**
     * Get current connected WiFi SSID
     *
     * @param callback callback, when error returns null
     */
    fun getCurrentConnectedSSID(callback: (String?) -> Unit) {
        val context = getContext()
        if (context == null) {
            CommonLogUtil.w(TAG, "Context is null, cannot get current SSID")
            callback(null)
            return
        }

        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            CommonLogUtil.w(TAG, "WifiManager is null, cannot get current SSID")
            callback(null)
            return
        }

        try {
            val wifiInfo = wifiManager.connectionInfo
            val ssid =
                wifiInfo?.ssid?.removeSurrounding("\"")  // Remove possible double quotes
            if (ssid != null) {
                CommonLogUtil.d(TAG, "Current connected SSID: $ssid")
            }
            callback(ssid)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to get current SSID: ${e.message}")
            callback(null)
        }
    }

    /**
     * Check if has network permission
     *
     * Android version check:
     * - Android 9 and below: Return true by default (WRITE_SETTINGS assumed granted)
     * - Android 10 and above: Return true (CHANGE_NETWORK_STATE permission should be requested in AndroidManifest.xml)
     *
     * @return true if has permission or does not need special permission, false if context is unavailable
     */
    fun hasNetworkPermission(): Boolean {
        // The result depends only on whether a context exists. Each API branch returns true
        // without a runtime grant check.
        val context = getContext()
        if (context == null) {
            CommonLogUtil.w(TAG, "Context is null, cannot check network permission")
            return false
        }

        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                val hasWriteSettings = true
                CommonLogUtil.d(
                    TAG,
                    "Checking WRITE_SETTINGS permission given default value : $hasWriteSettings"
                )
                hasWriteSettings
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // Android 10+: CHANGE_NETWORK_STATE permission should be requested in AndroidManifest.xml
                // Here simplified to return true
                CommonLogUtil.d(
                    TAG,
                    "Android 10+, CHANGE_NETWORK_STATE permission should be granted in AndroidManifest.xml"
                )
                true
            }

            else -> {
                CommonLogUtil.d(TAG, "Android version < 6.0, no special permission required")
                true
            }
        }
    }

    /**
     * Check if connected to specified WiFi hotspot
     *
     * Compare current connected SSID with target SSID for equality
     *
     * @param ssid target WiFi hotspot SSID
     * @param callback result callback(true if connected, false if not)
     */
    fun isConnectedToWiFi(ssid: String, callback: (Boolean) -> Unit) {
        val context = getContext()
        if (context == null) {
            callback(false)
            return
        }

        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            callback(false)
            return
        }

        try {
            val wifiInfo = wifiManager.connectionInfo
            val currentSsid = wifiInfo?.ssid?.removeSurrounding("\"")  // Remove possible double quotes
            // Both sides are unquoted before comparing. A placeholder SSID never equals a real
            // target, so polling would run until the timeout.
            val isConnected = currentSsid == ssid.removeSurrounding("\"")
            if (isConnected) {
                CommonLogUtil.d(TAG, "Connected to WiFi: $ssid")
            }
            callback(isConnected)
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to check WiFi connection status: ${e.message}")
            callback(false)
        }
    }

    /**
     * Check if device WiFi is enabled
     *
     * Check if system WiFi is enabled (not connection status, only switch status)
     *
     * @return true if WiFi is enabled, false otherwise
     */
    fun isWiFiEnabled(): Boolean {
        val context = getContext()
        if (context == null) {
            CommonLogUtil.w(TAG, "Context is null, cannot check WiFi enabled status")
            return false
        }

        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            CommonLogUtil.w(TAG, "WifiManager is null, cannot check WiFi enabled status")
            return false
        }

        return try {
            val isWiFiEnabled = wifiManager.isWifiEnabled
            CommonLogUtil.d(TAG, "Checking WiFi enabled status: isEnabled=$isWiFiEnabled")
            isWiFiEnabled
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Failed to check WiFi enabled status: ${e.message}")
            false
        }
    }

    /**
     * Cleanup WebSocket connection
     * 
     * Clear Network binding in KtorWebSocketEngineFactory and UdpPingHelper
     * Must be called when disconnecting WebSocket connection to restore default network communication
     */
    fun cleanupWebSocketConnection() {
        // Clear Network in KtorWebSocketEngineFactory
        KtorWebSocketEngineFactory.setBindingNetwork(null)
        
        // Clear Network and cleanup DatagramChannel binding in UdpPingHelper
        UdpPingHelper.setBindingNetwork(null)
        // The binding is cleared before cleanup, so cleanup does not rebind to the old Network.
        UdpPingHelper.cleanup()
        
        CommonLogUtil.i(TAG, "✅ Cleaned up WebSocket connection: cleared Network binding")
    }

    /**
     * Prepare for WebSocket connection
     * 
     * Set obtained WiFi Network object to KtorWebSocketEngineFactory for binding OkHttpClient
     * and to UdpPingHelper for binding its DatagramChannel
     * 
     * Must be called before WebSocket connection
     */
    fun prepareForWebSocketConnection() {
        // Set Network in KtorWebSocketEngineFactory for binding OkHttpClient
        // Also bind UdpPingHelper to the same Network
        KtorWebSocketEngineFactory.setBindingNetwork(currentWiFiNetwork)
        UdpPingHelper.setBindingNetwork(currentWiFiNetwork)
        
        if (currentWiFiNetwork != null) {
            CommonLogUtil.i(TAG, "✅ Prepared WebSocket connection: bound to WiFi Network")
        } else {
            CommonLogUtil.w(TAG, "⚠️ Prepared WebSocket connection: no WiFi Network available, will use default network")
        }
    }
}
