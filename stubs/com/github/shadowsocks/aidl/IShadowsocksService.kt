// Stand-in for the shadowsocks core library's service binder: the ordinal of the service's current state.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
}
