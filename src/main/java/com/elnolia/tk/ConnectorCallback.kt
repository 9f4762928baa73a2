package com.elnolia.tk

import com.github.shadowsocks.bg.BaseService

/** Implemented by the caller (an app screen) to hear what FixedProfileConnector does. */
interface ConnectorCallback {
    fun onStateChanged(state: BaseService.State, message: String?)
    fun onProfilePreparationResult(success: Boolean, profileId: Long?, message: String)
}
