package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.NewEpisodeChecks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.platform.AppUpdates
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.screens.ui.kids.KidsHoldingCapability
import tv.lorvizo.screens.ui.kids.KidsHoldingKey
import tv.lorvizo.screens.ui.kids.KidsHoldingOwner
import tv.lorvizo.screens.ui.kids.KidsHoldingPresentation
import tv.lorvizo.screens.ui.kids.KidsHoldingSettings
import tv.lorvizo.screens.ui.kids.kidsHoldingPresentation
import tv.lorvizo.source.SourceConfig

class AppState(
    val platform: AppPlatform,
    val appScope: CoroutineScope,
    val log: EventLog,
    engine: VideoEngine,
    local: Local,
    config: SourceConfig,
    val dev: Boolean,
    initialKey: String? = null,
    initialEntries: List<PlaylistEntry> = emptyList(),
) {
    // Playlists and the catalogs loaded for them.
    var playlists by mutableStateOf<List<PlaylistEntry>>(emptyList())
        private set

    var pausedPlaylists by mutableStateOf<List<PlaylistEntry>>(emptyList())
        private set

    var catalogs by mutableStateOf<Map<String, Catalog>>(emptyMap())
        private set

    var catalog by mutableStateOf(Catalog())
        private set

    var current by mutableStateOf<PlaylistEntry?>(null)
        private set

    val player: VideoEngine = engine
    val live: LiveSession = LiveSession(engine)
    val vod: VodSession = VodSession(engine)
    val store: Store = Store(local)
    val layout: ScreenLayout = ScreenLayout(local)
    val prefs: Prefs = Prefs(local)
    val account: Account = Account(local, config)
    val library: Library = Library(local)
    val marks: Marks = Marks(local)
    val newEpisodeChecks: NewEpisodeChecks = NewEpisodeChecks(local)
    val parental: Parental = Parental(account)
    val familyHelp: FamilyHelpModel = FamilyHelpModel(account)
    val ratings: TitleRatings = TitleRatings(local)
    val updates: AppUpdates = AppUpdates(platform)

    // Open family-help sheet ("list" or "choose"), or null when closed.
    var familyHelpSheet by mutableStateOf<String?>(null)

    // Multi-screen live viewing; null in single mode.
    var multi by mutableStateOf<MultiView?>(null)

    /** Picture-in-Picture as requested; [pip] also requires ordinary access. */
    private var pipRequested by mutableStateOf(false)

    var feedback by mutableStateOf<FeedbackState?>(null)
    var aiHelp by mutableStateOf<AiHelpState?>(null)

    var acceptUpdates: Boolean = false

    var page by mutableStateOf(Page.Channel)

    private var leftWaiting = false
    private var watchingSourceFp: String? = null
    private val hushed = mutableListOf<() -> Unit>()
    private var sleepJob: Job? = null
    private val held = mutableMapOf<Key, Int>()
    private var numberJob: Job? = null
    private var returnOwner: WatchingReturnOwner? = null
    private var returnHoldJob: Job? = null
    private var returnWaiting = false
    private var returnHeld = false
    private var syncedForLanding = false

    /** Account/profile snapshot and presentation last seen by [refreshContainment]. */
    private var containmentOwner: List<Any?>? = null
    private var containmentPresentation: KidsHoldingPresentation? = null
    private var holdingChooserKey: KidsHoldingKey? = null
    private var completingProfileChoice = false

    /**
     * Current holding decides whether ordinary surfaces may read or execute.
     */
    val kidsHolding: KidsHoldingPresentation
        get() {
            // Order matters: resolving identity wins over everything, and a signed-out state is
            // always Ordinary.
            if (account.resolvingIdentity) return KidsHoldingPresentation.Resolving
            val saved = account.saved ?: return KidsHoldingPresentation.Ordinary
            // With no profile chosen yet, a kids-world account waits as Resolving rather than
            // exposing ordinary surfaces.
            val profile = account.profile
                ?: return if (saved.me.kidsWorld) KidsHoldingPresentation.Resolving
                else KidsHoldingPresentation.Ordinary
            val configuration = account.configuration
            val key = KidsHoldingKey(
                KidsHoldingOwner(account.base + saved.me.id, profile.id, account.scopeGeneration),
                account.configurationRevision,
            )
            // The key is built before this check, but only kids profiles in a kids-world account
            // reach a holding.
            if (!saved.me.kidsWorld || !profile.kids) return KidsHoldingPresentation.Ordinary
            val world = configuration.world(profile.id)
            val timed = configuration.timeConstrained(profile.id)
            // Incomplete settings with no known restriction keep resolving.
            if (
                !configuration.complete &&
                !world &&
                !timed
            ) return KidsHoldingPresentation.Resolving
            return kidsHoldingPresentation(
                key,
                KidsHoldingSettings(
                    key,
                    KidsHoldingCapability.On,
                    true,
                    world,
                    profile.name,
                    configuration.palette(profile.id),
                    timed,
                ),
            )
        }

    // True only when no kids holding applies.
    val ordinaryAllowed: Boolean
        get() = kidsHolding == KidsHoldingPresentation.Ordinary

    // Snapshot of everything an ordinary action depends on; null while ordinary access is not allowed.
    fun mediaLease(): Any? {
        // Any holding, including Resolving, yields null, so no lease can be taken while the
        // identity is still unknown.
        if (!ordinaryAllowed) return null
        return listOf(
            account.saved?.token,
            account.scopeGeneration,
            account.profileId,
            account.configurationRevision,
            account.me?.kidsWorld,
            account.profile?.kids,
            catalog,
            catalog.sourceFp,
        )
    }

    // Cancels the caller when the lease it was started under no longer holds.
    internal fun requireMediaLease(owner: Any?) {
        // A null owner never matches. The lease is a list compared element by element, so any
        // change to token, scope, profile, configuration revision, kids flags or catalog cancels
        // the caller.
        if (owner != null && owner == mediaLease()) return
        throw CancellationException("Playback owner changed")
    }

    fun ordinaryMenuAction(owner: Any?, action: () -> Unit) {
        // Unlike requireMediaLease, a stale or null owner drops the action silently instead of
        // throwing.
        if (owner != null && owner == mediaLease()) action()
    }

    /** Lets a held kids screen open the profile chooser for its current key. */
    fun chooseFromHolding(key: KidsHoldingKey) {
        // A key from an older holding is ignored, so a stale kids screen cannot open the chooser.
        val presented = kidsHolding as? KidsHoldingPresentation.Holding ?: return
        if (presented.key != key) return
        holdingChooserKey = key
        askWhoIsWatching()
    }

    internal fun refreshContainment() {
        parental.refresh()
        val presentation = kidsHolding
        val owner = listOf(
            account.saved?.token,
            account.scopeGeneration,
            account.profileId,
            account.configurationRevision,
            account.me?.kidsWorld,
            account.profile?.kids,
        )
        // Skips all work when neither the account snapshot nor the holding presentation has
        // changed, so repeated refreshes leave playback alone.
        if (containmentOwner == owner && containmentPresentation == presentation) return
        val hadOwner = containmentOwner != null
        containmentOwner = owner
        containmentPresentation = presentation
        // The first snapshot only tears down when ordinary access is already denied. Any later
        // change of owner or presentation always stops playback and clears watching, return,
        // number-entry and sleep state.
        if (hadOwner || !ordinaryAllowed) {
            hushed.clear()
            // Only screens marked own are stopped and released here. The single live and vod
            // sessions are stopped just below.
            multi?.screens?.filter { it.own }?.forEach { screen ->
                screen.session.stop(true)
                screen.session.release()
            }
            multi = null
            live.stop(true)
            vod.stop(true)
            watching = null
            watchingSourceFp = null
            playingSourceFp = null
            // The counter moves on every teardown, so a session number read before it no longer
            // matches.
            watchingSession += 1
            pip = false
            filled = false
            fullScreen = false
            landingFor = null
            syncedForLanding = false
            returnHoldJob?.cancel()
            returnOwner = null
            returnWaiting = false
            returnHeld = false
            held.clear()
            leftWaiting = false
            numberJob?.cancel()
            typedNumber = ""
            sleepJob?.cancel()
            sleepAt = 0L
        }
        val chooserKey = holdingChooserKey
        // The chooser stays open only while the current holding still has the key it was opened
        // for. Otherwise the PIN prompts are dropped. The asking flag survives while a profile
        // choice is completing.
        if (chooserKey != (presentation as? KidsHoldingPresentation.Holding)?.key) {
            holdingChooserKey = null
            if (!completingProfileChoice) asking = false
            askPin = null
            newPin = null
        }
        // Every step below runs only under a kids holding. It closes every ordinary sheet, prompt
        // and editor.
        if (ordinaryAllowed) return
        familyHelpSheet = null
        profilePreviewOpen = false
        feedback = null
        aiHelp = null
        controlsHelpOpen = false
        controlsNoteOpen = false
        skipSizesDraft = null
        togetherAsk = null
        togetherFor = null
        watchingPrompt = null
        subtitleSearch = null
        reminderDue = null
        programme = null
        editingPlaylist = null
        signingIn = false
    }
    /**
     * Family help is offered outside kids mode when the signed-in account has it,
     * or, when signed out, once it has been seen.
     */
    val familyHelpAvailable: Boolean
        get() = !kids && if (account.signedIn) account.me?.familyHelp != null else account.familyHelpSeen

    fun openFamilyHelp(failed: Boolean = false) {
        if (!ordinaryAllowed || !familyHelpAvailable) return
        // Signed-out users are sent to sign in first.
        if (!account.signedIn) {
            signingIn = true
            return
        }
        familyHelpSheet = if (failed) "choose" else "list"
    }

    /** Whether the app is in front. */
    @Volatile
    var inFront: Boolean = false

    /** Picture-in-Picture is only on while ordinary access is allowed. */
    var pip: Boolean
        get() = ordinaryAllowed && pipRequested
        set(value) {
            // A request made while ordinary access is denied is stored as false, so it is dropped
            // rather than applied later.
            pipRequested = value && ordinaryAllowed
        }

    /**
     * Runs in the app-wide scope, so the job is not cancelled with any screen.
     */
    fun background(block: suspend CoroutineScope.() -> Unit): Job = appScope.launch(block = block)

    val config: SourceConfig? get() = current?.config

}
