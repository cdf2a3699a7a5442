/*
 * Runs a firmware update over the device's OTA link: a request-and-reply handshake, then a paced
 * loop that sends data packets. registerDispatch adds an OtaMessageDispatch to the device so that
 * each parsed OtaResponse reaches onResponseReceived. Each handshake reply triggers the next
 * request, and the Configure reply calls startOtaTransfer, which launches sendLoop on the
 * Bluetooth send thread. The loop sends data packets, and whenever crcConfirm is set it sends a
 * segment CRC packet and pauses until a reply resumes it, a failure rewinds to the segment start,
 * or a timeout resends the check. Send position and CRC counters live in OtaEventSendManager's
 * companion fields, which both classes read and write. Completion goes through stopOtaTransfer,
 * and failures go through cleanupOtaState; both cancel the loop and take the device out of OTA
 * mode.
 */
package com.dortevex.soundcore.spplink.service.ota

import com.dortevex.soundcore.spplink.device.SoundcoreDevice
import com.dortevex.soundcore.spplink.service.auth.utils.currentTimeMillis
import com.dortevex.soundcore.spplink.service.bluetooth.BluetoothThreadManager
import com.dortevex.soundcore.spplink.service.link.spp.listener.OnSppConnectStateChangeListener
import com.dortevex.soundcore.spplink.utils.CommonLogUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Acts as the OTA listener for the SPP link, as set in registerDispatch. One instance can run a
 * WiFi phase and then a BT phase, because WifiOTAComplete calls enterOta again on the same object.
 */
class OtaServiceImpl(
    private val device: SoundcoreDevice,
    private val protocol: OtaProtocol,
    private val chunkSize: Int = 240,
    private val perPacketTimeoutMs: Long = 5_000L,
    private val maxRetriesPerPacket: Int = 3,
    private val bluetoothThreadManager: BluetoothThreadManager
): OnSppConnectStateChangeListener{

    /**
     * Receives every state, progress, error and info callback. It stays null until setCallback,
     * and each call is null-safe, so events raised with no callback are dropped.
     */
    private var listener: OTAProgressCallback? = null


    /**
     * Built on first use for this device and kept for the life of the object. The cleanup paths
     * call releaseResource on it but do not replace the instance.
     */
    private val otaEventSendManager by lazy { OtaEventSendManager(device) }
    /**
     * Non-null only between registerDispatch and unregisterDispatch; registerDispatch checks it so
     * the dispatcher is never added twice.
     */
    private var dispatch: OtaMessageDispatch? = null
    /**
     * Set by enterOta. It is read when ImageOverConfirm arrives in WiFi mode, and on
     * WifiOTAComplete, to decide whether a BT phase follows.
     */
    private var firmware: FirmwarePackage? = null


    /**
     * Delay in milliseconds after each data packet in sendLoop. It is public, so a caller can
     * change the pacing before or during a transfer.
     */
    var sendIntervalMs: Long = 20L

    /**
     * Sent with every onStateChanged call so the listener knows which phase failed or finished.
     */
    private var currentPhase: Phase = Phase.BT
    /**
     * Baseline for the speed sample in notifyProgress. A value of 0 means no sample has been taken
     * yet; startOtaTransfer resets both fields.
     */
    private var lastProgressTime = 0L
    private var lastSentBytes = 0L

    /**
     * Set while a segment CRC reply is awaited. sendLoop then polls every 20 ms instead of sending
     * data.
     */
    private var isPaused: Boolean = false
    /**
     * The loop condition of sendLoop. It is cleared by stop and cleanup, and also by the loop
     * itself after the last packet.
     */
    private var isTransferring = false

    /**
     * At most one send loop per instance, because startOtaTransfer cancels the old job before
     * launching a new one.
     */
    private var job: Job? = null

    private var crcRetryState = CrcRetryState()

    /**
     * Lets only the first ImageOverConfirm finish the transfer. It is cleared again when a confirm
     * is judged premature, on stop and cleanup, and before a BT phase starts.
     */
    private var hasReceivedImageOverConfirm: Boolean = false
 
     /**
      * Full teardown used on failure paths; callers report onError and FAILED first. Unlike
      * cleanupOtaStateOnly, it also closes the OTA SPP link, exits OTA mode, unregisters the
      * dispatcher and clears device.otaListener.
      */
     private fun cleanupOtaState() {
        CommonLogUtil.i(TAG, "🧹 Clearing OTA state...")

        /*关闭相关资源*/
        isTransferring = false
        // The loop is stopped before the link is closed below, so no further packet is queued onto
        // a closing link.
        job?.cancel()
        job = null
        device.closeOtaSPPLink()

        // clear
        device.exitOtaMode()
        device.resetBleLinkOtaFlags()
        OtaEventSendManager.clearCurrentInstance()
        unregisterDispatch()

        // Wrapped so that an exception here still lets the flag and CRC counters below be reset.
        try {
            otaEventSendManager.releaseResource()
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Exception while cleaning OTA resources: ${e.message}")
        }

        device.otaListener = null

        hasReceivedImageOverConfirm = false
        crcRetryState.reset()

        CommonLogUtil.i(TAG, "✅ OTA state cleanup completed")
    }


    /**
     * Runs under the object lock when a CrcPackageFailed reply arrives. failRetryCount is kept
     * across retries of the same segment and zeroed only when sendNextPacket moves to a different
     * segment start. The first and second failures rewind and resend the segment; the third (count
     * reaches 3) aborts with CRC_SEGMENT_CHECK_FAILED.
     */
    private fun handleCrcCheckFailed() {
        crcRetryState.failRetryCount++
        CommonLogUtil.w(TAG, "CRC check failed (retry count: ${crcRetryState.failRetryCount})")

        if (crcRetryState.failRetryCount >= 3) {
            CommonLogUtil.e(TAG, "CRC check failed 3 times, terminating OTA upgrade")
            listener?.onError(OTAError.CRC_SEGMENT_CHECK_FAILED)
            listener?.onStateChanged(OTAState.FAILED, currentPhase)

            cleanupOtaState()
            return
        }

        retransmitCurrentCrcSegment("crc_check_failed")
    }

    /**
     * Called from sendLoop's poll, under the lock, after 5000 ms without a reply. The first
     * timeout (count becomes 1) resends only the CRC check, without rewinding data. A second
     * timeout for the same segment (count 2 > 1) aborts with CRC_TIMEOUT.
     */
    private fun handleCrcTimeout() {
        crcRetryState.timeoutCount++

        if (crcRetryState.timeoutCount > 1) {
            CommonLogUtil.e(TAG, "CRC response timeout 1 times, terminating OTA upgrade")
            listener?.onError(OTAError.CRC_TIMEOUT)
            listener?.onStateChanged(OTAState.FAILED, currentPhase)

            cleanupOtaState()
            return
        }

        CommonLogUtil.w(TAG, "First CRC timeout, resending 0x82 command only, segment start: ${crcRetryState.segmentStart}")

        // sendNextPacket advanced crcConfirmTimes right after building the first CRC packet.
        // Lowering it for the resend call gives that call the same value the first packet was
        // built with. Adding it back afterwards leaves the counter where sendNextPacket left it.
        OtaEventSendManager.crcConfirmTimes-=1
        otaEventSendManager.sendCrcCheckPacket()
        OtaEventSendManager.crcConfirmTimes+=1

        // Restarts the 5000 ms window from the resend, for the same segment start.
        crcRetryState.startWaiting(currentTimeMillis(), crcRetryState.segmentStart)
    }

    /**
     * Progress is the truncated percentage of bytes sent; for example, 120000 of 480000 gives 25.
     * A total of 0 gives 0, so there is no division by zero. The first call only records a timing
     * baseline. Later calls re-baseline only when at least 500 ms have passed, so short gaps
     * between packets do not reset it.
     */
    private fun notifyProgress() {
        val totalSize = OtaEventSendManager.mOtaFileSize
        val sentSize = OtaEventSendManager.curSendLength.toLong()
        val progress = if (totalSize > 0) {
            (sentSize.toFloat() / totalSize * 100).toInt()
        } else 0

        val currentTime = currentTimeMillis()
        if (lastProgressTime > 0) {
            val deltaTime = currentTime - lastProgressTime
            if (deltaTime >= 500) {
                val deltaBytes = sentSize - lastSentBytes
                val speed = (deltaBytes * 1000.0 / deltaTime)
                val speedText = if (speed >= 1024) {
                    " - Speed: ${speed / 1024} KB/s"
                } else {
                    " - Speed: $speed B/s"
                }
                lastProgressTime = currentTime
                lastSentBytes = sentSize
            }
        } else {
            lastProgressTime = currentTime
            lastSentBytes = sentSize
        }

        listener?.onProgress(progress)
    }

    // -------------------- protocol receipts --------------------

    private fun onBreakpointReceived(length: Int) {
        CommonLogUtil.i(TAG, "Breakpoint length=$length")
    }

    private fun onHwInfoReceived(info: OtaResponse.HwInfo) {
        CommonLogUtil.i(TAG, "HwInfo: L=${info.versionLeft}, R=${info.versionRight}, type=${info.deviceType}")
        listener?.onHwInfo(info)
    }

    /**
     * Accepts the confirm unless both conditions hold: progress under 95 and fewer bytes sent than
     * the file size. For example, 400000 of 480000 (83%) is ignored, and the flag is cleared so
     * that a later confirm is handled. 470000 of 480000 (97%) finishes the transfer.
     */
    private fun onImageOverConfirm() {
        val totalSize = OtaEventSendManager.mOtaFileSize
        val sentSize = OtaEventSendManager.curSendLength
        val progress = if (totalSize > 0) {
            (sentSize.toFloat() / totalSize * 100).toInt()
        } else 0

        CommonLogUtil.i(TAG, "OTA image overwrite confirm - totalSize=$totalSize, sentSize=$sentSize, progress=$progress%")

        // 安全检查：防止误判完成
        if (progress < 95 && sentSize < totalSize) {
            CommonLogUtil.w(TAG, "⚠️ Received ImageOverConfirm but progress only $progress%, likely false positive, continue transfer...")
            hasReceivedImageOverConfirm = false
            return
        }

        CommonLogUtil.i(TAG, "✅ OTA transfer completion confirmed - upgrade done")
        // In WiFi mode with a BT file path, needTransferBT keeps the link and dispatcher alive so
        // that WifiOTAComplete can start the BT phase.
        if(OtaEventSendManager.currentWifiMode){
            val filePath = firmware?.btfilePath
            if (filePath.isNullOrBlank()){
                stopOtaTransfer(true)
            }else{
                stopOtaTransfer(true, true)
            }
        }else {
            stopOtaTransfer(true)
        }
    }

    /**
     * These only notify the listener; sendLoop's isPaused flag is not changed by device pause or
     * continue replies.
     */
    private fun onOtaContinued() {
        listener?.onContinue()
        listener?.onStateChanged(OTAState.TRANSFERRING, currentPhase)
    }

    private fun onOtaPaused() {
        listener?.onPause()
        listener?.onStateChanged(OTAState.CANCELLED, currentPhase)
    }

    // -------------------- dispatcher callbacks --------------------

    private fun onResponseReceived(resp: OtaResponse) {
        CommonLogUtil.i(TAG, "ota onResponseReceived resp: $resp")
        // Handshake chain: ProtocolVersion, then SetUser, HwInfo, SideSelect, Breakpoint and
        // Version, each answered with the next request, until Configure starts the transfer.
        when (resp) {
            is OtaResponse.ProtocolVersion -> {
                otaEventSendManager.sendSetOtaUser(1)
            }
            is OtaResponse.SetUser -> {
                CommonLogUtil.i(TAG, "✅ Received SetUser response, sending hardware info request...")
                otaEventSendManager.sendGetHardwareInfo()
            }
            is OtaResponse.HwInfo -> {
                onHwInfoReceived(resp)

                // Launched on the send thread so that this callback returns at once, while the
                // three requests go out 200 ms apart.
                bluetoothThreadManager.launchOnSendThread {
                    otaEventSendManager.sendSetUpgradeType(2)
                    delay(200)

                    otaEventSendManager.sendGetRoleSwitchRandomID()
                    delay(200)
                    otaEventSendManager.sendSelectSide(0)
                }

            }
            is OtaResponse.SideSelect -> {
                otaEventSendManager.sendCheckBreakPoint("")
            }
            is OtaResponse.Breakpoint -> {
                onBreakpointReceived(resp.length)
                otaEventSendManager.sendStartOtaPacket()
            }
            is OtaResponse.Version -> {
                onVersionReceived(resp)
                otaEventSendManager.sendOtaConfigure()
            }
            is OtaResponse.Configure -> startOtaTransfer()

            is OtaResponse.CrcWhole -> {
                // The whole-file CRC passed; the device's reply to this confirmation is
                // ImageOverConfirm.
                otaEventSendManager.sendImageOverwritingConfirmation()
            }

            is OtaResponse.CrcWholeFailed -> {
                CommonLogUtil.e(TAG, "CRC whole check failed, OTA upgrade terminated")
                listener?.onError(OTAError.CRC_WHOLE_CHECK_FAILED)
                listener?.onStateChanged(OTAState.FAILED, currentPhase)

                cleanupOtaState()
            }

            is OtaResponse.CrcPackage -> synchronized(this) {
                // Holds the same lock as sendLoop's timeout check, so a reply and a timeout cannot
                // both act on the same wait. A passed segment clears the wait and lets data
                // sending continue.
                CommonLogUtil.i(TAG, "Received 0x83 CRC response successfully")

                crcRetryState.resetForNewSegment()

                resumeTransfer()
                notifyProgress()
            }

            is OtaResponse.CrcPackageFailed -> synchronized(this) {
                CommonLogUtil.i(TAG, "Received 0x83 but CRC check failed")
                handleCrcCheckFailed()
            }

            is OtaResponse.ImageOverConfirm -> {
                CommonLogUtil.i(TAG, "ota onResponseReceived ImageOverConfirm otaFinish*** resp: $resp")
                // Duplicate confirms are logged and dropped, so stopOtaTransfer and onCompleted
                // run once per phase.
                if (!hasReceivedImageOverConfirm) {
                    hasReceivedImageOverConfirm = true
                    onImageOverConfirm()
                } else {
                    CommonLogUtil.w(TAG, "⚠️ ImageOverConfirm already handled, skipping duplicate")
                }
            }
            is OtaResponse.Ack, is OtaResponse.Nack, is OtaResponse.EnterOk, is OtaResponse.FinishOk -> {
                completeGeneric(resp)
            }
            is OtaResponse.Progress -> notifyProgress()
            is OtaResponse.Pause -> onOtaPaused()
            is OtaResponse.Continue -> onOtaContinued()
            is OtaResponse.RoleSwitchRandomId -> onRoleSwitchRandomIdReceived(resp.randomId)
            is OtaResponse.Disconnect -> {
                // Treated like any failure: the listener is told, then everything is torn down,
                // including the link and OTA mode.
                CommonLogUtil.w(TAG, "OTA connection lost, cleaning OTA state")
                listener?.onError(OTAError.CONNECTION_LOST)
                listener?.onStateChanged(OTAState.FAILED, currentPhase)
                cleanupOtaState()
            }
            is OtaResponse.RoleSwitchComplete -> completeGeneric(resp)
            is OtaResponse.UpgradeType ->  completeGeneric(resp)
            is OtaResponse.SendDataAck -> completeGeneric(resp)
            is OtaResponse.Unknown -> CommonLogUtil.w(TAG, "Unknown OTA response received: ${OtaEventSendManager.toHexString(resp.data)}")
            is OtaResponse.Error -> {
                CommonLogUtil.w(TAG, "OTA error response, cleaning OTA state")
                listener?.onError(OTAError.UNKNOWN(resp.reason))
                listener?.onStateChanged(OTAState.FAILED, currentPhase)
                cleanupOtaState()
            }
            is OtaResponse.WifiOTAComplete -> {
                CommonLogUtil.i(TAG, "Received WifiOTAComplete, checking if BT OTA should start")
                // The field is copied to a local, so the null and empty checks and the enterOta
                // call all see the same package.
                val firmware = this@OtaServiceImpl.firmware
                if (firmware != null && firmware.btVersion != null && firmware.btVersion.isNotEmpty()
                    && firmware.btfilePath != null && firmware.btfilePath.isNotEmpty()) {
                    CommonLogUtil.i(TAG, "BT firmware found (version=${firmware.btVersion}, path=${firmware.btfilePath}), starting BT OTA transfer after WiFi OTA complete")
                    // Cleared so that the BT phase's own ImageOverConfirm is not dropped as a
                    // duplicate.
                    hasReceivedImageOverConfirm = false

                    // Restarts the handshake with the phase set to BT; the dispatcher is still
                    // registered because stopOtaTransfer skipped teardown.
                    enterOta(firmware, wifi = false)
                } else {
                    CommonLogUtil.i(TAG, "No BT firmware found, WiFi OTA complete, finishing OTA")
                }
            }
        }
    }

    private fun onRoleSwitchRandomIdReceived(id: String) {
        CommonLogUtil.i(TAG, "RoleSwitchRandomId: $id")
    }

    private fun onVersionReceived(version: OtaResponse.Version) {
        CommonLogUtil.i(TAG, "Version: sw=${version.swVersion}, hw=${version.hwVersion}, mtu=${version.mtu}")
        listener?.onVersion(version)
    }

    /**
     * Ack-style replies, EnterOk, FinishOk, role-switch, upgrade-type and send-data acks all end
     * here and cause no action.
     */
    private fun completeGeneric(resp: OtaResponse) {
        // no-op
    }

    // -------------------- pause/resume --------------------

    private fun pauseTransfer() {
        isPaused = true
        CommonLogUtil.i(TAG, "sendLoop paused")
    }

    private fun resumeTransfer() {
        isPaused = false
        CommonLogUtil.i(TAG, "sendLoop resumed")
    }

    /**
     * Rewinds sending to the failed segment. For example, if checkBytesLength were 4096 and the
     * CRC was built when crcConfirmTimes was 2, the segment start is 8192. The counter was then
     * raised to 3, and this method puts curSendLength back to 8192 and the counter back to 2
     * (never below 0). Clearing crcConfirm makes the loop resend data from that point, and a fresh
     * CRC check follows.
     */
    private fun retransmitCurrentCrcSegment(reason: String) {
        OtaEventSendManager.curSendLength = crcRetryState.segmentStart
        if (OtaEventSendManager.crcConfirmTimes > 0) {
            OtaEventSendManager.crcConfirmTimes -= 1
        }
        OtaEventSendManager.crcConfirm = false

        CommonLogUtil.i(
            TAG,
            "CRC segment retransmit prepared, reason=$reason, " +
                "after(curSendLength=${OtaEventSendManager.curSendLength}, " +
                "crcConfirmTimes=${OtaEventSendManager.crcConfirmTimes}, " +
                "crcConfirm=${OtaEventSendManager.crcConfirm})"
        )

        crcRetryState.stopWaiting()
        resumeTransfer()
    }

    // -------------------- public APIs --------------------

    fun cleanupOtaStateOnly() {
        CommonLogUtil.i(TAG, "🧹 Clearing OTA resources (without closing connection)...")

        isTransferring = false
        job?.cancel()
        job = null

        OtaEventSendManager.clearCurrentInstance()
        try {
            otaEventSendManager.releaseResource()
        } catch (e: Exception) {
            CommonLogUtil.e(TAG, "Exception while cleaning OTA resources: ${e.message}")
        }

        hasReceivedImageOverConfirm = false

        CommonLogUtil.i(TAG, "✅ OTA resource cleanup complete (connection intact)")
    }

    /**
     * Replies to the enter command reach onResponseReceived only if registerDispatch has run. The
     * listener hears ENTERING_OTA_MODE before the device is switched into OTA mode.
     */
    fun enterOta(firmware: FirmwarePackage, wifi:Boolean) {
        CommonLogUtil.i(TAG, "enterOta  firmware size=${OtaEventSendManager.mOtaFileSize}, wifi=$wifi")

        this.firmware = firmware
        currentPhase = if (wifi) Phase.WIFI else Phase.BT

        listener?.onStateChanged(OTAState.ENTERING_OTA_MODE, currentPhase)

        device.enterOtaMode()

        // 发送进入 OTA 命令
        otaEventSendManager.enterOta(firmware,wifi)
    }


    /**
     * Idempotent. Errors reported by the dispatcher end the run with FAILED and a full cleanup.
     */
    fun registerDispatch() {
        if (dispatch != null) return
        CommonLogUtil.i(TAG, "ota registerDispatch ")

        dispatch = OtaMessageDispatch(protocol, { resp ->
            onResponseReceived(resp)
        }, { error ->

            CommonLogUtil.w(TAG, "OTA error occurred, cleaning OTA state: $error")
            listener?.onError(error)
            listener?.onStateChanged(OTAState.FAILED, currentPhase)
            cleanupOtaState()
        })

        device.mDeviceBusinessProcessList.add(dispatch!!)
        device.otaSPPListener = this
    }

    /**
     * Clears otaSPPListener even when no dispatcher was registered.
     */
    private fun unregisterDispatch() {
        val d = dispatch
        if (d != null) {
            device.mDeviceBusinessProcessList.remove(d )
            dispatch = null
        }
        device.otaSPPListener = null
    }

    /**
     * Replaces any earlier callback; only one listener is kept.
     */
    fun setCallback(cb: OTAProgressCallback) {
        listener = cb
    }


    /**
     * Called on the Configure reply, and it is also public. It resets the progress baseline and
     * CRC counters, then cancels any old job before launching, so two loops never send at once.
     */
    fun startOtaTransfer() {
        CommonLogUtil.i(TAG, "startOtaTransfer")
        listener?.onStateChanged(OTAState.TRANSFERRING, currentPhase)
        lastProgressTime = 0L
        lastSentBytes = 0L

        crcRetryState.reset()

        isPaused = false
        isTransferring = true
        job?.cancel()

        job = bluetoothThreadManager.launchOnSendThread {
            sendLoop()
        }
    }

    /**
     * The guard skips a second call only when the loop flag is off and no job exists. After
     * sendLoop finishes by itself, the job is still set, so the completing call still runs. With
     * needTransferBT, the link, OTA mode, dispatcher and send manager resources are kept for the
     * next phase.
     */
    fun stopOtaTransfer(completed: Boolean, needTransferBT: Boolean = false ) {
        if (!isTransferring && job == null) {
            CommonLogUtil.w(TAG, "⚠️ stopOtaTransfer called already, skipping duplicate")
            return
        }

        isTransferring = false
        job?.cancel()
        job = null

        if (completed) {
            listener?.onStateChanged(OTAState.COMPLETED, currentPhase)
            listener?.onCompleted()
        } else {
            listener?.onStateChanged(OTAState.CANCELLED, currentPhase)
        }


        if (needTransferBT) {
            CommonLogUtil.i(TAG, "Combined OTA phase completed, keeping connection open for next phase")
        } else {
            device.closeOtaSPPLink()
            device.exitOtaMode()
            device.resetBleLinkOtaFlags()
            unregisterDispatch()
            otaEventSendManager.releaseResource()
        }
        hasReceivedImageOverConfirm = false
        crcRetryState.reset()
    }

    /**
     * Runs on the send thread until isTransferring is false. Cancelling the job takes effect at
     * the next delay. After the whole-file CRC is sent, the loop ends, and completion comes later
     * through CrcWhole and ImageOverConfirm.
     */
    private  suspend fun sendLoop() {
        while (isTransferring) {
            if (isPaused) {
                // The check repeats under the lock because a CRC reply may resume sending between
                // the outer test and taking the lock.
                if (crcRetryState.isWaiting) synchronized(this) {
                    val now = currentTimeMillis()
                    if (isPaused && crcRetryState.isWaiting && now - crcRetryState.sentTimestamp >= 5_000) {
                        handleCrcTimeout()
                    }
                }
                delay(20)
                continue
            }

            val done = sendNextPacket()
            if (done) {
                isTransferring = false
                break
            }
            notifyProgress()
            delay(sendIntervalMs)
        }
        CommonLogUtil.i(TAG, "sendLoop job end")
    }

    /**
     * Returns true only once the whole-file CRC has been sent. It sends a segment CRC when
     * crcConfirm is set, and a data packet otherwise.
     */
    private fun sendNextPacket(): Boolean {
        if (OtaEventSendManager.crcConfirm) {
            // The start of the checked segment comes from the counter before it is advanced; for
            // example, crcConfirmTimes 3 gives 3 × checkBytesLength.
            val segmentStart = if (OtaEventSendManager.crcConfirmTimes == 0) {
                0
            } else {
                OtaEventSendManager.crcConfirmTimes * OtaEventSendManager.checkBytesLength
            }

            // A new segment zeroes both counters. A resend of the same segment, after
            // retransmitCurrentCrcSegment, keeps them, so failures add up toward the limits.
            if (segmentStart != crcRetryState.segmentStart) {
                crcRetryState.timeoutCount = 0
                crcRetryState.failRetryCount = 0

                CommonLogUtil.i(
                    TAG,
                    "CRC segment switched, reset retry counters, segmentStart=$segmentStart, prevSegmentStart=${crcRetryState.segmentStart}"
                )
            }

            // The packet is built before the counter is advanced, which is the value
            // handleCrcTimeout restores for its resend.
            val crcPacket = otaEventSendManager.getCrc32CommandPacket()
            OtaEventSendManager.crcConfirmTimes += 1
            OtaEventSendManager.crcConfirm = false

            //start crc waiting
            crcRetryState.startWaiting(currentTimeMillis(), segmentStart)
            // Pausing hands control to the poll in sendLoop, which waits for the 0x83 reply or the
            // timeout; the CrcPackage reply resumes sending. Both are set before the 0x82 goes out,
            // so a reply that comes back at once finds them.
            pauseTransfer()
            device.sendOtaCommand(crcPacket, null)
            CommonLogUtil.i(TAG, "Sent 0x82 CRC packet, waiting for 0x83 response, timeout in 5000ms, segment start: $segmentStart")
            return false
        }

        // curSendLength is advanced here, after each data packet, by that packet's size.
        val data = otaEventSendManager.getNextDataPacket()

        // Empty data with the whole file sent means the whole-file CRC goes out and the loop ends.
        // If bytes are still missing but curSendLength has reached the next checkpoint,
        // (crcConfirmTimes + 1) × onePercentBytes, a segment CRC is forced by recursion. Otherwise
        // the method returns false and the loop tries again after sendIntervalMs.
        return if (data.isEmpty()) {
            //检查是否已经发送完整个文件
            if (OtaEventSendManager.curSendLength  >= OtaEventSendManager.mOtaFileSize) {
                // 发送完整文件 CRC 校验包
                otaEventSendManager.sendWholeCrcPacket()
                CommonLogUtil.i(TAG, "OTA file all packets sent")
                true
            } else {
                // 正常情况应该不会到这里
                CommonLogUtil.w(TAG, "⚠️ getNextDataPacket returned empty but curSendLength(${OtaEventSendManager.curSendLength}) < mOtaFileSize(${OtaEventSendManager.mOtaFileSize}), this should not happen")
                if(OtaEventSendManager.curSendLength >= (OtaEventSendManager.crcConfirmTimes+1)*OtaEventSendManager.onePercentBytes){
                    OtaEventSendManager.crcConfirm = true
                    return sendNextPacket()
                }
                false
            }
        } else {
            otaEventSendManager.sendOtaDataPacket(data)
            OtaEventSendManager.curSendLength += data.size
            false
        }
    }

    override fun onSppConnected(macAddress: String?, deviceName: String?) {

    }

    /**
     * No action on SPP events here; a lost connection is handled when the dispatcher delivers
     * OtaResponse.Disconnect.
     */
    override fun onSppDisconnected(macAddress: String?, systemCode: Int?, systemMsg: String?) {

    }

    companion object { private const val TAG = "OtaService" }



}
