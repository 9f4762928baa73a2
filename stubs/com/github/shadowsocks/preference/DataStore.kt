// Stand-in for the shadowsocks core library's DataStore: the selected profile's id, kept in memory.
package com.github.shadowsocks.preference

object DataStore {
    @Volatile
    var profileId: Long = 0
}
