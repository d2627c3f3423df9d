package tv.lorvizo.screens.data

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AppKey
import tv.lorvizo.account.LastPlayed
import tv.lorvizo.help.HelpMemory
import tv.lorvizo.screens.platform.DeviceInfo
import tv.lorvizo.sports.FightsAnswer
import tv.lorvizo.sports.MotorsportAnswer
import tv.lorvizo.sports.SportsFeed
import tv.lorvizo.sports.SportsLeagues

/**
 * The place the app keeps its account.
 */
class Account(
    private val base: String,
    private val store: Store,
    private val log: EventLog,
    private val device: DeviceInfo,
) {
    private val file: File = file("account.json")

    /** Bumped on every sign-out and forget, so a stale sign-out does not forget a newer account. */
    private var identityGeneration = 0L

    var onAuthorityChanged: () -> Unit = {}

    private val lastPlayed = LastPlayed()
    /**
     * The token is read on each request, so this client follows whatever account is saved and
     * sends none once it is forgotten.
     */
    private val api = AccountApi(base, { lastPlayed.value }, device.appVersion, { saved?.token }).withKidsSupport()
    private val helpMemory = HelpMemory()

    /**
     * The OpenSubtitles key the server holds, fetched once signed in and kept once found.
     */
    private var subtitlesKey: AppKey? = null

    /**
     * Whether the app version has been sent, so it is sent only once.
     */
    @Volatile private var versionSent = false

    var onSignedOut: () -> Unit = {}

    /**
     * The server's sports view. Null when there is no account or the read failed.
     */
    suspend fun sportsFeed(): SportsFeed? = sportsCall("sports") { need().sports() }

    /** The server's league list. */
    suspend fun sportsLeagues(): SportsLeagues? = sportsCall("sports leagues") { need().sportsLeagues() }

    /** The motorsport headlines. */
    suspend fun sportsMotorsport(): MotorsportAnswer? = sportsCall("sports motorsport") { need().sportsMotorsport() }

    /** The server's mixed-martial-arts schedule. */
    suspend fun sportsFights(): FightsAnswer? = sportsCall("sports fights") { need().sportsFights() }

    private suspend fun <T> sportsCall(what: String, block: suspend () -> T): T? {
        if (!signedIn) return null
        return try {
            block()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled caller stops instead of getting null and a
            // log entry.
            if (e is CancellationException) throw e
            log.add("$what: ${e.message}")
            null
        }
    }

    suspend fun openSubtitlesKey(): AppKey? {
        if (!signedIn) return null
        // Only a found key is kept; a failed fetch leaves null, so the next call asks the server
        // again.
        subtitlesKey?.let { return it }
        return try {
            val key = need().openSubtitlesKey()
            subtitlesKey = key
            key
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("subtitles key: ${e.message}")
            null
        }
    }

    /**
     * Follows what is playing into [lastPlayed].
     */
    suspend fun followPlaying(playing: Flow<Boolean>) {
        // The account is checked on each update, not once, so updates stop as soon as it is
        // forgotten.
        lastPlayed.follow(playing) { at: Long ->
            if (saved == null) return@follow
            api.updateLastPlayed(at)
        }
    }

    /**
     * Tells the server to remove this device, then forgets the account here unless another
     * sign-in or sign-out has happened meanwhile. A failed call is logged and does not keep the
     * machine signed in.
     */
    suspend fun signOut() {
        val me = saved ?: return
        // Bumped before the network call so a later sign-out or forget makes this call's
        // generation stale.
        identityGeneration += 1
        val generation = identityGeneration
        resolvingIdentity = true
        changedScope()
        // A separate client holding this account's token, so the device removal is sent as the
        // account being signed out even if a sign-in replaces the saved one while the call is in
        // flight.
        val failure = runCatching { AccountApi(base, { lastPlayed.value }, device.appVersion, { me.token }).withKidsSupport().removeDevice(me.deviceId) }.exceptionOrNull()
        failure?.let { log.add("sign out: ${it.message}") }
        // A changed token means another sign-in happened; a changed generation means another
        // sign-out or forget ran. Either way this call leaves the account alone.
        if (saved?.token == me.token && identityGeneration == generation) {
            forget()
        }
    }

    /**
     * Forgets the account here. The local claim drops before the file does, so a failed delete
     * never leaves the machine signed in.
     */
    private fun forget() {
        identityGeneration += 1
        resolvingIdentity = true
        changedScope()
        helpMemory.code = null
        helpMemory.codeExpiresAt = 0
        helpMemory.codeUri = null
        helpMemory.codeUriComplete = null
        saved = null
        configuration = KidsConfiguration(emptyList(), pinExists = false)
        resolvingIdentity = false
        // Listeners run after the account and kids configuration are cleared, so they see the
        // signed-out state.
        onAuthorityChanged()
        lastPlayed.forget()
        file.delete()
        store.forgetAccount()
        needsPlus = false
        log.add("signed out")
        onSignedOut()
    }

    /**
     * Sends the app version to the server once. Failure is quiet and is tried again on a later
     * call.
     */
    private suspend fun sendVersion(api: AccountApi) {
        if (versionSent) return
        val sent = runCatching { api.sendDeviceStats(buildJsonObject { put("appVersion", device.appVersion) }) }.isSuccess
        if (!sent) return
        versionSent = true
        log.add("account: this Mac is ${device.appVersion}")
    }

}
