package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountSharedSession
import tv.lorvizo.account.AppKey
import tv.lorvizo.account.Art
import tv.lorvizo.account.IntroTimes
import tv.lorvizo.account.LastPlayed
import tv.lorvizo.account.Me
import tv.lorvizo.account.Profile
import tv.lorvizo.help.HelpMemory
import tv.lorvizo.help.HelpRoutes
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.compat.isFile
import tv.lorvizo.screens.platform.DeviceInfo
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.tmdb.Person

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

    internal val json = Json { ignoreUnknownKeys = true }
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
            consistent = true,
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
    private var lastDevCode: String? = null

    /** Extra facts attached to recovery; empty unless a host installs them. */
    var recoveryFacts: () -> JsonObject = { JsonObject(emptyMap()) }

    var pending by mutableStateOf<Pending?>(null)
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
}
