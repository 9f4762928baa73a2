// Stand-in for the shadowsocks core library's ShadowsocksConnection: binds a callback to Core's
// in-process stand-in service instead of a remote one.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.bind(callback)
        callback.onServiceConnected(Core.service)
    }

    fun disconnect(context: Context) {
        callback?.let { Core.unbind(it) }
        callback = null
    }
}
