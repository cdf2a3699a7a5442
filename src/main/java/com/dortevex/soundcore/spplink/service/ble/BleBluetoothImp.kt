package com.dortevex.soundcore.spplink.service.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.RequiresApi
import com.dortevex.soundcore.spplink.ApplicationContextHelper
import com.dortevex.soundcore.spplink.logd
import com.dortevex.soundcore.spplink.device.D3200Device
import com.dortevex.soundcore.spplink.device.DeviceSVCImp
import com.dortevex.soundcore.spplink.model.SdkException
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.service.model.BleBluetoothDevice
import com.dortevex.soundcore.spplink.service.model.SdkConnectionError
import com.dortevex.soundcore.spplink.service.permission.BluetoothPermissionManager
import com.dortevex.soundcore.spplink.service.search.DeviceFoundManagerImp
import com.dortevex.soundcore.spplink.utils.AndroidUtils
import com.dortevex.soundcore.spplink.utils.BytesUtil
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import com.dortevex.soundcore.spplink.utils.CoroutineExceptionHandlerHelper
import com.dortevex.soundcore.spplink.utils.LogUtil
import com.dortevex.soundcore.spplink.utils.toLogSafeMac
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleBluetoothImp {

    companion object {
        private const val TAG = "BleBluetoothImp"
        const val MAX_QUEUE_SIZE = 50
        /**
         * Pause between doConnect and connectGatt. The connect timeout is only posted after it, so
         * an attempt can run CONNECT_DELAY + CONNECT_TIMEOUT = 15,200 ms before it is abandoned.
         */
        const val CONNECT_DELAY = 200L
        /**
         * Counted from when bleConnect posts it, but the scan itself starts 800 ms later. The
         * device therefore has about 29,200 ms of real scanning in which to be found.
         */
        const val SCAN_TIMEOUT_MS = 30_000L
        const val BLE_COMMAND_DELAY_MS = 300L

        /**
         * Connection timeout in milliseconds (15 seconds) for the GATT connection phase.
         */
        const val CONNECT_TIMEOUT = 15_000L

        const val MAX_RETRY_COUNT = 3

        /**
         * Created lazily on first access and then shared. The singleton is a BleBluetoothService,
         * not a BleBluetoothImp.
         */
        val instance: BleBluetoothService by lazy {
            println("Initializing Singleton")
            BleBluetoothService()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The SupervisorJob keeps one failed child, such as the delayed startScan, from cancelling the
     * scope for later launches.
     */
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
    var mBluetoothAdapter: BluetoothAdapter? = null
    private var mContext: Context? = null
    private var writeCharacter: BluetoothGattCharacteristic? = null
    private var writeOTACharacter: BluetoothGattCharacteristic? = null

    /**
     * Looked up inside the service whose UUID the caller passed to bleConnect. READ is the
     * notification source and WRITE receives commands.
     */
    val READ_UUID = "00008888-0000-1000-8000-00805F9B34FB"
    val WRITE_UUID = "00007777-0000-1000-8000-00805F9B34FB"

    // OTA service and characteristic UUIDs; the notify characteristic shares the write UUID
    private val OTA_SERVICE_UUID = "66666666-6666-6666-6666-666666666666"
    private val OTA_WRITE_UUID = "77777777-7777-7777-7777-777777777777"
    /**
     * Write and notify share one UUID, so both lookups return the same characteristic object. That
     * one object is both written to and subscribed.
     */
    private val OTA_NOTIFY_UUID = "77777777-7777-7777-7777-777777777777" // Same as write for OTA

    private var currentDevice: BleBluetoothDevice? = null

    var mQueuedCmdsCommander: QueuedCmdsCommander? = null

    /**
     * Volatile because it is read and written from GATT callbacks. It is true only between
     * requesting the regular notify descriptor write and handling its callback.
     */
    @Volatile
    private var needResponseDescriptor: Boolean = false

    /**
     * Gate for sendCommand. It is false while a write is in flight. A successful
     * onCharacteristicWrite, an incoming notification, or the delayed post after the final
     * descriptor write sets it back to true.
     */
    @Volatile
    private var isReadyToWrite: Boolean = false
    /**
     * Shared by sendCommand and sendOTACommand. It counts all refused writes, not consecutive
     * ones, because no success path resets it.
     */
    private var writeFailCount: Int = 0
    private var retryCount = 0

    // Timeout handler for connection timeout detection
    private var mConnectTimeoutRunnable: Runnable? = null

    /**
     * Timeout handler for scan timeout detection.
     *
     * Responsibility:
     * - Stop scanning and report a disconnect when the device is not found in time
     *
     * Invariant:
     * - Removed when the device is found before timeout
     *
     * Relationship with mConnectTimeoutRunnable:
     * - They are NOT symmetric.
     * - They protect different phases:
     *   - Scan timeout: Device discovery phase (finding the device).
     *   - Connect timeout: GATT connection phase (establishing the link).
     */
    private val mScanTimeoutRunnable: Runnable

    private var mUuid: String? = null

    private var bleDispatcher: BleDispatcher? = null

    // Fields related to scanning
    val scanSettings: ScanSettings
        get() = getScanSettingsO()

    /**
     * scanFilters stays empty, so the scan reports every advertiser and startConnectDevice does
     * the address matching. scanSettings builds a fresh ScanSettings on every read, always through
     * getScanSettingsO.
     */
    private val scanConfig = ScanConfig(

    )

    class ScanConfig() {
        val scanFilters: MutableList<ScanFilter> = arrayListOf()
    }

    private var bluetoothStateReceiverRegistered: Boolean = false

    /**
     * BroadcastReceiver to listen for system Bluetooth adapter state changes.
     * When system Bluetooth is turned OFF, immediately disconnect active BLE connection.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                LogUtil.i(TAG, "BluetoothAdapter state changed: $state")

                // Only STATE_OFF acts. Turning-on and intermediate states are logged and otherwise
                // ignored.
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        // System Bluetooth turned OFF
                        LogUtil.w(TAG, "System Bluetooth turned OFF, disconnecting active BLE connection")
                        bleDisconnect()
                    }
                }
            }
        }
    }

    init {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        /**
         * Initialize scan timeout Runnable.
         *
         * Responsibility:
         * - Handle scan timeout scenarios.
         * - If the target device is not found within the scan period, stop scanning and
         *   report the device as disconnected.
         *
         * Invariants:
         * - Removed when the target device is found.
         */
        mScanTimeoutRunnable = Runnable {
            LogUtil.w(TAG, "Scan timeout, stop scan.")

            // Stop scanning
            mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)

            // Mark current device as disconnected and notify
            currentDevice?.mConnectionState = BluetoothProfile.STATE_DISCONNECTED
            // Clearing currentDevice after notifying means any late scan result hits the null
            // check in startConnectDevice and is dropped.
            currentDevice?.let {
                LogUtil.w(TAG, "call onSppDisconnected.${it.mBleStateListener}")
                it.mBleStateListener?.onSppDisconnected(it.macAddress)
                currentDevice = null
            }
        }

        mContext = ApplicationContextHelper.getApplication()
        mQueuedCmdsCommander = QueuedCmdsCommander()
        // Registered once per instance; bluetoothStateReceiverRegistered blocks a second
        // registerReceiver.
        registerBluetoothStateReceiver()
    }

    /**
     * True only when there is a live gatt, mConnectionState is CONNECTED, and the adapter is
     * enabled. After link-up mConnectionState is CONNECTING, so this stays false until the notify
     * descriptor write is issued or a write succeeds.
     */
    fun isConnected(device: BleBluetoothDevice?): Boolean {
        LogUtil.i(TAG, "mConnectionState is: ${device?.mConnectionState}")
        return device?.gatt != null &&
                (device.mConnectionState == BluetoothProfile.STATE_CONNECTED || device.mConnectionState == BluetoothProfile.STATE_CONNECTED)
                && mBluetoothAdapter?.isEnabled == true
    }

    private fun getBaseScanSettingsBuilder(): ScanSettings.Builder {
        val builder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)


        // Report delay 0 (each result delivered at once, no batching) is set only when the adapter
        // supports both offloaded filtering and batching. Otherwise the builder default is kept.
        if (mBluetoothAdapter?.let {
                it.isOffloadedFilteringSupported && it.isOffloadedScanBatchingSupported
            } == true
        ) {
            builder.setReportDelay(0) // Immediate callback
        }

        return builder
    }


    /**
     * Builds [ScanSettings] for API level 21 (Lollipop) and above, using only the base settings.
     *
     * @return Instance of [ScanSettings].
     */
    @SuppressLint("historyApi21")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun getScanSettingsLollipop(): ScanSettings {
        return getBaseScanSettingsBuilder().build()
    }

    /**
     * Builds [ScanSettings] for API level 23 (M) and above with aggressive matching.
     *
     * @return Instance of [ScanSettings].
     */
    @SuppressLint("historyApi23")
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getScanSettingsM(): ScanSettings {
        val builder = getBaseScanSettingsBuilder()
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        return builder.build()
    }

    /**
     * Builds [ScanSettings] for API level 26 (Oreo) and above.
     *
     * - Same matching setup as API 23 (all matches, aggressive, max advertisements).
     * - setLegacy(true): only legacy advertisements are reported.
     * - setPhy(PHY_LE_ALL_SUPPORTED): scans on all supported PHYs.
     *
     * @return Instance of [ScanSettings].
     */
    @SuppressLint("historyApi26")
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun getScanSettingsO(): ScanSettings {
        val builder = getBaseScanSettingsBuilder()
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        builder.setLegacy(true)
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
        return builder.build()
    }

    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            LogUtil.e(TAG, "BLE scan failed with error code:$errorCode ")
            // On scan failure, report the disconnect directly
            if (currentDevice != null) {
                currentDevice!!.mBleStateListener?.onSppDisconnected(currentDevice!!.macAddress)
                currentDevice = null
            }
        }

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            LogUtil.d(TAG, "mScanCallback callbackType: $callbackType result: $result")
            // Every result is passed on unfiltered. Only startConnectDevice decides whether it is
            // the target.
            startConnectDevice(result)
        }
    }

    /**
     * Start connection to target device.
     *
     * This method should be called in two scenarios only:
     * 1. Directly from bleConnect() when device found in last scan job (cached)
     * 2. From mScanCallback.onScanResult() after scanning for device
     *
     * Precondition: device has been discovered and scan result is available.
     *
     * Side effects:
     * - Stops scanning
     * - Removes scan timeout Runnable
     * - Updates currentDevice with BluetoothDevice
     * - Calls doConnect() if not already connected
     *
     * @param result The scan result containing device information
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    private fun startConnectDevice(result: ScanResult) {
        if (currentDevice == null) {
            CommonLogUtil.w(TAG, "currentDevice == null")
            return
        }

        // Results that do not match currentDevice's address are ignored here. Scanning continues
        // until a match arrives or the scan timeout fires.
        if (AndroidUtils.getMacAddressFromScanResult(currentDevice!!.macAddress, result)) {
            CommonLogUtil.i(TAG, "Found device: address=${currentDevice?.macAddress.toLogSafeMac()}, SystemDevice=${result.device.address.toLogSafeMac()}")

            // step 3:connect bluetooth
            mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mScanCallback)

            // Removed before connecting so the scan timeout cannot report a disconnect for a
            // device that is now being connected.
            mainHandler.removeCallbacks(mScanTimeoutRunnable)

            currentDevice!!.device = result.device
            // A device that is already CONNECTED only gets its BluetoothDevice refreshed; no
            // second connectGatt is issued.
            val needConnect =
                currentDevice!!.mConnectionState != BluetoothProfile.STATE_CONNECTED

            CommonLogUtil.i(TAG, "Device state=${currentDevice!!.mConnectionState}, needConnect=$needConnect")

            if (needConnect) {
                doConnect(result.device)
            }
        }
    }

    private val mGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // status is not checked here. A failed discovery shows up as a missing service in
            // initializeRegularCharacteristics, which ends in bleDisconnect.
            super.onServicesDiscovered(gatt, status)
            // Always initialize ble gatt client service
            CommonLogUtil.e(TAG, "onServicesDiscovered: status=$status")


            // Step 3.1: Reset retry counter on successful discovery
            retryCount = 0

            // Step 3.2: Initialize Regular Characteristics
            if (!initializeRegularCharacteristics()) {
                // Critical failure: Write/Read characteristics are mandatory.
                bleDisconnect()
                return
            }

            // Step 3.3: Validate write characteristic properties
            writeCharacter?.let { character ->
                val props = character.properties
                CommonLogUtil.i(TAG, "writeCharacter properties: $props")

                // Either write property is accepted. setNotificationEnabled has already switched
                // the characteristic to WRITE_TYPE_NO_RESPONSE.
                if ((props and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 &&
                    (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    CommonLogUtil.e(TAG, "writeCharacteristic not support write operation")
                    bleDisconnect()
                    return
                }
            } ?: run {
                // Should not happen after initializeRegularCharacteristics returns true
                bleDisconnect()
                return
            }

            CommonLogUtil.d(TAG, "mConnectionState onServicesDiscovered: ${currentDevice?.mConnectionState}")
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    // A confirmed write reopens the write gate and also promotes the device to
                    // CONNECTED, which is what isConnected checks.
                    isReadyToWrite = true
                    currentDevice?.mConnectionState = BluetoothProfile.STATE_CONNECTED
                    LogUtil.i(TAG, "onCharacteristicWrite success: ${gatt.device.bondState}")
                }

                BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> {
                    LogUtil.i(TAG, "onCharacteristicWrite not permitted")
                    isReadyToWrite = true
                    checkBleQueuedActions()
                }

                BluetoothGatt.GATT_FAILURE -> {
                    LogUtil.e(TAG, "onCharacteristicWrite fail")
                    isReadyToWrite = true
                    checkBleQueuedActions()
                }

                else -> {
                    LogUtil.i(TAG, "onCharacteristicWrite unknown status: $status")
                    isReadyToWrite = true
                    checkBleQueuedActions()
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)

            // The first descriptor write (regular notify characteristic) triggers OTA initialization;
            // later descriptor writes mark the link as ready and report the connection.
            if (!needResponseDescriptor) {
                // This branch is reached once the first descriptor callback has cleared the flag,
                // which is the OTA descriptor write. Readiness and onSppConnected are deferred by
                // 100 ms. If the link drops in between, release() removes all mainHandler
                // messages, so the post never runs.
                LogUtil.i(TAG, "onDescriptorWrite ignored: needResponseDescriptor is false")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LogUtil.i(TAG, "onDescriptorWrite success currentDevice=$currentDevice")
                    // Start command queue handling
                    postLinkReady()
                } else {
                    LogUtil.e(TAG, "onDescriptorWrite fail")
                    isReadyToWrite = false
                }
                return // Exit early, do not proceed to OTA initialization.
            }

            // Cleared before OTA setup so that the OTA descriptor callback takes the
            // ready-and-report branch above.
            needResponseDescriptor = false

            // i.e., Initialize OTA characteristics after notification is enabled
            initializeOTACharacteristics()
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    LogUtil.i(TAG, "onCharacteristicRead success")
                }

                BluetoothGatt.GATT_READ_NOT_PERMITTED -> {
                    LogUtil.i(TAG, "onCharacteristicRead not permitted")
                }

                BluetoothGatt.GATT_FAILURE -> {
                    LogUtil.e(TAG, "onCharacteristicRead fail")
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.e(TAG, "MTU size changed to: $mtu")
            } else {
                LogUtil.e(TAG, "change MTU. Status: $status")
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            // A notification is treated as the reply to the last write, so the gate is opened
            // before the payload is dispatched.
            characteristic.value?.let { data ->
                try {
                    isReadyToWrite = true

                    /**
                     *  After every write operation, there is a subsequent notification asynchronously triggered.
                     * */
                    dispatchCommand(data)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "dispatch commandQueue exception $e")
                }
            }
        }

        /**
         * Handle connection state changes and completely clean up if the connection is broken.
         */
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            CommonLogUtil.i(TAG, "onConnectionStateChange: status=$status, newState=$newState")

            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        if (gatt != null) {
                            // 连接成功，取消超时器
                            mConnectTimeoutRunnable?.let {
                                // The link is up, so the connect timeout must not fire and tear it
                                // down.
                                mainHandler.removeCallbacks(it)
                                mConnectTimeoutRunnable = null
                            }

                            if (currentDevice != null) {
                                currentDevice!!.gatt = gatt

                                // Request HIGH connection priority to stabilize connection and increase bandwidth.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                                CommonLogUtil.i(TAG, "requested high connection priority")

                                // Kept at CONNECTING rather than CONNECTED so isConnected rejects
                                // commands while services are still being discovered. Set before
                                // the discovery starts, so a fast discovery's CONNECTED stays.
                                currentDevice!!.mConnectionState = BluetoothProfile.STATE_CONNECTING
                                // discoverServices() 在子线程中执行
                                Thread {
                                    // Runs off the callback thread; results arrive in
                                    // onServicesDiscovered.
                                    val discoverResult = gatt.discoverServices()
                                    CommonLogUtil.i(TAG, "discoverServices result: $discoverResult")
                                }.start()
                            } else {
                                CommonLogUtil.w(TAG, "currentDevice == null")
                            }
                        }
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        if (gatt != null && gatt.device != null) {
                            CommonLogUtil.e(
                                TAG,
                                "ble disconnected address=${gatt.device.address.toLogSafeMac()}"
                            )
                            // 系统断开时，先通知设备层执行完整断开流程，再清理连接
                            try {
                                // Checked before mConnectionState is set to DISCONNECTED below.
                                // Swapping the order would always skip the device-layer
                                // notification.
                                if (isConnected(currentDevice) && isReadyToWrite) {
                                    CommonLogUtil.i(TAG, "⚠️ System Bluetooth disconnected, notifying device layer before cleanup")
                                    notifyDeviceBeforeSystemDisconnect(gatt.device.address)
                                }
                            } catch (e: Exception) {
                                CommonLogUtil.w(TAG, "Failed to notify device before disconnect: ${e.message}")
                            }
                        }else{
                            CommonLogUtil.e(TAG, "ble disconnected, gatt or device is null")
                        }

                        if (currentDevice != null) {
                            currentDevice!!.mConnectionState = BluetoothProfile.STATE_DISCONNECTED
                        } else {
                            CommonLogUtil.w(TAG, "currentDevice is null")
                        }
                        // 统一使用 release() 处理断开逻辑
                        release()
                    }

                    else -> {
                        CommonLogUtil.e(TAG, "Unhandled connection state: $newState")
                    }
                }
            } else {
                // Connection error (e.g. 133 device not found / cannot create GATT client)
                // [重要] 这种情况下不能立即发起 GATT CONNECT
                // 正确模式：只清理 GATT 资源，meaning 重新扫描才能发起下一次 CONNECT

                // 取消超时器
                mConnectTimeoutRunnable?.let {
                    // Any non-success status, such as 133, ends the attempt, so the timeout is
                    // dropped here as well.
                    mainHandler.removeCallbacks(it)
                    mConnectTimeoutRunnable = null
                }

                // currentDevice and its listener are kept on this path, unlike the timeout path,
                // so notifyBleDisconnected below can still reach the listener.
                currentDevice?.mConnectionState = BluetoothProfile.STATE_DISCONNECTED
                CommonLogUtil.e(TAG, "Connect error=$status (unrecoverable)")

                // Step 1: Close GATT only
                if (currentDevice?.gatt != null) {
                    currentDevice?.gatt?.close()
                    currentDevice?.gatt = null
                }
                isReadyToWrite = false
                // Clearing the cached scan result forces the next bleConnect to scan again instead
                // of reusing this result.
                DeviceFoundManagerImp.INSTANCE.clearScanResult()

                // Step 2: Use central disconnect entry
                notifyBleDisconnected(
                    currentDevice?.macAddress,
                    SdkException.withSystem(
                        SdkConnectionError.CONNECT_BROKEN.code,
                        "Connection failed for mac: ${currentDevice?.macAddress}",
                        status,
                        null
                    )
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
// Device connection for Ble
    private fun doConnect(device: BluetoothDevice) {
        // An existing GATT is torn down through bleDisconnect before a new one is opened.
        if (currentDevice?.gatt != null) {
            val reconnectDevice = currentDevice
            bleDisconnect()
            currentDevice = reconnectDevice
            currentDevice?.mConnectionState = BluetoothProfile.STATE_CONNECTING
            currentDevice?.gatt = null
        }
        currentDevice?.mBleDeviceName = device.name

        // 取消之前的超时任务（如果有）
        mConnectTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
        }

        // 创建连接超时 Runnable
        mConnectTimeoutRunnable = Runnable {
            CommonLogUtil.e(TAG, "Connect timeout (${CONNECT_TIMEOUT}ms), device may be too far away")
            // Acts only while the device is still CONNECTING and has a GATT. Any other state means
            // the attempt was already resolved elsewhere.
            if ((currentDevice?.mConnectionState == BluetoothProfile.STATE_CONNECTING ||
                currentDevice?.mConnectionState == BluetoothProfile.STATE_CONNECTING) &&
                currentDevice?.gatt != null) {

                CommonLogUtil.e(TAG, "Connection timeout detected, cleaning up GATT connection...")
                currentDevice?.mConnectionState = BluetoothProfile.STATE_DISCONNECTED

                try {
                    currentDevice?.gatt?.disconnect()
                    currentDevice?.gatt?.close()  // 必须调用 close() 释放资源
                } catch (e: Exception) {
                    CommonLogUtil.w(TAG, "Error closing GATT on timeout: ${e.message}")
                }

                currentDevice?.gatt = null
                // The listener is notified before currentDevice is set to null, because
                // notifyBleDisconnected reads the listener from currentDevice.
                DeviceFoundManagerImp.INSTANCE.clearScanResult()

                // 通知 SDK 层
                notifyBleDisconnected(
                    currentDevice?.macAddress,
                    SdkException.sdk(
                        SdkConnectionError.BLE_CONNECTION_ABORTED.code,
                        SdkConnectionError.BLE_CONNECTION_ABORTED.defaultMessage
                    )
                )

                currentDevice = null
                mConnectTimeoutRunnable = null
            } else {
                CommonLogUtil.w(TAG, "Timeout triggered but device state is not connecting or GATT is null. State: ${currentDevice?.mConnectionState}, GATT: ${currentDevice?.gatt != null}")
                // 即使条件不满足也要清理，避免状态不一致
                mConnectTimeoutRunnable = null
            }
        }

        mainHandler.postDelayed({
            CommonLogUtil.i(TAG, "mainHandler device: ${device.address.toLogSafeMac()}")

            // 检查 Context 是否可用
            val context = mContext
            if (context == null) {
                CommonLogUtil.e(TAG, "Context is null, cannot connect GATT")
                return@postDelayed
            }

            if (currentDevice != null) {
                // 使用 transport=TRANSPORT_LE
                CommonLogUtil.i(TAG, "Trying to create a new connection with transport=2 (API 23+)")
                // autoConnect=false makes one direct attempt. TRANSPORT_LE keeps dual-mode devices
                // off the classic transport.
                currentDevice!!.gatt =
                    device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            // 启动连接超时任务
            mConnectTimeoutRunnable?.let {
                // Posted only after connectGatt, so the 15 s window starts 200 ms after doConnect.
                mainHandler.postDelayed(it, CONNECT_TIMEOUT)
            }
        }, CONNECT_DELAY)
    }

    /**
     * Each notification payload goes to the dispatcher together with the current MAC. A null
     * currentDevice or MAC throws here, and onCharacteristicChanged catches it. checkBleQueuedActions runs
     * even when no dispatcher is set.
     */
    private fun dispatchCommand(commandQueue: ByteArray) {
        bleDispatcher?.let { dispatcher ->
            mQueuedCmdsCommander?.let { commander ->
                dispatcher.dispatch(
                    currentDevice!!.macAddress!!,
                    commandQueue,
                    commandQueue.size
                )
            }
        }
        checkBleQueuedActions()
    }

    // Marks the link ready and reports the connection: after the OTA descriptor write, or when
    // none follows.
    private fun postLinkReady() {
        mainHandler.postDelayed({
            isReadyToWrite = true
            notifyBleConnected(currentDevice)
            checkBleQueuedActions()
        }, 100)
    }

    private fun initializeOTACharacteristics() {
        // Try to get OTA service
        val otaService = currentDevice?.gatt?.getService(UUID.fromString(OTA_SERVICE_UUID))

        if (otaService != null) {
            // OTA service found, initialize OTA characteristics
            CommonLogUtil.i(TAG, "OTA service found, initializing OTA characteristics")

            writeOTACharacter = otaService.getCharacteristic(UUID.fromString(OTA_WRITE_UUID))
            val otaNotifyCharacter = otaService.getCharacteristic(UUID.fromString(OTA_NOTIFY_UUID))

            if (writeOTACharacter != null && otaNotifyCharacter != null) {
                CommonLogUtil.i(TAG, "OTA characteristics found, enabling notification")
                // The descriptor write issued here arrives in onDescriptorWrite with
                // needResponseDescriptor already false. That is the callback that marks the link
                // ready and reports the connection.
                setNotificationEnabled(writeOTACharacter, otaNotifyCharacter)
            } else {
                CommonLogUtil.w(TAG, "OTA characteristics not found: write=$writeOTACharacter, notify=$otaNotifyCharacter")
                postLinkReady()
            }
        } else {
            // OTA service not found - this is OK, device may not support OTA or not need it
            CommonLogUtil.i(TAG, "OTA service not found (optional, only needed for firmware upgrade)")
            postLinkReady()
        }
    }

    /**
     * Discover standard GATT services and initialize Read/Write characteristics.
     * @return true if critical characteristics (Service, Write, Read) were found, false otherwise.
     */
    private fun initializeRegularCharacteristics(): Boolean {
        // Note: discoverServices() already called in onConnectionStateChange before this
        val mBleGattService = currentDevice?.gatt?.getService(
            UUID.fromString(
                currentDevice?.serviceUuid
            )
        )
        CommonLogUtil.e(TAG, "onServicesDiscovered: mBleGattService=$mBleGattService")
        
        if (mBleGattService == null || currentDevice?.gatt?.device == null) {
            CommonLogUtil.e(TAG, "mBleGattService not found")
            return false
        } 

        writeCharacter = mBleGattService.getCharacteristic(UUID.fromString(WRITE_UUID))
        val readNotifyCharacter = mBleGattService.getCharacteristic(UUID.fromString(READ_UUID))
        
        if (readNotifyCharacter == null || writeCharacter == null) {
            CommonLogUtil.e(TAG, "readNotifyCharacter not found")
            return false
        } 

        // Set before the descriptor write is issued, so the matching onDescriptorWrite sees true
        // and goes on to OTA setup rather than reporting the connection.
        needResponseDescriptor = true
        setNotificationEnabled(writeCharacter, readNotifyCharacter)
        return true
    }

    @SuppressLint("MissingPermission")
    private fun setNotificationEnabled(
        wCharacter: BluetoothGattCharacteristic?,
        character: BluetoothGattCharacteristic?
    ) {
        LogUtil.i(TAG, "ble notification:${character} --${currentDevice?.gatt}")

        if (character == null || currentDevice?.gatt == null) {
            // 所有 setNotificationEnabled 方法统一给出 "Characteristic or BluetoothGatt is null, cannot set notification."
            LogUtil.e("Characteristic or BluetoothGatt is null, cannot set notification.")
            return
        }

        // Enable local notification
        LogUtil.d(TAG, "setNotification: ${currentDevice?.gatt?.setCharacteristicNotification(character, true) == true}")
        // Enable remote notification
        wCharacter?.let {
            // Commands are sent without a write response. Completion is signalled by
            // onCharacteristicWrite or by the device's notification.
            it.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } ?: LogUtil.w(TAG, "writeCharacter == null")

        var wasSupportNotify = false
        // Only the Client Characteristic Configuration descriptor (0x2902) is written. It enables
        // notifications on the remote side, while setCharacteristicNotification only routes them
        // locally.
        character.descriptors.forEach { descriptor ->
            if (descriptor.getUuid() == UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) {
                if (character.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0) {
                    wasSupportNotify = true
                    descriptor.value =
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
                // Try to write the descriptor
                currentDevice?.gatt?.writeDescriptor(descriptor)
                // Marks CONNECTED as soon as the descriptor write is issued, before its callback
                // arrives. From here on isConnected can return true.
                currentDevice?.mConnectionState = BluetoothProfile.STATE_CONNECTED
            }
        }
        if(!wasSupportNotify)  LogUtil.e(TAG, "No notification property found for characteristic: ${character.uuid}")
    }

    // notification for onConnectedListener you connected to
    fun notifyBleConnected(device: BleBluetoothDevice?) {
        device?.let {
            it.mBleStateListener?.onSppConnected(it.macAddress, it.mBleDeviceName)
        }
    }

    /**
     * Scan and Connect to the found device.
     *
     * Note:
     * - This API implements "Intent" semantics (User wants to connect).
     */
    @SuppressLint("MissingPermission")
    fun bleConnect(address: String, uuid: String, callback: OnSppConnectStateChangeListener?) {
        LogUtil.w(TAG, "connect ble start address ${address.toLogSafeMac()}")
        // The queue is cleared even when one of the checks below rejects the call.
        mQueuedCmdsCommander?.clearQueue()

        if (!BluetoothPermissionManager.checkConnectPermission()) {
            LogUtil.e(TAG, "Connect permission not granted, need BLUETOOTH_CONNECT (Android 12+)")
            notifySdkConnectionCallback(
                address,
                SdkException.sdk(
                    SdkConnectionError.BLUETOOTH_PERMISSION_NO_GRANTED.code,
                    SdkConnectionError.BLUETOOTH_PERMISSION_NO_GRANTED.defaultMessage
                )
            )
            return
        }

        // Early validation of Bluetooth adapter
        if (mBluetoothAdapter == null) {
            LogUtil.e(TAG, "mBluetoothAdapter is empty")
            notifySdkConnectionCallback(
                address,
                SdkException.sdk(
                    SdkConnectionError.BLUETOOTH_ADAPTER_UNAVAILABLE.code,
                    SdkConnectionError.BLUETOOTH_ADAPTER_UNAVAILABLE.defaultMessage
                )
            )
            return
        }

        if (mBluetoothAdapter?.isEnabled == false) {
            LogUtil.w(TAG, "connect ble is disabled")
            notifySdkConnectionCallback(
                address,
                SdkException.sdk(
                    SdkConnectionError.BLUETOOTH_ADAPTER_DISABLED.code,
                    SdkConnectionError.BLUETOOTH_ADAPTER_DISABLED.defaultMessage
                )
            )
            return
        }

        // A different address gets a fresh BleBluetoothDevice. The same address reuses the old
        // one, which keeps its listener when callback is null.
        if (address != currentDevice?.macAddress) {
            LogUtil.w(TAG, "connect ble is new ,create new ble device")
            if (currentDevice?.gatt != null) {
                bleDisconnect()
            }
            currentDevice = BleBluetoothDevice()
        }
        mUuid = uuid

        // First check if device is already connecting or connected
        if (isConnected(currentDevice)) {
            // An already connected device is reported again through onSppConnected instead of
            // being reconnected.
            LogUtil.w(TAG, "already connecting or connected, skip bleConnect()")
            // Report the existing connection
            notifyBleConnected(currentDevice)
            return
        }

        //当startScan中，再调用startScan，需要把之前的停止
        mBluetoothAdapter?.bluetoothLeScanner?.apply {
            stopScan(mScanCallback)
        }

        callback?.let {
            currentDevice!!.mBleStateListener = callback
        }
        // The connect timeout acts only on a device in this CONNECTING state that also has a gatt.
        currentDevice!!.mConnectionState = BluetoothProfile.STATE_CONNECTING
        currentDevice!!.macAddress = address
        currentDevice!!.serviceUuid = uuid

        // 2.2 Cache lookup (Optimization for reconnection)
        val cachedResult = DeviceFoundManagerImp.INSTANCE.getLastScanResult(address)
        // A cached result skips both the scan and the scan timeout.
        if (cachedResult != null) {
            LogUtil.i(TAG, "found target device [${address.toLogSafeMac()}] scan result in last scan job, use it")
            startConnectDevice(cachedResult)
            return
        }

        LogUtil.w(TAG, "Device not found in last scan job. Searching for device:${address.toLogSafeMac()} ")

        // 1.1 Stop previous scan to clear state and batch results
        DeviceFoundManagerImp.INSTANCE.stopScanWithoutNotify()

        // 1.2 Start new scan after short delay (800ms)
        scope.launch{
            // The scan timeout below is posted immediately, not after this delay, so this wait is
            // counted inside SCAN_TIMEOUT_MS.
            delay(800L)
            mBluetoothAdapter?.bluetoothLeScanner?.startScan(scanConfig.scanFilters, scanSettings, mScanCallback)
        }
        // 1.3 Start timeout timer
        mainHandler.removeCallbacks(mScanTimeoutRunnable)
        mainHandler.postDelayed(mScanTimeoutRunnable, SCAN_TIMEOUT_MS)
    }

    /**
     *  BLE Device Disconnection (Imperative/Intent-based API)
     * 
     * Note:
     * - This is a user-intent driven disconnection.
     * - Closes the GATT connection, clears characteristic state and the command queue,
     *   and reports the disconnect.
     */
    @SuppressLint("MissingPermission")
    fun bleDisconnect() {
        // 取消超时器
        mConnectTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            mConnectTimeoutRunnable = null
        }

        // Captured first because currentDevice is set to null at the end.
        val macAddress = currentDevice?.macAddress
        LogUtil.i(TAG, "🔌 Starting BLE disconnect for device: ${macAddress.toLogSafeMac()}")

        // Step 1: Close GATT connection (support multi-device)
        currentDevice?.gatt?.let { gatt ->
            try {
                // Disconnect and close this device's GATT connection
                LogUtil.i(TAG, "📤 Calling gatt.disconnect() for ${macAddress.toLogSafeMac()}")
                gatt.disconnect()

                LogUtil.i(TAG, "🔒 Calling gatt.close() for ${macAddress.toLogSafeMac()}")
                gatt.close()

                // Clear this device's GATT reference
                currentDevice?.gatt = null
                LogUtil.i(TAG, "✅ BLE GATT connection closed successfully for ${macAddress.toLogSafeMac()}")
            } catch (e: Exception) {
                LogUtil.e(TAG, "❌ Error during BLE disconnect: ${e.message}")
                // Force clear GATT reference
                currentDevice?.gatt = null
            }
        } ?: run {
            LogUtil.w(TAG, "⚠️ GATT is null, skipping disconnect/close operations")
        }

        // Step 2: Clear characteristic & baseline state (MUST happen even if gatt is null)
        isReadyToWrite = false
        // With the characteristics dropped, writeOrEnqueue and writeOTAOrEnqueue refuse commands
        // until services are discovered again.
        writeCharacter = null
        writeOTACharacter = null
        currentDevice?.mConnectionState = BluetoothProfile.STATE_DISCONNECTED

        // Step 3: Clear command queue
        try {
            mQueuedCmdsCommander?.clearQueue()
            LogUtil.i(TAG, "🧹 Command queue cleared")
        } catch (e: Exception) {
            LogUtil.w(TAG, "Failed to clear command queue: ${e.message}")
        }

        DeviceFoundManagerImp.INSTANCE.clearScanResult()

        // Reported before currentDevice is cleared. notifyBleDisconnected takes the listener from
        // currentDevice, and without one it falls back to the SDK callback by MAC.
        LogUtil.i(TAG, "✅ BLE disconnect completed for ${macAddress.toLogSafeMac()}")

        // notify device blueTooth disconnected, make UI update accordingly.
        notifyBleDisconnected(macAddress, SdkException.sdk(
            SdkConnectionError.BLE_CONNECTION_ABORTED.code,
            SdkConnectionError.BLE_CONNECTION_ABORTED.defaultMessage
        ))
        currentDevice = null
    }

    /**
     * Release all BLE resources when the connection is lost.
     *
     * Responsibility:
     * - Remove the connection timeout and all pending handler callbacks
     * - Reset the retry counter
     * - Clean up the device from the dispatcher service if applicable
     * - Delegate GATT, state and command queue cleanup to [bleDisconnect]
     *
     * Call Sites:
     * - [mGattCallback] onConnectionStateChange - when the link reports STATE_DISCONNECTED
     */
    fun release() {
        // Also runs removeCallbacksAndMessages(null), which drops every pending mainHandler post,
        // not just the timeouts. It ends in bleDisconnect, so the listener is told
        // BLE_CONNECTION_ABORTED.
        val macAddress = currentDevice?.macAddress
        LogUtil.i(TAG, "🧹 Releasing BLE resources for device: ${macAddress.toLogSafeMac()}")

        // Step 1: Remove connection timeout handler
        mConnectTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            mConnectTimeoutRunnable = null
        }

        // Step 2: Remove all handler callbacks
        mainHandler.removeCallbacksAndMessages(null)

        // Step 3: Reset retry counter
        retryCount = 0

        // Step 3-4: Clear device callback from service (multi-device cleanup)
        macAddress?.let { mac ->
            val dispatcher = bleDispatcher
            if (dispatcher is BleBluetoothService) {
                try {
                    dispatcher.cleanupDevice(mac)
                } catch (e: Exception) {
                    LogUtil.w(TAG, "Failed to cleanup device from service: ${e.message}")
                }
            }
        }

        LogUtil.i(TAG, "✅ BLE resources released for device: ${macAddress.toLogSafeMac()}")

        // Step 5: Delegate to bleDisconnect() for core cleanup
        bleDisconnect()
    }

    /**
     * Notify SDK connection callback when BLE connection fails.
     *
     * This method sends connection failure status to the SDK connection callback,
     * which allows the UI layer to update button states from "connecting" to "connect".
     *
     * Scenarios:
     * - Bluetooth permission denied (Android 12+)
     * - Bluetooth adapter unavailable or disabled
     * - Disconnect without an attached listener
     *
     * @param macAddress MAC address of the device that failed to connect
     * @param exception SDK exception carrying a stable English diagnostic message
     */
    private fun notifySdkConnectionCallback(macAddress: String, exception: SdkException) {
        // peekDevice only looks the device up, so an unknown MAC creates nothing. Both the error
        // callback and the state callback fire, and failures are logged rather than thrown.
        try {
            // Peek device directly from cache instead of creating new instance
            // We just need to notify any existing wrapper about the failure, but don't create new ones
            val device = DeviceSVCImp.INSTANCE.peekDevice(macAddress)

            if (device != null) {
                LogUtil.i(TAG, "notifySdkConnectionCallback -> propagating disconnect to SDK for mac=$macAddress")
                
                // Twin Callback Update:
                // Notify ConnectionErrorCallback side (for SDK Failure Exceptions)
                device.notifyConnectionError(exception)
                
                // Notify UserStateCallback side (for generic State/Error UI)
                device.onSppDisconnected(macAddress, exception.systemCode, exception.systemMsg)
            } else {
                LogUtil.w(TAG, "notifySdkConnectionCallback: device not found for mac=$macAddress")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "notifySdkConnectionCallback failed: ${e.message}")
        }
    }

    /**
     * Report BLE disconnection to the device listener, or to the SDK when no listener is attached.
     */
    private fun notifyBleDisconnected(mac: String?, exception: SdkException) {
        // The listener receives only systemCode. The fallback needs a non-empty MAC and reaches
        // the SDK through notifySdkConnectionCallback.
        val device = currentDevice
        val listener = device?.mBleStateListener
        if (listener != null) {
            LogUtil.e(
                TAG,
                "notifyBleDisconnected mac: ${mac.toLogSafeMac()}, mBleStateListener: $listener"
            )
            listener.onSppDisconnected(mac, exception.systemCode)
        } else if (!mac.isNullOrEmpty()) {
            // Fallback path for early disconnects (e.g., GATT=133), when SPP
            // callback has not been attached yet.
            LogUtil.w(
                TAG,
                "notifyBleDisconnected fallback: listener is null, mac=${mac.toLogSafeMac()}"
            )
            notifySdkConnectionCallback(mac, exception)
        } else {
            LogUtil.w(
                TAG, "notifyBleDisconnected called with null mac and no listener"
            )
        }
    }

    /**
     * Send next command from the queue if conditions are satisfied.
     * Commands are sent with [BLE_COMMAND_DELAY_MS] delay to prevent race conditions.
     */
    @SuppressLint("MissingPermission")
    fun checkBleQueuedActions() {
        if (mQueuedCmdsCommander == null) {
            CommonLogUtil.w(TAG, "mQueuedCmdsCommander == null")
            return
        }
        // Marked as responded before taking the next command. If the queue turns out empty, the
        // next writeOrEnqueue can send directly.
        mQueuedCmdsCommander!!.isResponded = true
        val commandQueue =
            synchronized(mQueuedCmdsCommander!!) {
                mQueuedCmdsCommander?.getNextCmd()
            }

        // Blocks the calling thread for BLE_COMMAND_DELAY_MS (300 ms) before each queued send.
        // isResponded is then set false to wait for the reply.
        if (commandQueue != null) {

            // Delay to prevent race conditions in the BLE transmission flow
            SystemClock.sleep(BLE_COMMAND_DELAY_MS)
            CommonLogUtil.d(TAG, "Sending next command after ${BLE_COMMAND_DELAY_MS}ms delay, size=${commandQueue.size} bytes")
            sendCommand(commandQueue)

            mQueuedCmdsCommander!!.isResponded = false
        }

    }

    /**
     * Put a command into the queue or send it when allowed.
     */
    @SuppressLint("MissingPermission")

    fun writeOrEnqueue(command: ByteArray?) {
        if (mQueuedCmdsCommander == null) {
            LogUtil.e(TAG, "mQueuedCmdsCommander == null")
            return
        }

        // While disconnected, or before the write characteristic exists, commands are dropped, not
        // queued.
        if (isConnected(currentDevice) && writeCharacter != null && command != null) {
            synchronized(mQueuedCmdsCommander!!) {
                LogUtil.i(
                    TAG,
                    "isResponded: ${mQueuedCmdsCommander!!.isResponded}, isQueueEmpty: ${mQueuedCmdsCommander!!.isQueueEmpty()}"
                )
                // Sent directly only when nothing is waiting and the last command was answered.
                // Otherwise it is appended, so order is kept.
                if (mQueuedCmdsCommander!!.isQueueEmpty() && mQueuedCmdsCommander!!.isResponded) {
                    // Queue is empty and the last command was answered, so send immediately
                    LogUtil.d(
                        TAG,
                        "ble: cmd send ${
                            BytesUtil.bytesToHexString(
                                command, command.size
                            )
                        }"
                    )

                    mQueuedCmdsCommander!!.isResponded = false
                    sendCommand(command)
                } else {
                    mQueuedCmdsCommander!!.enqueueCmd(command)
                }
            }
        } else {
            LogUtil.i(
                TAG,
                "writeOrEnqueue failed: isConnected=${isConnected(currentDevice)}, writeCharacter=$writeCharacter, command=${command?.contentToString()}"
            )
        }
    }

    @SuppressLint("MissingPermission")
    fun writeOTAOrEnqueue(command: ByteArray?) {
        // OTA writes bypass the queue and the isReadyToWrite gate and are issued immediately.
        if (isConnected(currentDevice) && writeOTACharacter != null && command != null) {
            logd(
                "BleBluetoothImp",
                "[OTA] ble: cmd send ${
                    BytesUtil.bytesToHexString(
                        command, command.size
                    )
                }"
            )
            sendOTACommand(command)
        } else {
            CommonLogUtil.e(
                "BleBluetoothImp",
                "[OTA] writeOTAOrEnqueue failed: isConnected=${isConnected(currentDevice)}, writeOTACharacter=$writeOTACharacter, command=${command?.contentToString()}"
            )
        }
    }

    // Send command to device through the write characteristic; returns the size on success or a negative error code
    @SuppressLint("MissingPermission")
    private fun sendCommand(commandQueue: ByteArray): Int {
        // Returns the size on success. -1 means the stack refused the write, -2 means no commander
        // or a closed gate (the command is re-queued), and -3 means there is no write
        // characteristic.
        val queuedCmdsCommander = mQueuedCmdsCommander
        if (queuedCmdsCommander == null) {
            CommonLogUtil.e(TAG, "mQueuedCmdsCommander == null")
            return -2
        }

        if (!isReadyToWrite) {
            CommonLogUtil.e(
                "BleBluetoothImp",
                "isReadyToWrite is false, enqueueing command, size=${commandQueue.size} bytes"
            )
            queuedCmdsCommander.enqueueCmd(commandQueue)
            return -2
        }

        // Concurrency Protection
        // Use a synchronized block to ensure only one thread
        // enters the write path at a time.


        synchronized(this) {
            // Double-check state after acquiring lock
            if (!isReadyToWrite) {
                CommonLogUtil.w(
                    TAG,
                    "Double-checked isReadyToWrite is false, enqueueing, size=${commandQueue.size} bytes"
                )
                queuedCmdsCommander.enqueueCmd(commandQueue)
                return -2
            }

            // Set state to NOT ready to prevent a race from creating a second
            // concurrent write operation.
            isReadyToWrite = false

            // Copy command data to prevent it from being modified by another call.
            val command = commandQueue.copyOf()
            val writeChar = writeCharacter
            if (writeChar == null) {
                CommonLogUtil.e("BleBluetoothImp", "writeCharacter is null, cannot send command, size=${commandQueue.size} bytes")
                // If characteristic not found, consider writing not ready and restore state
                isReadyToWrite = true
                return -3
            }
            // The characteristic holds a private copy, so later changes to the caller's array do
            // not alter what is written.
            writeChar.value = command

            val isSupport = currentDevice?.gatt?.writeCharacteristic(writeCharacter) == true
            CommonLogUtil.i("BleBluetoothImp", "write device command: ${if(isSupport) "success" else "fail"}, size=${commandQueue.size} bytes")
            if (!isSupport) {
                // If the write fails, we must restore the ready state.
                isReadyToWrite = true
                // After a refused write, the gate is reopened and the command is marked as
                // answered. Otherwise every later command would queue behind a reply that will
                // never come.
                queuedCmdsCommander.isResponded = true
                // Example: two refused writes, from either path, trigger discoverServices and
                // reset the count to 0. A third refusal starts again from 1.
                writeFailCount++
                if (writeFailCount >= 2) {
                    // Refresh services after repeated write failures
                    if (currentDevice?.gatt != null) {
                        currentDevice?.gatt?.discoverServices()
                    }
                    writeFailCount = 0
                }
                return -1
            }
        }
        return commandQueue.size
    }

    @SuppressLint("MissingPermission")
    private fun sendOTACommand(commandQueue: ByteArray): Int {

        // Same lock as sendCommand, so OTA and regular writes are never issued to the GATT at the
        // same moment.
        synchronized(this) {

            // Copy command data to prevent it from being modified by another call.
            val command = commandQueue.copyOf()
            val otaChar = writeOTACharacter
            if (otaChar == null) {
                CommonLogUtil.e("BleBluetoothImp", "[OTA] writeOTACharacter is null, cannot send OTA command, size=${commandQueue.size} bytes")
                return -3
            }
            otaChar.value = command

            val result = currentDevice?.gatt?.writeCharacteristic(writeOTACharacter) == true
            CommonLogUtil.i("BleBluetoothImp", "[OTA] write device command: ${if(result) "success" else "fail"}, size=${commandQueue.size} bytes")
            if (!result) {
                writeFailCount++
                if (writeFailCount >= 2) {
                    CommonLogUtil.w("BleBluetoothImp", "[OTA] Write failed multiple times, refreshing services")
                    if (currentDevice?.gatt != null) {
                        currentDevice?.gatt?.discoverServices()
                    }
                    writeFailCount = 0
                }
                return -1
            }
        }
        return commandQueue.size
    }

    /**
     * Register BluetoothAdapter state change receiver.
     * This allows us to detect when system Bluetooth is turned OFF.
     */
    private fun registerBluetoothStateReceiver() {
        if (bluetoothStateReceiverRegistered) return
        val context = mContext ?: ApplicationContextHelper.getApplication()
        if (context == null) {
            LogUtil.w(TAG, "registerBluetoothStateReceiver failed: context is null")
            return
        }
        try {
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(bluetoothStateReceiver, filter)
            bluetoothStateReceiverRegistered = true
            LogUtil.i(TAG, "Bluetooth state receiver registered")
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to register bluetooth state receiver: ${e.message}")
        }
    }

    /**
     * Unregister BluetoothAdapter state change receiver.
     */
    private fun unregisterBluetoothStateReceiver() {
        if (!bluetoothStateReceiverRegistered) return
        val context = mContext ?: ApplicationContextHelper.getApplication()
        if (context == null) {
            bluetoothStateReceiverRegistered = false
            return
        }
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
            LogUtil.i(TAG, "Bluetooth state receiver unregistered")
        } catch (e: Exception) {
            LogUtil.w(TAG, "Error unregistering bluetooth state receiver: ${e.message}")
        } finally {
            // Cleared even when unregisterReceiver throws, so a later registration is not blocked.
            bluetoothStateReceiverRegistered = false
        }
    }

    /**
     * release() runs per-device cleanup only when this dispatcher is a BleBluetoothService.
     */
    fun setBleDispatch(dispatcher: BleDispatcher) {
        this.bleDispatcher = dispatcher
    }

    /**
     * Before system Bluetooth disconnect, notify device layer so it can run its own
     * disconnect handling while the link is still usable.
     *
     * @param macAddress The MAC address of the disconnected device
     */
    private fun notifyDeviceBeforeSystemDisconnect(macAddress: String) {
        try {
            LogUtil.i(TAG, "⚠️ System Bluetooth disconnected, attempting to notify device before cleanup")

            // mUuid holds the uuid from the latest bleConnect. Without it, no device lookup is
            // attempted.
            val uuid = mUuid
            if (uuid == null) {
                LogUtil.w(TAG, "⚠️ UUID is null, cannot get device instance")
                return
            }

            // Get the device instance
            val device = DeviceSVCImp.getDevice(
                macAddress,
                uuid
            )

            if (device == null) {
                LogUtil.w(TAG, "⚠️ Device not found: mac=$macAddress, uuid=$uuid")
                return
            }

            // Only execute disconnect operations if connection is still available
            if (isConnected(currentDevice) && isReadyToWrite) {
                LogUtil.i(TAG, "✅ Connection still available, executing disconnect operations")

                // Trigger disconnect flow in device layer
                // Use CoroutineScope since handleSystemBluetoothDisconnect is a suspend function
                val disconnectScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandlerHelper.coroutineExceptionHandler)
                // Launched on its own scope. The caller goes on to release() without waiting for
                // it.
                disconnectScope.launch {
                    try {
                        // For D3200Device, use specialized method
                        if (device is D3200Device) {
                            device.handleSystemBluetoothDisconnect()
                        } else {
                            // For other devices, use standard closeSPPLink
                            device.closeSPPLink()
                        }
                        LogUtil.i(TAG, "✅ Disconnect operations completed")
                    } catch (e: Exception) {
                        LogUtil.w(TAG, "❌ Failed to execute disconnect operations: ${e.message}")
                    }
                }
            } else {
                LogUtil.w(TAG, "⚠️ Connection not available, skip disconnect operations")
                // Do not call device.closeSPPLink() when connection is already dead
            }
        } catch (e: Exception) {
            LogUtil.w(TAG, "❌ Failed to notify device before disconnect: ${e.message}")
        }
    }
}
