package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountConnections
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.AccountSharedSession
import tv.lorvizo.account.AppKey
import tv.lorvizo.account.Art
import tv.lorvizo.account.CheckResult
import tv.lorvizo.account.ConnectionsNow
import tv.lorvizo.account.Device
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.account.DeviceToken
import tv.lorvizo.account.FeedbackLink
import tv.lorvizo.account.HistoryOffer
import tv.lorvizo.account.IntroTimes
import tv.lorvizo.account.Invites
import tv.lorvizo.account.LastPlayed
import tv.lorvizo.account.Me
import tv.lorvizo.account.ParentalPin
import tv.lorvizo.account.PendingCheck
import tv.lorvizo.account.Plain
import tv.lorvizo.account.PopularTitles
import tv.lorvizo.account.Profile
import tv.lorvizo.account.ProviderCard
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.ReportSummary
import tv.lorvizo.account.Share
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.account.SyncItem
import tv.lorvizo.account.scrubForReport
import tv.lorvizo.connections.ConnectionPins
import tv.lorvizo.connections.ExtraConnection
import tv.lorvizo.connections.PlaylistConnections
import tv.lorvizo.help.HelpMemory
import tv.lorvizo.help.HelpRoutes
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.SkipIntro
import tv.lorvizo.ratings.TitleLookup
import tv.lorvizo.ratings.TitleMatch
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.compat.getParentFile
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.isFile
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.sha256Of
import tv.lorvizo.screens.compat.writeText
import tv.lorvizo.screens.platform.DeviceInfo
import tv.lorvizo.settings.ProfileSettings
import tv.lorvizo.source.GuidePick
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.sports.FightsAnswer
import tv.lorvizo.sports.MotorsportAnswer
import tv.lorvizo.sports.SportsFeed
import tv.lorvizo.sports.SportsLeagues
import tv.lorvizo.tmdb.Person
import tv.lorvizo.words.w

/**
 * An optional account service at [base]: holds the signed-in identity, its
 * profiles and the kids configuration derived from the synced store.
 */
class Account(
    val base: String,
    private val dir: File,
    private val store: Store,
    private val log: EventLog,
    internal val device: DeviceInfo,
) {
    /**
     * Hosts replace these hooks; by default there is no local playlist and forgetting does
     * nothing.
     */
    var localPlaylist: () -> Pair<SourceConfig, String>? = { null }
    var forgetLocal: () -> Unit = {}

    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    /**
     * One cache file per service, keyed by a digest of base.
     */
    private val file = File(dir, "account-${digest(base)}.json")
    private val helpSeenFile = File(dir, "family-help-seen-${digest(base)}")

    /** Whether the family help has been seen; remembered as a marker file. */
    var familyHelpSeen by mutableStateOf(isFile(helpSeenFile))
        private set

    var saved by mutableStateOf(load())
        private set

    private var identityGeneration = 0L

    /**
     * True only when cached account data exists but could not be loaded yet.
     * A fresh install has nothing cached and therefore observes no pending
     * account work.
     */
    var resolvingIdentity by mutableStateOf(isFile(file) && saved == null)
        private set

    /** Advances whenever the identity or its scope changes. */
    var scopeGeneration by mutableStateOf(0L)
        private set

    /**
     * The kids configuration: the store's relevant rows, and whether they are
     * consistent with the cache stamp saved for this account.
     *
     * [configurationRevision] advances when the rows of the current kids
     * profile change.
     */
    var configuration by mutableStateOf(
        KidsConfiguration(
            store.items.values.filter(KidsConfiguration::relevant),
            store.loadedFromDisk && saved?.kidsCacheStamp == KidsConfiguration.stamp(store.items.values),
        )
    )
        private set
    var configurationRevision by mutableStateOf(0L)
        private set
    var onAuthorityChanged: () -> Unit = {}

    private fun changedScope() {
        // The generation advances before listeners run, so they already see the new scope.
        scopeGeneration++
        onAuthorityChanged()
    }

    /** Re-derive the rows and their revision. */
    private fun publishConfiguration() {
        // Rows read from the live store count as consistent, unlike the initial value, which also
        // needs the saved stamp to match.
        val next = KidsConfiguration(
            store.items.values.filter(KidsConfiguration::relevant),
            complete = true,
        )
        // Only a real change replaces the state, so observers are not recomposed for an equal
        // configuration.
        if (next != configuration) {
            // The revision tracks just the current kids profile's rows while the kids world is on;
            // edits to other rows replace the configuration without advancing it.
            if (me?.kidsWorld == true && profile?.kids == true) {
                val now = KidsConfiguration.stamp(next.rows.filter { it.profileId == profileId })
                val then = KidsConfiguration.stamp(configuration.rows.filter { it.profileId == profileId })
                if (now != then) configurationRevision++
            }
            configuration = next
        }
        // Listeners are notified even when the configuration did not change.
        onAuthorityChanged()
    }

    /** Shares only account playlists (ids starting with "pl_"), and only while signed in. */
    fun sharedSession(playlistId: String, connection: String? = null): AccountSharedSession =
        AccountSharedSession(api, connection) { playlistId.takeIf { signedIn && it.startsWith("pl_") } }

    val helpRoutes: HelpRoutes get() = api as HelpRoutes

    val available: Boolean get() = true
    val testService: Boolean get() = !device.productionAccount
    val signedIn: Boolean get() = saved != null
    val me: Me? get() = saved?.me
    val profile: Profile? get() = saved?.let { s -> s.profiles.find { it.id == s.profileId } }
    /**
     * Falls back to "local" when signed out or when the saved id is empty.
     */
    val profileId: String get() = saved?.profileId?.ifEmpty { null } ?: "local"

    /** Whether a sync is running. */
    var syncing by mutableStateOf(false)
        private set
    var problem by mutableStateOf<String?>(null)
        private set
    var needsPlus by mutableStateOf(false)
        private set

    /**
     * Seeded from the loaded cache, so this must stay below the initializer of saved.
     */
    private val lastPlayed = LastPlayed(saved?.lastPlayedAt)
    /**
     * The token is read on each request, so signing in or out takes effect without rebuilding the
     * client.
     */
    private val api = AccountApi(base, { lastPlayed.value }, device.appVersion, { saved?.token })
        .withKidsSupport()

    /** Lets only one account operation run at a time. */
    private val gate = Mutex()

    /** Help memory keyed by the service and the signed-in e-mail. */
    val helpMemory: HelpMemory = deviceHelpMemory(dir) { me?.email?.let { base + it } }
    // Code returned by the last emailCode call.
    var lastDevCode: String? = null
        private set

    /** Extra facts attached to recovery; empty unless a host installs them. */
    var recoveryFacts: () -> JsonObject = { JsonObject(emptyMap()) }

    /** The device flow last started by [start]. */
    var pending: DeviceStart? by mutableStateOf(null)
        /**
         * Changed only by start; held as Compose state so readers recompose when a new flow
         * begins.
         */
        private set

    var historyOffers by mutableStateOf<List<tv.lorvizo.account.HistoryOffer>>(emptyList())
        private set

    private val art: MutableMap<String, Art> = concurrentMap()
    private val intros: MutableMap<String, IntroTimes> = concurrentMap()
    private val titles: MutableMap<String, Art> = concurrentMap()
    private val people: MutableMap<Int, Person> = concurrentMap()
    private var subtitlesKey: AppKey? = null

    /**
     * Volatile so a write from one thread is seen by the others.
     */
    @Volatile
    private var versionSent = false

    var onSynced: suspend () -> Unit = {}
    var onSignedOut: () -> Unit = {}

    /** The connections and pins saved for a playlist, with empty defaults for missing fields. */
    fun storedConnections(playlistId: String): PlaylistConnections? {
        val playlist = saved?.playlists?.firstOrNull { it.id == playlistId } ?: return null
        val p = playlist
        return PlaylistConnections(p.connections ?: emptyList(), p.pins ?: ConnectionPins())
    }

    /**
     * A playlist's connections as the account allows them: all of them on Plus when there are extras,
     * without the extras when the account uses more than one TV, otherwise none.
     */
    fun connections(playlistId: String): PlaylistConnections? {
        val stored = storedConnections(playlistId) ?: return null
        val account = me ?: return null
        // A Plus account with no extras falls through to the TV count.
        return if (account.plus && stored.extras.isNotEmpty()) {
            stored
        } else if (account.usage.tvs > 1) {
            stored.copy(emptyList())
        } else {
            null
        }
    }

    fun connectionLeases(playlistId: String): AccountConnections = AccountConnections(api) {
        // The check runs whenever the lambda is invoked, so it sees the sign-in state at that
        // moment. It gives null for ids without the "pl_" prefix.
        playlistId.takeIf { signedIn && it.startsWith("pl_") }
    }

    val deviceId: String?
        get() = saved?.deviceId

    /** The account's current connections for a playlist; null when signed out or on any failure. */
    suspend fun connectionsNow(playlistId: String): ConnectionsNow? {
        if (!signedIn) return null
        return runCatching { api.connectionsNow(playlistId) }.getOrNull()
    }

    /**
     * Returns null on success, otherwise a message for the user. Exceptions other than
     * AccountException and IOException reach the caller.
     */
    suspend fun setConnections(playlistId: String, extras: List<ExtraConnection>? = null, pins: ConnectionPins? = null): String? {
        return try {
            api.setConnections(playlistId, extras, pins)
            log.add("account: changed the connections of $playlistId")
            // The change is already saved, so a failed refresh is ignored and the call still
            // reports success.
            runCatching { sync() }
            null
        } catch (failure: AccountException) {
            // The server's own message comes first; the generic sentence is used only when it has
            // none.
            failure.message ?: w.account.couldntSaveItSentence
        } catch (failure: IOException) {
            Plain.reach(failure, true)
        }
    }

    val providerNotes: Boolean
        get() = me?.providerNotes ?: false

    /**
     * The provider card saved for this playlist, or an empty card when the playlist has none.
     * Null when the account has no provider notes or the playlist isn't saved.
     */
    fun providerCard(playlistId: String): ProviderCard? =
        if (!providerNotes) {
            null
        } else {
            // A saved playlist without a card gives an empty card, so null still means the
            // playlist isn't saved.
            saved?.playlists?.firstOrNull { it.id == playlistId }?.let { it.provider ?: ProviderCard() }
        }

    suspend fun setProvider(playlistId: String, fields: JsonObject): String? {
        return try {
            api.setProvider(playlistId, fields)
            runCatching { sync() }
            null
        } catch (failure: AccountException) {
            failure.message ?: w.account.couldntSaveItSentence
        } catch (failure: IOException) {
            Plain.reach(failure, true)
        }
    }

    suspend fun reportProvider(
        playlistId: String,
        expires: String?,
        maxConnections: Int?,
    ) {
        // Nothing to report when the provider gave neither value, so no card lookup or save
        // happens.
        if (expires == null && maxConnections == null) return
        val card = providerCard(playlistId) ?: return
        // An unchanged pair is neither saved nor logged again, so repeated reports of the same
        // values stay quiet.
        if (card.reported?.expires == expires &&
            card.reported?.maxConnections == maxConnections
        ) {
            return
        }
        val err = setProvider(playlistId, api.reportedFields(expires, maxConnections))
        // A refused save is named in the log line.
        log.add(
            "account: $playlistId's provider says it runs out " +
                "${expires ?: "(not said)"}, ${maxConnections ?: "?"} connections" +
                (err?.let { " (not saved: $it)" } ?: ""),
        )
    }

    // Whether the portal session of a `pl_` playlist is shared; null when signed
    // out, for other playlists, or when the request fails.
    suspend fun portalSessionSharing(playlistId: String): Boolean? {
        if (!signedIn || !playlistId.startsWith("pl_")) return null
        // Any thrown failure of the request turns into null instead of reaching the caller.
        return runCatching { api.portalSession(playlistId).sharing }.getOrNull()
    }

    /** Returns whether the server accepted the change. */
    suspend fun setPortalSessionSharing(playlistId: String, on: Boolean): Boolean {
        // Same guard as portalSessionSharing: refused without making a request.
        if (!signedIn || !playlistId.startsWith("pl_")) return false
        val res = runCatching { api.setPortalSessionSharing(playlistId, on) }
        // Only an accepted change is logged; a failed one just returns false.
        if (res.isSuccess) {
            log.add("account: sharing the portal's session ${if (on) "on" else "off"} for $playlistId")
        }
        return res.isSuccess
    }

    /** Starts the device flow for this device and keeps it as [pending]. */
    suspend fun start(name: String = device.name, model: String = device.model): DeviceStart =
        need().deviceStart(name, model, device.appVersion).also { pending = it }

    /** One poll. Returns whether the sign-in happened. */
    suspend fun poll(start: DeviceStart): Boolean {
        // No token yet means no sign-in on this poll; the caller may poll again with the same
        // start.
        val token = need().deviceToken(start.deviceCode) ?: return false
        signedIn(token)
        return true
    }

    /** Whether the backend offers email sign-in. */
    suspend fun emailSignInOpen(): Boolean = need().emailSignInOpen()

    /** Asks for an email sign-in code and keeps the returned code in [lastDevCode]. */
    suspend fun emailCode(email: String): String? =
        need().emailStartForDevCode(email).also { lastDevCode = it }

    suspend fun emailSignIn(start: DeviceStart, email: String, code: String, accepted: Map<String, String>) =
        signedIn(need().deviceEmail(start.deviceCode, email, code, accepted))

    private suspend fun signedIn(t: DeviceToken) {
        pending = null
        // Read before saved is replaced below, since saved is never null after that.
        val wasUnlinked = saved == null
        // Stays raised while the saved identity is swapped, and is lowered before listeners are
        // told.
        resolvingIdentity = true
        identityGeneration++
        changedScope()
        saved = Saved(
            token = t.deviceToken,
            deviceId = t.device.id,
            deviceName = t.device.name,
            me = t.account,
            lastPlayedAt = lastPlayed.value,
        )
        configuration = KidsConfiguration(emptyList(), false)
        resolvingIdentity = false
        onAuthorityChanged()
        write()
        log.add("signed in as a screen of the account (${t.device.name})")
        sync()
        // A device that had nothing saved before adopts the profile the account's
        // screen already holds, then syncs again for it.
        if (wasUnlinked) saved?.profileId?.ifEmpty { null }?.let { store.adopt(it); sync() }
    }

    /** Switch to an existing profile of the account. Unknown ids are ignored. */
    fun chooseProfile(id: String) {
        // Choosing the current profile again changes nothing and writes nothing.
        if (saved?.profileId == id) return
        // Also returns when nothing is saved or profiles is null, because null != false; only an
        // id in the list goes on.
        if (saved?.profiles?.none { it.id == id } != false) return
        changedScope()
        saved = saved?.copy(profileId = id)
        onAuthorityChanged()
        write()
    }

    /** Point this screen at a different playlist. */
    fun choosePlaylist(id: String) {
        // With nothing saved this stays null, and unlike a profile change, scope and authority are
        // left alone.
        saved = saved?.copy(playlistId = id)
        write()
    }

    /** Move one of the account's lists to a new position. */
    suspend fun reorderPlaylist(p: RemotePlaylist, position: Int) {
        need().updatePlaylist(p.id, p.copy(position = position))
    }

    /** Make another list of the account.
     *
     *  If the new list looks like a playlist removed before, the history it could
     *  bring back is kept as an offer. */
    suspend fun addPlaylist(name: String, config: SourceConfig, color: Int): RemotePlaylist =
        talk { need().addPlaylist(name, color, config) }
            .also { offerHistory(it) }

    private fun offerHistory(made: RemotePlaylist) {
        val offer = HistoryOffer.of(made) ?: return
        log.add("account: ${made.name} looks like a playlist removed before " +
            "(${offer.items} things to offer back)")
        // A new list is assigned rather than mutated, so observers see the change; equal offers
        // can appear twice.
        historyOffers = historyOffers + offer
    }

    /**
     * Removes the first equal offer; an offer not in the list leaves it unchanged.
     */
    fun setAside(offer: HistoryOffer) { historyOffers = historyOffers - offer }

    /** Answer a history offer: set it aside, and if [bring] is true ask the account service to
     *  restore the playlist's earlier history, then pull fresh. Failures are only logged. */
    suspend fun answerHistory(offer: HistoryOffer, bring: Boolean) {
        // Set aside before branching, so it happens whether the history is brought back or not,
        // and even when the restore below fails.
        setAside(offer)
        if (!bring) { log.add("account: started ${offer.name} fresh, its earlier history left aside"); return }
        // A fresh pull runs only after the restore call succeeds. A failed restore is logged and
        // leaves the cached account as it was.
        runCatching { talk { need().restorePlaylistHistory(offer.playlistId) } }
            .onSuccess { r -> log.add("account: brought back ${r.restored} things for ${offer.name}"); sync() }
            .onFailure { log.add("account: couldn't bring back ${offer.name}'s history: ${it.message}") }
    }

    /** Push a playlist edit to the account's copy. */
    suspend fun savePlaylist(p: RemotePlaylist): RemotePlaylist = talk {
        need().updatePlaylist(p.id, p)
    }

    suspend fun deletePlaylist(id: String) { talk { need().deletePlaylist(id) } }

    suspend fun checkPin(profileId: String, pin: String): Boolean = need().checkPin(profileId, pin)

    // --- Parental PIN controls. ---

    /** Check the parent PIN. */
    suspend fun checkParentalPin(pin: String) { need().checkParentalPin(pin) }

    /** Set (or change) the parent PIN. */
    suspend fun setParentalPin(pin: String, current: String?): ParentalPin = need().setParentalPin(pin, current)

    /** Remove the parent PIN. */
    suspend fun removeParentalPin(current: String?) { need().removeParentalPin(current) }

    /** Apply a parental-PIN change to the cached account and persist it. */
    fun parentalChanged(p: ParentalPin) {
        // With no cached account, saved stays null, but write() still runs.
        saved = saved?.let { it.copy(me = it.me.copy(parentalPin = p)) }
        write()
    }

    // --- Profile CRUD. Each call pushes the change to the account service, then re-fetches the
    // account so the profile list is current. ---

    /** Create a new profile and refresh the profile list. */
    suspend fun createProfile(name: String, color: String, kids: Boolean): Profile {
        // If creation throws, the reload is skipped. The profile returned is the one create gave
        // back, not the one from the refreshed list.
        val p = need().createProfile(name, color, kids)
        reloadProfiles()
        return p
    }

    /** Update fields on an existing profile and refresh the profile list. */
    suspend fun updateProfile(id: String, changes: JsonObject): Profile {
        val p = need().updateProfile(id, changes)
        reloadProfiles()
        return p
    }

    /** Delete a profile and refresh the profile list. */
    suspend fun deleteProfile(id: String, currentPin: String?) {
        // The list is reloaded only when the delete returns without throwing.
        need().deleteProfile(id, currentPin)
        reloadProfiles()
    }

    /** Re-fetch the account so profile changes show up. */
    private suspend fun reloadProfiles() {
        sync()
    }

    // Sends a scrubbed snapshot of the screen, stream and events as feedback
    suspend fun sendFeedback(screen: String, stream: Map<String, String>, events: List<String>): FeedbackLink =
        need().sendFeedback(
            buildJsonObject {
                // Feedback wraps its fields in a "snapshot" object, while sendReport puts the same
                // facts at the top level.
                put("snapshot", buildJsonObject {
                    put("appVersion", device.versionName)
                    put("device", deviceFacts())
                    put("stream", scrubbed(stream))
                    put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
                    put("screen", screen)
                })
            },
        )

    suspend fun sendReport(kind: String, summary: String, stream: Map<String, String>, events: List<String>): String =
        need().sendReport(
            buildJsonObject {
                // Time of sending, from nowMillis(), not the time of the events.
                put("at", nowMillis())
                put("kind", kind)
                // Only the free-text summary is scrubbed; kind is sent as given.
                put("summary", summary.scrubForReport())
                put("appVersion", device.versionName)
                put("device", deviceFacts())
                put("stream", scrubbed(stream))
                put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
            },
        )

    // Sends the report exactly as given. Unlike sendReport, no scrubbing, timestamp or device
    // facts are added here.
    internal suspend fun sendReportAsIs(report: JsonObject): String = need().sendReport(report)

    // Creates a share carrying a scrubbed snapshot
    suspend fun shareForAi(stream: Map<String, String>, events: List<String>): Share = need().createShare(
        buildJsonObject {
            // Same facts as feedback, but with no screen, timestamp or "snapshot" wrapper.
            put("appVersion", device.versionName)
            put("device", deviceFacts())
            put("stream", scrubbed(stream))
            put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
        },
    )

    suspend fun invites(): Invites = need().invites()

    suspend fun pendingCheck(guides: Boolean = false): PendingCheck? =
        need().pendingCheck(guides)

    suspend fun startedGuideReport(id: String) = need().startedGuideReport(id)
    suspend fun sendGuideReport(id: String, json: String) = need().sendGuideReport(id, json)
    suspend fun guideReportFailed(id: String, message: String) = need().guideReportFailed(id, message)

    suspend fun setGuidePick(playlistId: String, channelId: String, pick: GuidePick?): RemotePlaylist? = talk {
        need().setGuidePick(playlistId, channelId, pick)
    }

    // Report what a requested on-device check saw.
    suspend fun startedCheck(id: String) = need().startedCheck(id)
    suspend fun reportCheck(id: String, result: CheckResult) = need().reportCheck(id, result)

    suspend fun shares(): List<Share> = need().shares()
    suspend fun stopShare(code: String) = need().stopShare(code)
    suspend fun reports(): List<ReportSummary> = need().reports()

    // Device facts
    internal fun deviceFacts(): JsonObject = buildJsonObject {
        device.facts().forEach { (k, v) -> put(k, v) }
        // Put last, so this replaces any "recoveries" entry from device.facts(). With the default
        // provider it is an empty object.
        put("recoveries", recoveryFacts())
    }

    // Only values are scrubbed; keys are sent as they are. For example, {"url": u} becomes {"url":
    // u.scrubForReport()}.
    private fun scrubbed(stream: Map<String, String>): JsonObject =
        JsonObject(stream.mapValues { JsonPrimitive(it.value.scrubForReport()) })

    suspend fun devices(): List<Device> = talk {
        need().devices()
    }

    suspend fun art(item: VodItem): Art? {
        // Signed out, the cache is skipped and null is returned.
        if (!signedIn) return null
        val type = when (item.kind) {
            VodKind.Movie -> "movie"
            VodKind.Series -> "tv"
            else -> return null
        }
        // Ask with the cleaned title and year; the cache key keeps the raw title.
        val hint = TitleLookup.of(item.title, item.year)
        val year = hint.year
        val name = hint.title
        val tag = w.tag
        // The key includes w.tag, so each tag value gets its own entry. It uses the raw title,
        // while the request uses the cleaned one.
        val key = "$tag|" + TitleMatch.key(type, item.title, year, item.tmdbId)

        // Concurrent misses may each fetch, and the last write stays.
        art[key]?.let { return it }
        return try {
            need().art(type, name, year, item.tmdbId, tag).also { art[key] = it }
        } catch (e: Exception) {
            // Rethrowing cancellation keeps a cancelled coroutine from being logged and turned
            // into a null result.
            if (e is CancellationException) throw e
            log.add("artwork: ${item.title}: ${e.message}")
            null
        }
    }

    /**
     * The intro to skip, or null when [SkipIntro] finds the item not worth
     * asking about, when no intro is known, or when the lookup fails.
     */
    suspend fun intro(item: VodItem, season: Int?, episode: Int?): IntroTimes? {
        if (!signedIn) return null
        val ask = SkipIntro.ask(item.kind, season, episode) ?: return null
        val (type, se) = ask

        // A year written in the title wins over item.year.
        val year = TitleMatch.yearIn(item.title) ?: item.year
        // Season and episode are part of the key, so each episode is cached separately. Without
        // them both read "null".
        val key = "${TitleMatch.key(type, item.title, year, item.tmdbId)}/${se?.first}/${se?.second}"
        // An entry whose endMs is not positive counts as no intro, so a cached 404 marker returns
        // null without asking the service again.
        intros[key]?.let { return it.takeIf { found -> found.endMs > 0 } }
        return try {
            val times = need().intro(
                type = type,
                title = TitleMatch.stripDecoration(item.title),
                year = year,
                tmdbId = item.tmdbId,
                season = se?.first,
                episode = se?.second,
            )
            intros[key] = times

            val label = if (se != null) " S${se.first} E${se.second}" else ""
            // Integer division drops the remainder, so 95500 ms logs as 95 s.
            log.add("intro: ${item.title}$label → ${times.startMs / 1000} s to ${times.endMs / 1000} s")
            times
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // No intro known: cache an empty entry so it isn't asked again.
            if (e is AccountException && e.status == 404) {
                intros[key] = IntroTimes()
                null
            } else {
                log.add("intro: ${item.title}: ${e.message}")
                null
            }
        }
    }

    suspend fun title(item: VodItem): Art? {
        if (!signedIn) return null
        val type = when (item.kind) {
            VodKind.Movie -> "movie"
            VodKind.Series -> "tv"
            else -> return null
        }
        val hint = TitleLookup.of(item.title, item.year)
        val year = hint.year
        val tag = w.tag
        val key = "$tag|" + TitleMatch.key(type, item.title, year, item.tmdbId)
        titles[key]?.let { return it }
        return try {
            need().title(type, hint.title, year, item.tmdbId, tag).also {
                titles[key] = it
                // The artwork cache gets the same result with both lists emptied.
                art[key] = it.copy(
                    genres = emptyList(),
                    studios = emptyList(),
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Unknown to the service: cache an empty entry.
            if (e is AccountException && e.status == 404) {
                // A 404 gives callers a non-null empty Art, unlike art(), and it is cached so the
                // title is not asked about again.
                Art().also { titles[key] = it }
            } else {
                log.add("title: ${item.title}: ${e.message}")
                null
            }
        }
    }

    suspend fun person(id: Int): Person? {
        if (!signedIn) return null
        people[id]?.let { return it }
        return try {
            need().person(id).also { people[id] = it }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("person $id: ${e.message}")
            null
        }
    }

    /**
     * Not cached, so each call asks the service.
     */
    suspend fun popular(kind: String): PopularTitles? {
        if (!signedIn) return null
        return try {
            need().popular(kind)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("popular $kind: ${e.message}")
            null
        }
    }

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
            followPlaying(at)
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
        configuration = KidsConfiguration(emptyList(), complete = false)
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

    /**
     * Reconcile the data in the store with the server: pull changes since the cursor,
     * then push local changes.
     */
    suspend fun sync() {
        // Serialize account work behind the gate.
        gate.withLock {
        store.purgeKidsTime()
        // With no saved account there is nothing to sync, and the syncing flag is never raised.
        val s = saved ?: return@withLock
        val signedInToken = s.token
        // The generation and token are captured once, so every later step can tell whether a sign-out
        // or account switch happened while this sync was suspended.
        val expectedGeneration = identityGeneration

        // Whether the identity this sync started with is still the signed-in one.
        fun current(): Boolean = identityGeneration == expectedGeneration && saved?.token == signedInToken

        fun checkCurrent() {
            // This throws CancellationException, which the generic catch ends the sync on, so a stale
            // sync stops without recording a problem for the new identity.
            if (!current()) throw CancellationException()
        }

        syncing = true
        try {
            // The token lambda always returns the captured token, so requests never pick up a different
            // identity mid-sync.
            val api = AccountApi(base, { lastPlayed.value }, device.appVersion, { signedInToken }).withKidsSupport()
            val me = api.me()
            checkCurrent()
            // The one-off family pointer: remember that it was seen.
            if (me.familyHelp != null && !familyHelpSeen) {
                familyHelpSeen = true
                helpSeenFile.parentFile?.mkdirs()
                helpSeenFile.writeText("1")
            }
            // Report the running app version.
            sendVersion(api)
            checkCurrent()
            val remote = api.profiles().sortedBy { it.name }
            checkCurrent()
            var remoteTracks = api.playlists()
            checkCurrent()

            // This Mac's own playlist: link it to the account's, forget it, or back it up.
            var localLink = s.localLink
            localPlaylist()?.let { (localSo, localName) ->
                when (val step = linkStep(localSo, localLink, remoteTracks)) {
                    is LinkStep.Link -> { localLink = step.id }
                    LinkStep.Forget -> {
                        forgetLocal(); localLink = null
                        log.add("account: removed this Mac's playlist $localName, deleted in the account")
                    }
                    LinkStep.BackUp -> runCatching {
                        api.createPlaylist(RemotePlaylist(
                            name = localName, position = remoteTracks.size,
                            config = json.parseToJsonElement(SourceConfig.encode(localSo)),
                        ))
                    }.onSuccess { made ->
                        checkCurrent()
                        // Appending the created playlist lets both saves below record it, and position used
                        // the count from before this one was added.
                        remoteTracks = remoteTracks + made
                        localLink = made.id
                        log.add("account: backed up this Mac's playlist $localName")
                        offerHistory(made)
                    }.onFailure { e ->
                        log.add("account: this Mac's playlist $localName wasn't backed up: ${e.message}")
                    }
                }
            }

            // Removals the store held back; the pull below brings the account's copy back.
            checkCurrent()
            val held = store.holdWipes()
            held.forEach { (profile, wipe) ->
                val card = remote.find { it.id == profile }?.name ?: "a profile"
                log.add("sync: held back ${wipe.held.size} removals for $card (${wipe.why}); the account's copy comes back")
            }
            // A held wipe or an incomplete configuration pulls everything again, without a cursor.
            var cursor = if (held.isEmpty() && configuration.complete) s.cursor else null
            var remoteNow: Long? = null
            var pulledTotal = 0
            val pulledItems = ArrayList<SyncItem>()
            do {
                val page = api.pullSync(cursor)
                checkCurrent()
                // The server time is the largest seen across pages; it stays null if no page carried one,
                // and then kids time is not trusted.
                page.now?.let { remoteNow = max(remoteNow ?: 0L, it) }
                // Meta items are not merged but still count toward the pulled total in the log.
                pulledItems += page.items.filterNot { it.kind == "meta" }
                pulledTotal += page.items.size
                // A page without a cursor keeps the previous one, so the saved cursor never falls back to
                // null mid-pull.
                cursor = page.cursor ?: cursor
            } while (page.more)

            checkCurrent()
            remoteNow?.let(store::trustKidsTime)
            store.merge(pulledItems)
            store.purgeKidsTime()

            if (remote.isNotEmpty()) {
                val copied = tv.lorvizo.settings.ProfileSettings.copyIn(store.items.values, remote.map { it.id }, Store.now())
                if (copied.isNotEmpty()) log.add("sync: settings copied to each profile (${copied.size - 1})")
                store.putAll(copied)
            }
            // Keep the selected profile if it is still listed, otherwise fall back to the first one.
            val selected = saved?.profileId?.takeIf { id -> remote.any { it.id == id } }
                ?: remote.firstOrNull()?.id.orEmpty()
            // Saving here, before the push, keeps the pulled state and cursor even if the push fails.
            saved = saved?.copy(
                me = me,
                profiles = remote,
                profileId = selected,
                cursor = cursor,
                syncedAt = nowMillis(),
                playlists = remoteTracks,
                localLink = localLink,
                kidsCacheStamp = KidsConfiguration.stamp(store.items.values),
            )
            store.flush()
            publishConfiguration()
            write()
            onSynced()

            checkCurrent()
            val pending = store.pending()
            // The callback checks identity between pages, so a switch stops the push partway; each
            // page the service took leaves the outbox.
            val pushed = api.pushSyncPaged(pending) { sent -> onSent(expectedGeneration, signedInToken, s, sent) }
            checkCurrent()
            // Log what the server did not take.
            pushed.rejected.forEach { r -> log.add("sync: ${r.key} not taken: ${r.reason}") }
            // Items too large to send are marked as sent so they leave the outbox.
            if (pushed.tooLarge.isNotEmpty()) {
                pushed.tooLarge.forEach { t -> log.add("sync: ${t.key} not taken: too large") }
                // Marking these as sent removes them from the outbox, so they are not retried on every
                // sync.
                store.sent(pushed.tooLarge)
            }
            val stillWaiting = pushed.left.size
            pushed.error?.let { e -> log.add("sync: $stillWaiting changes wait for the next sync (${e.message})") }

            // The selection is worked out again because saved may have changed while the push was
            // suspended.
            val selectedAfterPush = saved?.profileId?.takeIf { id -> remote.any { it.id == id } }
                    ?: remote.firstOrNull()?.id.orEmpty()
            saved = saved?.copy(
                me = me,
                profiles = remote,
                profileId = selectedAfterPush,
                cursor = cursor,
                syncedAt = nowMillis(),
                playlists = remoteTracks,
                localLink = localLink,
                kidsCacheStamp = KidsConfiguration.stamp(store.items.values),
            )
            store.flush()
            write()
            problem = null
            needsPlus = false
            if (pulledTotal > 0 || pending.isNotEmpty()) {
                log.add("sync: $pulledTotal down, ${pushed.sent.size} up")
            }
        } catch (e: AccountException) {
            // Failures are only reported while the same identity is still signed in.
            if (current()) {
                problem = e.message; needsPlus = e.plusRequired
                log.add("sync failed: ${e.status} ${e.code}")
                if (e.signedOut) {
                    forget()
                }
            }
        } catch (e: Exception) {
            // Cancellation must propagate rather than being shown as a reach problem; a stale sync's
            // own one ends here, so the caller's loop goes on.
            if (e is CancellationException) { if (current()) throw e else return@withLock }
            if (current()) {
                problem = Plain.reach(e, true); log.add("sync failed: ${e.message}")
            }
        } finally { syncing = false }
        }
    }

    /** Runs a request, forgetting the session if the server no longer knows it. */
    private suspend fun <T> talk(block: suspend () -> T): T =
        try {
            block()
        } catch (err: AccountException) {
            if (err.signedOut) forget()
            throw err
        }

    private fun load(): Saved? =
        runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrNull()

    private fun write() {
        // Nothing is written while signed out.
        val snap = saved ?: return
        dir.mkdirs()
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), snap))
        // Read access is cleared for everyone before being granted back to the owner alone; the
        // order matters because the second call only adds a permission.
        tmp.setReadable(false, false)
        tmp.setReadable(true, true) // readable by the owner only
        // Written to a temp file first and renamed, so a crash mid-write does not leave a
        // truncated account.json behind.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun digest(text: String): String =
        sha256Of(text.encodeToByteArray()).take(6).hex()

    internal fun need(): AccountApi = api

    /**
     * Work started under one identity counts as current only while the generation, token and user
     * id captured at its start all still hold.
     */
    private fun isCurrent(
        generation: Long,
        token: String,
        captured: Saved,
    ): Boolean = identityGeneration == generation &&
        saved?.token == token &&
        saved?.me?.id == captured.me.id

    private fun checkCurrent(
        generation: Long,
        token: String,
        captured: Saved,
    ) {
        if (!isCurrent(generation, token, captured)) {
            // Thrown as a cancellation so coroutine callers stop quietly instead of reporting an
            // error.
            throw CancellationException("Account changed")
        }
    }

    /** Stores when the channel was last playing. */
    private fun followPlaying(at: Long) {
        if (saved == null) return
        saved = saved?.copy(lastPlayedAt = at)
        write()
    }

    private fun onSent(generation: Long, token: String, captured: Saved, sent: List<SyncItem>) {
        // Checked first, so a stale identity never records items as sent.
        checkCurrent(generation, token, captured)
        store.sent(sent)
    }

    /** A portal session kept on this device for a playlist's connection and address; null when none. */
    fun sessionOf(playlistId: String, key: String): Map<String, String>? =
        (store.get("local", "device", "portalSession:$playlistId:$key")?.value as? JsonObject)
            ?.mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }

    /** Replaces that session; an empty map clears it. */
    fun recordSession(playlistId: String, key: String, kv: Map<String, String>) =
        store.put("local", "device", "portalSession:$playlistId:$key",
            kv.takeIf { it.isNotEmpty() }?.let { m -> JsonObject(m.mapValues { JsonPrimitive(it.value) }) })

    companion object {
        /**
         * Which remote playlist to link to: the one [link] names if the server still
         * has it, [LinkStep.Forget] if it is gone, else the one whose source
         * fingerprint matches [config], or [LinkStep.BackUp] when none does.
         */
        fun linkStep(
            config: SourceConfig,
            link: String?,
            remote: List<RemotePlaylist>,
        ): LinkStep {
            remote.firstOrNull { it.id == link }?.let { return LinkStep.Link(it.id) }
            // A stale link yields Forget even when another playlist's fingerprint would match;
            // matching by fingerprint only happens with no link at all.
            if (link != null) return LinkStep.Forget
            // If the fingerprint cannot be computed, nothing matches and the result is BackUp.
            val fp = runCatching { SourceFingerprint.of(config) }.getOrNull()
            val mine = remote.firstOrNull { fp != null && it.sourceFp == fp }
            return if (mine != null) LinkStep.Link(mine.id) else LinkStep.BackUp
        }
    }

    sealed interface LinkStep {
        data class Link(val id: String) : LinkStep
        data object BackUp : LinkStep
        data object Forget : LinkStep
    }

    /** Account state persisted between runs. */
    @Serializable
    data class Saved(
        val token: String,
        val deviceId: String,
        val deviceName: String,
        val me: Me,
        val profiles: List<Profile> = emptyList(),
        val profileId: String = "",
        val cursor: String? = null,
        val syncedAt: Long = 0,
        val playlists: List<RemotePlaylist> = emptyList(),
        val playlistId: String = "",
        val localLink: String? = null,
        val lastPlayedAt: Long? = null,
        val kidsCacheStamp: String? = null,
    )
}
