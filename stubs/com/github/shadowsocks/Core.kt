// Stand-in for the shadowsocks core library's Core and its VPN service, which is not rebuilt: an
// in-process service that "starts" the selected profile and reports its states to every bound callback.
package com.github.shadowsocks

import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object Core {
    private val callbacks = mutableListOf<ShadowsocksConnection.Callback>()
    private var state = BaseService.State.Idle

    internal val service = object : IShadowsocksService {
        override val state get() = Core.state.ordinal
    }

    @Synchronized
    internal fun bind(callback: ShadowsocksConnection.Callback) = callbacks.add(callback)

    @Synchronized
    internal fun unbind(callback: ShadowsocksConnection.Callback) = callbacks.remove(callback)

    /**
     * startService here reports Connecting and then Connected at once on the calling thread,
     * unlike the library, whose startService only starts the Android service, which then connects
     * asynchronously.
     */
    fun startService() {
        val profileId = DataStore.profileId
        val profile = ProfileManager.getProfile(profileId)
        if (profile == null) {
            report(BaseService.State.Stopped, null, "Profile $profileId not found.")
            return
        }
        report(BaseService.State.Connecting, profile.name, null)
        report(BaseService.State.Connected, profile.name, null)
    }

    fun stopService() = report(BaseService.State.Stopped, null, null)

    private fun report(newState: BaseService.State, profileName: String?, msg: String?) {
        val bound = synchronized(this) {
            state = newState
            callbacks.toList()
        }
        bound.forEach { it.stateChanged(newState, profileName, msg) }
    }
}
