// Stand-in for the shadowsocks core library's ProfileManager: an in-memory profile store that, like a
// database, keeps and hands out copies, so a change counts only once updateProfile is called.
package com.github.shadowsocks.database

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()
    private var lastId = 0L

    @Synchronized
    fun createProfile(profile: Profile): Profile {
        profile.id = ++lastId
        profiles[profile.id] = profile.copy()
        return profile
    }

    @Synchronized
    fun getProfile(id: Long): Profile? = profiles[id]?.copy()

    @Synchronized
    fun getAllProfiles(): List<Profile> = profiles.values.map { it.copy() }

    @Synchronized
    fun updateProfile(profile: Profile) {
        profiles[profile.id] = profile.copy()
    }
}
