/*
 * Runs one shared Bluetooth device search that can combine classic discovery with a BLE scan, and
 * forwards found devices and adapter events to the single OnReceiveBluetooth passed to the latest
 * startScanDevice call. Classic results and adapter, bond and connection events arrive through a
 * broadcast receiver and pass through foundDeviceListener. BLE results arrive through
 * scanCallback, which also caches each ScanResult by MAC so getLastScanResult can return it later.
 * The flag mIsScanning allows one search at a time; it is cleared by stopScan,
 * stopScanWithoutNotify, the BLE timeout coroutine, or the end of a classic-only discovery.
 * ApplicationContextHelper must hold an Application before any scan starts.
 */
package com.dortevex.soundcore.spplink.service.search

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid
import androidx.annotation.RequiresApi

import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.helper.BlueDeviceModelHelper
import com.dortevex.soundcore.spplink.listener.OnReceiveBluetooth
import com.dortevex.soundcore.spplink.model.BleDeviceModel
import com.dortevex.soundcore.spplink.model.BlueDeviceModel
import com.dortevex.soundcore.spplink.service.permission.BluetoothPermissionManager
import com.dortevex.soundcore.spplink.service.search.listener.BluetoothFoundReceiverListener
import com.dortevex.soundcore.spplink.utils.LogUtil

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 搜索设备的实现类
 */
class DeviceFoundManagerImp {
    companion object {

        const val TAG = "DeviceFoundManagerImp"

        /**
         * Time a BLE scan may run, in milliseconds, before the timeout coroutine ends it and
         * reports error 1.
         */
        const val SCAN_TIME: Long = 30 * 1000
        /**
         * Cached BLE results older than this, counted from the start of the BLE scan, are dropped
         * by getLastScanResult.
         */
        const val SCAN_RESULT_ALIVE_TIME: Long = 60 * 1000
        /**
         * Created eagerly, so the default adapter is looked up when the companion is first loaded.
         */
        val INSTANCE: DeviceFoundManagerImp = DeviceFoundManagerImp()
    }

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mOnReceiveBluetooth: OnReceiveBluetooth? = null

    /**
     * Written by the start and stop methods and by the timeout coroutine, and read by the receiver
     * callback; volatile makes each write visible to the other threads.
     */
    @Volatile
    private var mIsScanning = false
    /**
     * Remembers whether the current search includes BLE, so the end of classic discovery does not
     * clear mIsScanning while BLE is still running.
     */
    private var mBleScan = false

    /**
     * Holds only the timeout coroutine of the latest BLE scan; it is replaced on each BLE start
     * and cancelled by both stop methods.
     */
    private var mCurrentScanScope: CoroutineScope? = null

    init {
        initBluetooth()
    }

    /**
     * Converts each BLE result to a BleDeviceModel; results that cannot be converted are dropped.
     * A later result for the same MAC replaces the cached one.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            LogUtil.e(TAG, "onScanFailed() called with: errorCode = [$errorCode]")
            mOnReceiveBluetooth?.onError(errorCode)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            LogUtil.i(TAG, "BLE onScanResult(): result = [$result]")
            val device: BleDeviceModel? = BlueDeviceModelHelper.transferBle(result)
            device?.let { d ->
                d.macAddress?.let {
                    LogUtil.d(TAG, "device.macAddress[" + it + "]")
                    mScanResultMap[it] = result
                }

                mOnReceiveBluetooth?.findBleDeviceSuccess(d)
            }
        }
    }

    /**
     * Passes receiver events on to the current OnReceiveBluetooth; it is null until
     * startScanDevice has been called, so earlier events are dropped.
     */
    private val foundDeviceListener = object : BluetoothFoundReceiverListener {
        override fun bluetoothConnect(device: BlueDeviceModel?) {
            mOnReceiveBluetooth?.bluetoothConnect(device)
        }

        override fun bluetoothDisconnect(device: BlueDeviceModel?) {
            mOnReceiveBluetooth?.bluetoothDisconnect(device)
        }

        override fun bluetoothSwitchChanged(switchOn: Boolean) {
            LogUtil.i(TAG, "bluetoothSwitchChanged switchOn: $switchOn")
            // mBleBluetoothAdapter is set only by startBleScan, so before the first BLE scan this
            // stop does nothing.
            if (!switchOn) {
                mBleBluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            }

            mOnReceiveBluetooth?.bluetoothSwitchChanged(switchOn)
        }

        override fun boundStatusChange(bondState: Int, device: BlueDeviceModel?) {
            mOnReceiveBluetooth?.boundStatusChange(bondState, device)
        }

        override fun findDeviceSuccess(device: BlueDeviceModel?, productCode: String?, bleScanMac: String?) {
            mOnReceiveBluetooth?.findDeviceSuccess(device, productCode, bleScanMac)
        }

        override fun discoveryFinished() {
            // A classic-only scan ends here; a BLE scan ends with its timeout or a stop.
            if (!mBleScan) mIsScanning = false
        }
    }

    /**
     * Low-latency mode for every variant; a report delay of 0 asks for each result at once instead
     * of in batches, and is set only when the adapter supports both offloaded filtering and
     * batching.
     */
    private fun getBaseScanSettingsBuilder(): ScanSettings.Builder {
        val builder: ScanSettings.Builder = ScanSettings.Builder()
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        mBluetoothAdapter?.let { adapter ->
            if (adapter.isOffloadedFilteringSupported && adapter.isOffloadedScanBatchingSupported) {
                builder.setReportDelay(0)
            }
        }
        return builder
    }

    /**
     * Always returns the Android O settings; the Lollipop and M builders are not reached from
     * here.
     */
    private fun getScanSettings(): ScanSettings {
        return getScanSettingsO()
    }

    private fun getScanSettingsLollipop(): ScanSettings {
        return getBaseScanSettingsBuilder().build()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getScanSettingsM(): ScanSettings {
        val builder: ScanSettings.Builder = getBaseScanSettingsBuilder()
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun getScanSettingsO(): ScanSettings {
        val builder: ScanSettings.Builder = getBaseScanSettingsBuilder()
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        // Legacy-only scanning limits results to legacy advertisements, while the PHY setting
        // allows every PHY the controller supports.
        builder.setLegacy(true)
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
        return builder.build()
    }

    private fun initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    private var foundReceiver: BluetoothFoundReceiver? = null

    /**
     * Registers on the Application context, so the receiver lives independently of any single
     * screen.
     */
    private fun registerBroadcast(application: Application) {
        // One receiver serves every classic scan; registering one per scan would leak them.
        if (foundReceiver != null) return
        val foundReceiver = BluetoothFoundReceiver(foundDeviceListener)
        this.foundReceiver = foundReceiver

        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED) // 搜索开始
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) // 搜索结束
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND) // 扫描到设备
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED) // 蓝牙状态变更
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED) // 蓝牙配对状态变更
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) // 蓝牙连接状态变更
        application.registerReceiver(foundReceiver, intentFilter)
    }

    private var mBleBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Keyed by the MAC string from BleDeviceModel, holding the newest ScanResult for each device.
     * Cleared at each BLE scan start, by clearScanResult, and when getLastScanResult finds the
     * cache stale.
     */
    private val mScanResultMap = HashMap<String, ScanResult>()
    /**
     * Set only when a BLE scan starts. While it is still 0, getLastScanResult always returns null.
     */
    private var mLastScanTime = 0L

    private fun startBleScan(uuidList: ArrayList<String>) {
        // An empty UUID list gives null filters, so the scan reports every advertising device.
        val scanFilters: ArrayList<ScanFilter>? =
            if (uuidList.isNotEmpty()) {
                val scanFilters = ArrayList<ScanFilter>()
                for (uuid: String in uuidList) {
                    // ParcelUuid.fromString throws IllegalArgumentException for a malformed UUID,
                    // which ends this call after mIsScanning has already been set.
                    val u = uuid.uppercase(Locale.ROOT)
                    LogUtil.i(TAG, "ScanFilter uuid:$u")
                    val filterUuid = ParcelUuid.fromString(u)
                    // A mask with every bit set requires the advertised service UUID to match the
                    // filter UUID exactly.
                    val filterMask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
                    val filter: ScanFilter =
                        ScanFilter.Builder().setServiceUuid(filterUuid, filterMask).build()
                    scanFilters.add(filter)
                }
                scanFilters
            } else {
                null
            }

        // The cast throws if there is no Application. startScanDevice checks for one before
        // calling this method.
        val bluetoothManager =
            ApplicationContextHelper.getApplication()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBleBluetoothAdapter = bluetoothManager.adapter
        // If the adapter has no LE scanner, for example because Bluetooth is off, the scan is
        // skipped without an error, but the timeout below still runs.
        mBleBluetoothAdapter?.bluetoothLeScanner?.startScan(scanFilters, getScanSettings(), scanCallback)
        // Cancelling the previous timeout stops an older timer from ending this new scan early.
        mCurrentScanScope?.cancel("New scan task started")
        mCurrentScanScope = MainScope()
        mCurrentScanScope?.launch(Dispatchers.Main) {
            delay(SCAN_TIME)
            // The check prevents a timeout error for a scan that a stop method has already ended.
            // Only the BLE scan is stopped here; classic discovery keeps running.
            if (mIsScanning) {
                LogUtil.i(TAG, "stopScan")
                // scan timed out
                mOnReceiveBluetooth?.onError(1)
                mIsScanning = false
                mBleBluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            }
        }

    }

    internal fun clearScanResult() {
        mScanResultMap.clear()
    }

    /**
     * Example: a BLE scan starts at T. A call at T+60000 still returns the cached result, while a
     * call at T+60001 clears the whole cache and returns null.
     */
    internal fun getLastScanResult(mac: String): ScanResult? {
        val nowTime: Long = System.currentTimeMillis()
        return if (nowTime - mLastScanTime > SCAN_RESULT_ALIVE_TIME) {
            LogUtil.i(TAG, "last scan result has keep over ${SCAN_RESULT_ALIVE_TIME}s, last scan time $mLastScanTime, current time $nowTime")
            mScanResultMap.clear()
            null
        } else {
            mScanResultMap[mac]
        }
    }

    /**
     * Checks run in a fixed order: the Application, scan permission (4), adapter presence (no
     * callback), adapter enabled (5), a search already running (3). Only then do the scans start.
     */
    fun startScanDevice(bleScan: Boolean, sppScan: Boolean,
                        filters: ArrayList<String>, onReceiveBluetooth: OnReceiveBluetooth) {
        LogUtil.i(TAG, "startScanDevice bleScan:$bleScan, sppScan:$sppScan, filters is empty:${filters.isEmpty()}")
        mOnReceiveBluetooth = onReceiveBluetooth

        val application: Application? = ApplicationContextHelper.getApplication()
        application ?: throw RuntimeException("application need init")

        // Check permission - Android 12+ requires BLUETOOTH_SCAN, older versions require location permission
        if (!BluetoothPermissionManager.checkScanPermission()) {
            LogUtil.e(TAG, "Scan permission not granted, need BLUETOOTH_SCAN (Android 12+) or ACCESS_FINE_LOCATION (Android < 12)")
            // no scan permission
            onReceiveBluetooth.onError(4)
            return
        }

        // Returns without calling onReceiveBluetooth, so the caller gets no error for a missing
        // adapter.
        if (mBluetoothAdapter == null) {
            LogUtil.e("mBluetoothAdapter == null")
            return
        }

        if (mBluetoothAdapter?.isEnabled != true) {
            LogUtil.e("mBluetoothAdapter is not Enabled")
            // bluetooth is disabled
            onReceiveBluetooth.onError(5)
            return
        }

        if (mIsScanning) {
            // another scan is still running
            onReceiveBluetooth.onError(3)
            LogUtil.e("last scann job has not finished")
            return
        }
        // Set before anything starts, so further calls get error 3 until stopScan,
        // stopScanWithoutNotify, the timeout or, for a classic-only scan, the end of discovery
        // clears it.
        mIsScanning = true
        mBleScan = bleScan

        if (sppScan) {
            registerBroadcast(application)
            // The adapter cannot be null here because of the check above. Results and the end of
            // discovery come back through foundReceiver.
            mBluetoothAdapter!!.startDiscovery()
        }

        if (bleScan) {
            // The cache age is measured from this timestamp, and the clear drops results from any
            // earlier scan.
            mLastScanTime = System.currentTimeMillis()
            mScanResultMap.clear()

            startBleScan(filters)
        }
    }

    /**
     * Cancels the timeout first so it cannot report error 1 after this call reports error 2.
     */
    fun stopScan() {
        mIsScanning = false
        mCurrentScanScope?.cancel("stopScan by user")
        mCurrentScanScope = null
        // scan cancelled by user
        mOnReceiveBluetooth?.onError(2)
        LogUtil.i(TAG, "stopScan by user")
        mBluetoothAdapter?.cancelDiscovery()

        mBleBluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /**
     * Performs the same teardown as stopScan but sends no onError, so the caller receives no
     * cancellation error.
     */
    fun stopScanWithoutNotify() {
        mIsScanning = false
        mCurrentScanScope?.cancel("stopScan by SDK")
        mCurrentScanScope = null

        LogUtil.i(TAG, "stopScan by SDK")

        mBluetoothAdapter?.cancelDiscovery()

        mBleBluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }
}
