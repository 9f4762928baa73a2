// Stand-in for the shadowsocks core library's BaseService: only its service states.
package com.github.shadowsocks.bg

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopped,
    }
}
