/*
 * Tests FixedProfileConnector under Robolectric by building it with a callback that records every
 * state report and preparation result, calling its public methods, and checking those records
 * along with connector.currentState, DataStore.profileId and the profiles in ProfileManager. The
 * connector runs its work in a scope whose parent is a Job owned by the test, so connect waits for
 * that Job's children before any assertion runs. setUp first puts Core back to Stopped, and
 * tearDown calls cleanup so the connector detaches before the next test.
 */
package com.elnolia.tk

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class FixedProfileConnectorTest {
    /**
     * Holds the (state, message) pairs from onStateChanged in arrival order, so tests read last()
     * or first().
     */
    private val reports = mutableListOf<Pair<State, String?>>()
    /**
     * Keeps only the success flag and the profile id, and drops the message.
     */
    private val preparations = mutableListOf<Pair<Boolean, Long?>>()
    private val job = Job()
    private lateinit var connector: FixedProfileConnector

    @Before
    fun setUp() {
        Core.stopService()
        val callback = object : ConnectorCallback {
            override fun onStateChanged(state: State, message: String?) {
                reports += state to message
            }

            override fun onProfilePreparationResult(success: Boolean, profileId: Long?, message: String) {
                // Tests compare this list as a whole, so a second preparation result for one
                // connect would fail them.
                preparations += success to profileId
            }
        }
        connector = FixedProfileConnector(RuntimeEnvironment.getApplication(), callback, CoroutineScope(job + Dispatchers.Default))
    }

    @After
    fun tearDown() = connector.cleanup()

    private fun details(name: String, host: String = "proxy.example") =
        ProfileData(name, host, 8388, "secret", "aes-256-gcm", "bypass-lan", "dns.example")

    /**
     * Building a Profile with the stored id lets data class equality compare it field by field
     * with the copy that ProfileManager returns.
     */
    private fun ProfileData.toProfile(id: Long = 0) = Profile(name, host, remotePort, password, method, route, remoteDns, id)

    private fun connect(profileDetails: ProfileData) {
        connector.prepareAndConnect(profileDetails)
        // Joining a snapshot of the Job's children waits for the work prepareAndConnect launched,
        // including anything that work itself launched, before the test asserts.
        runBlocking { job.children.toList().joinAll() }
    }

    /**
     * Gives a binder that reports a raw ordinal, so a test can pass a value that matches no State.
     */
    private fun service(ordinal: Int) = object : IShadowsocksService {
        override val state = ordinal
    }

    @Test
    fun prepareAndConnectCreatesSelectsAndStartsTheProfile() {
        connect(details("created"))
        val id = DataStore.profileId
        // Exactly one preparation result is expected, and it must carry the id that is now
        // selected in DataStore.
        assertEquals(listOf(true to id), preparations)
        assertEquals(details("created").toProfile(id), ProfileManager.getProfile(id))
        assertEquals(State.Connected, connector.currentState)
    }

    @Test
    fun vpnPermissionResultReselectsAndStartsOrReportsDenial() {
        val consent = Intent("consent")
        val launched = mutableListOf<Intent>()
        // A non-null prepare result means VPN consent is still needed, so the connector should
        // launch this intent and not start the service.
        ShadowVpnService.setPrepareResult(consent)
        connector.setVpnPermissionLauncher(object : ActivityResultLauncher<Intent>() {
            override fun launch(input: Intent) {
                launched += input
            }
        })
        connect(details("permission"))
        assertEquals(listOf(consent), launched)
        // Stopped, the state setUp left Core in, shows the service was not started while consent
        // is pending.
        assertEquals(State.Stopped, connector.currentState)
        val prepared = DataStore.profileId
        // Clearing the selection makes the next assertion prove that onVpnPermissionGranted
        // selects the prepared profile again, not that an old selection was left in place.
        DataStore.profileId = 0
        connector.onVpnPermissionGranted()
        assertEquals(prepared, DataStore.profileId)
        assertEquals(State.Connected, connector.currentState)
        connector.onVpnPermissionDenied()
        assertEquals(State.Stopped to "VPN permission denied.", reports.last())
    }

    @Test
    fun disconnectStopsAConnectedService() {
        connect(details("disconnect"))
        connector.disconnect()
        assertEquals(State.Stopped, connector.currentState)
    }

    @Test
    fun serviceReportsAreKeptAndHandedOn() {
        // The profile name passed here is not expected in the report: only the state and the
        // message reach the callback.
        connector.stateChanged(State.Connecting, "any", "message")
        assertEquals(State.Connecting, connector.currentState)
        assertEquals(State.Connecting to "message", reports.last())
        connector.onServiceConnected(service(State.Connected.ordinal))
        assertEquals(State.Connected, connector.currentState)
        connector.onServiceDisconnected()
        assertEquals(State.Idle to "Service disconnected", reports.last())
    }

    @Test
    fun binderDeathReportsIdleAndBindsOnce() {
        reports.clear()
        connector.onBinderDied()
        assertEquals(State.Idle to "Service binder died, attempting reconnect...", reports.first())
        reports.clear()
        Core.stopService()
        // A single Stopped report shows the connector is bound only once after the binder death,
        // because a second binding would add a second report.
        assertEquals(listOf(State.Stopped to null), reports)
    }

    @Test
    fun cleanupUnbindsAndCancelsTheScope() {
        connector.cleanup()
        reports.clear()
        Core.stopService()
        // No report after cleanup shows the callback is no longer bound to Core.
        assertTrue(reports.isEmpty())
        assertTrue(job.isCancelled)
    }

    @Test
    fun reusesProfilesByName() {
        val selected = ProfileManager.createProfile(details("reused", "old.example").toProfile())
        DataStore.profileId = selected.id
        // The selected profile has the same name but another host, so the connector must reuse its
        // id and overwrite its fields with the new details.
        connect(details("reused"))
        assertEquals(listOf(true to selected.id), preparations)
        assertEquals(details("reused").toProfile(selected.id), ProfileManager.getProfile(selected.id))

        val named = ProfileManager.createProfile(details("named").toProfile())
        // The previous connect left Core Connected; without stopping it, this connect would return
        // early as already connected.
        Core.stopService()
        connect(details("named"))
        assertEquals(named.id, DataStore.profileId)
        // The existing profile named "named" is selected, and no second profile with that name is
        // created.
        assertEquals(1, ProfileManager.getAllProfiles().count { it.name == "named" })
    }

    @Test
    fun prepareAndConnectReturnsEarlyWhileConnectedOrConnecting() {
        val stored = ProfileManager.createProfile(details("early").toProfile())
        connector.stateChanged(State.Connected, null, null)
        connect(details("early", "new.example"))
        assertEquals(State.Connected to "Already connected.", reports.last())
        // The stored profile stays unchanged, so the early return happens before any profile
        // update.
        assertEquals(stored, ProfileManager.getProfile(stored.id))
        connector.stateChanged(State.Connecting, null, null)
        connect(details("early", "new.example"))
        assertEquals(State.Connecting to "Connection already in progress.", reports.last())
    }

    @Test
    fun disconnectDoesNothingWhenTheServiceCannotStop() {
        // Idle has canStop set to false, so disconnect should send no report.
        connector.stateChanged(State.Idle, null, null)
        reports.clear()
        connector.disconnect()
        assertTrue(reports.isEmpty())
    }

    @Test
    fun outOfRangeServiceStateFallsBackToIdle() {
        // State.entries.size is one past the last ordinal, so it names no State.
        connector.onServiceConnected(service(State.entries.size))
        assertEquals(State.Idle to "Error on service connect", reports.last())
        assertEquals(State.Idle, connector.currentState)
    }

    @Test
    fun permissionBeforeAnyPreparationKeepsTheSelection() {
        DataStore.profileId = 4242
        connector.onVpnPermissionGranted()
        // With no profile prepared yet, there is no id to restore, and the existing selection must
        // stay.
        assertEquals(4242L, DataStore.profileId)
    }
}
