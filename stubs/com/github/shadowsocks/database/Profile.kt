// Stand-in for the shadowsocks core library's Profile: only the fields the connector uses.
package com.github.shadowsocks.database

data class Profile(
    var name: String,
    var host: String,
    var remotePort: Int,
    var password: String,
    var method: String,
    var route: String,
    var remoteDns: String,
    var id: Long = 0,
)
