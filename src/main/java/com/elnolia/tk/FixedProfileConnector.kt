/*
 * Keeps one named Shadowsocks profile stored and selected, then starts or stops the VPN service
 * for it, reporting progress through ConnectorCallback. The class binds to the service as soon as
 * it is built and copies every state the service reports into currentServiceState, which
 * prepareAndConnect and disconnect both check. prepareAndConnect runs in the given scope: it finds
 * or creates the profile, writes its id to DataStore.profileId, overwrites its fields from
 * ProfileData, then asks for VPN consent if needed before calling Core.startService. When consent
 * is asked, the host must pass the result to onVpnPermissionGranted or onVpnPermissionDenied.
 * cleanup ends both the binding and the scope.
 */
package com.elnolia.tk

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.ActivityResultLauncher
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.sql.SQLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Receives service callbacks itself, so the same object both drives the service and observes it.
 */
class FixedProfileConnector(
    private val context: Context,
    private val callback: ConnectorCallback,
    private val coroutineScope: CoroutineScope
) : ShadowsocksConnection.Callback {

    private val connection = ShadowsocksConnection(true)
    /**
     * -1 means no profile has been resolved yet; callers only act on values above zero.
     */
    private var currentFixedProfileId: Long = -1L
    /**
     * Stays Idle until the bound service reports a state, and only the connection callbacks below
     * change it.
     */
    private var currentServiceState: BaseService.State = BaseService.State.Idle
    /**
     * If this is never set, prepareAndConnect starts the service directly even when
     * VpnService.prepare returns a consent intent.
     */
    private var vpnPermissionLauncher: ActivityResultLauncher<Intent>? = null

    init {
        connection.connect(context, this)
    }

    fun setVpnPermissionLauncher(launcher: ActivityResultLauncher<Intent>) {
        this.vpnPermissionLauncher = launcher
    }

    fun prepareAndConnect(profileDetails: ProfileData) {
        coroutineScope.launch {
            callback.onStateChanged(BaseService.State.Connecting, "Preparing profile...")

            // When profile creation throws, the callback has already received a failure carrying
            // the exception message before the generic failure below.
            val (success, profileId) = ensureFixedProfileExistsAndSelected(profileDetails)
            if (!success || profileId == null) {
                callback.onProfilePreparationResult(false, null, "Fixed profile could not be prepared.")
                callback.onStateChanged(BaseService.State.Stopped, "Profile preparation failed")
                return@launch
            }
            callback.onProfilePreparationResult(true, currentFixedProfileId, "Profile ready.")

            // These checks run after preparation, so the profile selection in DataStore can change
            // while connected, but its fields are not rewritten.
            if (currentServiceState == BaseService.State.Connected) {
                callback.onStateChanged(BaseService.State.Connected, "Already connected.")
                return@launch
            }
            if (currentServiceState == BaseService.State.Connecting) {
                callback.onStateChanged(BaseService.State.Connecting, "Connection already in progress.")
                return@launch
            }

            // Uses the id stored by ensureFixedProfileExistsAndSelected rather than the pair's
            // value; both are the same on success.
            if (!updateFixedProfile(profileDetails, currentFixedProfileId)) {
                callback.onStateChanged(BaseService.State.Stopped, "Profile update failed.")
                return@launch
            }

            callback.onStateChanged(BaseService.State.Connecting, "Profile updated, connecting...")
            // Per the Android API, a null result means consent is already granted and no dialog is
            // needed.
            val consentIntent = VpnService.prepare(context)
            val launcher = vpnPermissionLauncher
            if (consentIntent != null && launcher != null) {
                // The service starts from onVpnPermissionGranted once the user has consented.
                launcher.launch(consentIntent)
                return@launch
            }
            Core.startService()
        }
    }

    fun onVpnPermissionGranted() {
        // Selects the profile again in case DataStore.profileId changed while the consent dialog
        // was open; the greater-than-zero check keeps -1 from being written.
        if (currentFixedProfileId > 0 && DataStore.profileId != currentFixedProfileId) {
            DataStore.profileId = currentFixedProfileId
        }
        Core.startService()
    }

    fun onVpnPermissionDenied() {
        callback.onStateChanged(BaseService.State.Stopped, "VPN permission denied.")
    }

    fun disconnect() {
        // A call made before the first service callback sees the initial Idle state.
        if (currentServiceState.canStop) {
            Core.stopService()
        }
    }

    val currentState: BaseService.State
        get() = currentServiceState

    /**
     * Tries three sources in order: the selected profile if its name matches, then the first
     * stored profile with that name, then a new profile. For example, if profile 5 named "A" is
     * selected, ProfileData names "B" and profile 8 is named "B", then 8 is selected and returned
     * as (true, 8).
     */
    private suspend fun ensureFixedProfileExistsAndSelected(profileDetails: ProfileData): Pair<Boolean, Long?> {
        var profileToUse: Profile? = null
        val currentSelectedProfileId = DataStore.profileId

        // Reuse the currently selected profile only if it carries the expected name
        if (currentSelectedProfileId > 0) {
            try {
                val currentlySelected = withContext(Dispatchers.IO) { ProfileManager.getProfile(currentSelectedProfileId) }
                if (currentlySelected?.name == profileDetails.name) {
                    profileToUse = currentlySelected
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (profileToUse == null) {
            profileToUse = findProfileByName(profileDetails.name)
        }

        if (profileToUse != null) {
            currentFixedProfileId = profileToUse.id
            if (DataStore.profileId != currentFixedProfileId) {
                DataStore.profileId = currentFixedProfileId
            }
            Timber.d("Using existing fixed profile '${profileDetails.name}' with ID $currentFixedProfileId.")
            return Pair(true, currentFixedProfileId)
        } else {
            // Only these seven fields come from ProfileData; any other field keeps the Profile
            // constructor default.
            val newProfile = Profile(
                name = profileDetails.name,
                host = profileDetails.host,
                remotePort = profileDetails.remotePort,
                password = profileDetails.password,
                method = profileDetails.method,
                route = profileDetails.route,
                remoteDns = profileDetails.remoteDns
            )
            return try {
                val createdProfile = withContext(Dispatchers.IO) { ProfileManager.createProfile(newProfile) }
                currentFixedProfileId = createdProfile.id
                DataStore.profileId = currentFixedProfileId
                Timber.d("Fixed profile '${profileDetails.name}' created with ID $currentFixedProfileId.")
                Pair(true, currentFixedProfileId)
            } catch (e: Exception) {
                Timber.e(e, "Error creating profile '${profileDetails.name}'")
                callback.onProfilePreparationResult(false, null, "Error creating profile: ${e.message}")
                Pair(false, null)
            }
        }
    }

    /**
     * Returns null when nothing matches, when getAllProfiles returns null, and when the read
     * throws. The caller cannot tell these cases apart, so a read error leads to creating a new
     * profile.
     */
    private suspend fun findProfileByName(profileName: String): Profile? {
        return try {
            withContext(Dispatchers.IO) {
                ProfileManager.getAllProfiles()?.firstOrNull { it.name == profileName }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error finding profile by name '$profileName'")
            null
        }
    }

    /**
     * Returns false for an id of zero or less, a failed load, a missing row or a failed save; true
     * only after updateProfile returns.
     */
    private suspend fun updateFixedProfile(profileDetails: ProfileData, profileId: Long): Boolean {
        if (profileId <= 0) {
            Timber.e("Invalid profile ID ($profileId) for update.")
            return false
        }

        // Reloads the row instead of reusing the instance found during preparation, so the save
        // starts from the current database values.
        val profileToUpdate = try {
            withContext(Dispatchers.IO) { ProfileManager.getProfile(profileId) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to load profile (ID: $profileId) for update.")
            return false
        }

        if (profileToUpdate == null) {
            Timber.e("Profile with ID $profileId not found for update.")
            return false
        }

        // The name is also rewritten, so the next name-based lookup still finds this row.
        profileToUpdate.name = profileDetails.name
        profileToUpdate.host = profileDetails.host
        profileToUpdate.remotePort = profileDetails.remotePort
        profileToUpdate.password = profileDetails.password
        profileToUpdate.method = profileDetails.method
        profileToUpdate.route = profileDetails.route
        profileToUpdate.remoteDns = profileDetails.remoteDns

        try {
            withContext(Dispatchers.IO) { ProfileManager.updateProfile(profileToUpdate) }
            Timber.d("Profile (ID: $profileId) updated successfully.")
            return true
        } catch (e: SQLException) {
            Timber.e(e, "SQLException failed to update profile (ID: $profileId).")
            return false
        } catch (e: Exception) {
            Timber.e(e, "Generic exception failed to update profile (ID: $profileId).")
            return false
        }
    }

    /**
     * profileName is ignored; the message goes to the callback unchanged.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        currentServiceState = state
        callback.onStateChanged(state, msg)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        try {
            // The service's int state is used as an index into the enum, so 2 maps to the third
            // entry. An out-of-range value throws and falls into the catch, which resets to Idle.
            val state = BaseService.State.entries[service.state]
            currentServiceState = state
            callback.onStateChanged(state, "Service connected")
        } catch (e: Exception) {
            Timber.e(e, "Error processing onServiceConnected")
            currentServiceState = BaseService.State.Idle
            callback.onStateChanged(BaseService.State.Idle, "Error on service connect")
        }
    }

    override fun onServiceDisconnected() {
        currentServiceState = BaseService.State.Idle
        callback.onStateChanged(BaseService.State.Idle, "Service disconnected")
    }

    override fun onBinderDied() {
        // currentServiceState is left unchanged here; it is updated again by the
        // onServiceConnected call after the rebind.
        callback.onStateChanged(BaseService.State.Idle, "Service binder died, attempting reconnect...")
        connection.disconnect(context)
        connection.connect(context, this)
    }

    fun cleanup() {
        connection.disconnect(context)
        // The scope came from the owner, so cancelling it also stops the owner's other jobs in it,
        // and later prepareAndConnect calls launch nothing.
        coroutineScope.cancel()
    }
}
