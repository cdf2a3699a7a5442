package com.dortevex.soundcore.spplink.service.moresetting

/**
 * Receives results of More Setting commands decoded by MoreSettingMessageDispatch.
 */
interface OnMoreSettingCallback {
    /**
     * @param success true:设置成功, false:设置失败
     */
    fun onFindMyEnableResult(success: Boolean)
}
