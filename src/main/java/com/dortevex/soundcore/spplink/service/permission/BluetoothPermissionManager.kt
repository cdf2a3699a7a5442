/*
 * Checks the Android runtime permissions needed for Bluetooth scanning and connecting, and can ask
 * the user to turn Bluetooth on. Each check first takes the application from
 * ApplicationContextHelper and returns false (or does nothing) when it is null. It then branches
 * on SDK level: Android 12 (S) and later use BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while older
 * versions rely on ACCESS_FINE_LOCATION for scanning. The companion object keeps one shared
 * instance and forwards its static calls to it, so callers never construct the class. No state is
 * kept between calls.
 */
package com.dortevex.soundcore.spplink.service.permission

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.utils.LogUtil

/**
 * 权限
 */

@SuppressLint("NewApi")
class BluetoothPermissionManager {

    /**
     * Combined check that passes only when every permission hasPermission looks at is granted, so
     * on 12+ both scan and connect must be held.
     */
    fun checkBluetoothPermission(): Boolean {
        val context = ApplicationContextHelper.application ?: return false
        return hasPermission(context)
    }

    fun checkConnectPermission(): Boolean {
        val context = ApplicationContextHelper.application ?: return false
        // 12++ 需要单独检查 BLUETOOTH_CONNECT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below S there is no runtime connect permission, so the method skips the check, logs
            // and returns true.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "checkConnectPermission: BLUETOOTH_CONNECT not granted")
                return false
            }
        }
        LogUtil.d(TAG, "checkConnectPermission: granted")
        return true
    }

    fun checkScanPermission(): Boolean {
        val context = ApplicationContextHelper.application ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                LogUtil.d(TAG, "checkScanPermission: BLUETOOTH_SCAN not granted")
                return false
            }
        } else {
            // Below Android 12, discovery results require location permission, so fine location
            // stands in for the scan permission.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED
            ) {
                LogUtil.d(TAG, "checkScanPermission: ACCESS_FINE_LOCATION not granted")
                return false
            }
        }
        LogUtil.d(TAG, "checkScanPermission: granted")
        return true
    }

    /**
     * Does nothing when there is no context, no BluetoothManager or no adapter, or when the
     * adapter is already on. Otherwise it launches the system dialog asking the user to enable
     * Bluetooth, and the result is not reported back here.
     */
    fun enableBluetooth() {
        val context = ApplicationContextHelper.application ?: return
        val bluetoothManager: BluetoothManager = context.getSystemService(BluetoothManager::class.java) ?: return
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The activity is started from the application context rather than an Activity, and
            // without NEW_TASK startActivity throws.
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(enableBtIntent)
        }
    }

    /**
     * Collects every missing permission and returns true only when the list is empty. For example,
     * on API 31 with SCAN granted and CONNECT denied the list is [BLUETOOTH_CONNECT], so the
     * result is false. The list itself is never returned.
     */
    fun hasPermission(context: Context): Boolean {
        val missingPermissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        return missingPermissions.isEmpty()
    }

    companion object {
        const val TAG = "BluetoothPermissionManager"

        /**
         * Eagerly created shared instance; the methods keep no state, so sharing it across threads
         * changes no results.
         */
        private val INSTANCE = BluetoothPermissionManager()

        fun checkBluetoothPermission(): Boolean {
            return INSTANCE.checkBluetoothPermission()
        }

        fun checkConnectPermission(): Boolean {
            return INSTANCE.checkConnectPermission()
        }

        fun checkScanPermission(): Boolean {
            return INSTANCE.checkScanPermission()
        }

        fun enableBluetooth() {
            INSTANCE.enableBluetooth()
        }
    }
}
