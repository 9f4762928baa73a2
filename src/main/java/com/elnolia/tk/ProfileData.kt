package com.elnolia.tk

/** The details of the fixed proxy profile that FixedProfileConnector keeps. */
data class ProfileData(
    val name: String,
    val host: String,
    val remotePort: Int,
    val password: String,
    val method: String,
    val route: String,
    val remoteDns: String
)
