package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.account.Crashes
import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.controls.Watching
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.player.CatchupPlay
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.data.SubtitleClient
import tv.lorvizo.screens.data.subtitlesUserAgent
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.together.SharedShow
import tv.lorvizo.together.Together
import tv.lorvizo.words.w

class AppState(
    private val platform: AppPlatform,
    private val scope: CoroutineScope,
    private val log: EventLog,
    private val live: LiveSession,
    private val vod: VodSession,
    private val layout: ScreenLayout,
    val account: Account,
    private val library: Library,
) {

    // ---- sessions -------------------------------------------------------
    /** Fingerprint of the source the current title was started from. */
    private var watchingSourceFp: String? = null

    // ---- together ---------------------------------------------------------
    var togetherAsk by mutableStateOf<TogetherAsk?>(null)
    var togetherFor by mutableStateOf<VodItem?>(null)

    var vodGroupsOpen: Boolean
        get() = !layout.vodGroupsShut
        set(v) {
            // The layout stores the inverse, and every assignment saves it.
            layout.vodGroupsShut = !v
            layout.save()
        }

    var lastCrash by mutableStateOf<Crashes.Crash?>(null)

    var peeking by mutableStateOf(false); private set

    /** Asks whether to watch a shared show together before playing; plays alone straight
     *  away when the show isn't shared or nobody has to be waited for. */
    private fun askTogether(item: VodItem, play: (Boolean) -> Unit) {
        // Without a media lease nothing is asked or played.
        val owner = mediaLease() ?: return
        // Only plays while the media lease taken here is still the current one.
        val guarded: (Boolean) -> Unit = { peek -> if (mediaLease() == owner) play(peek) }
        val show = library.sharedShowOf(item)
        val start = show?.let { Together.start(it, account.profileId) }
        // The prompt appears only for a shared show that has someone to wait for. Every other case
        // plays alone straight away, with peek false.
        if (show != null && start is Together.Start.Ask) {
            togetherAsk = TogetherAsk(show, start.waitFor, guarded)
        } else {
            guarded(false)
        }
    }

    fun sharesTogether(item: VodItem): Boolean =
        AdultTrail.keeps(adultOut, adultTitle(catalog.sourceFp, item))

    /** Shares [item] with the given profiles; returns an error text, or null on success. */
    fun shareTogether(item: VodItem, with: List<String>): String? {
        // Titles that AdultTrail does not keep are refused before the library is touched.
        if (!sharesTogether(item)) return w.app.adultNotTogether
        // A library error is returned as is, with no log entry and no sync.
        library.share(item, with)?.let { return it }
        log.add("together: shared ${item.title} with ${with.size} more")
        // Sync runs in the background, so success is returned before it finishes.
        scope.launch { account.sync() }
        return null
    }

    fun leaveTogether(show: SharedShow) {
        library.leave(show)
        log.add("together: left ${show.title}")
        scope.launch { account.sync() }
    }

    fun setAskAlone(show: SharedShow, on: Boolean) {
        library.setAskAlone(show, on)
        scope.launch { account.sync() }
    }

    // ---- resuming -----------------------------------------------------------
    fun resume(place: Library.Place) {
        // Switch to the playlist whose catalogue the place came from.
        if (place.fp != catalog.sourceFp) {
            // If no playlist has this fingerprint, the current catalogue stays selected.
            playlists.firstOrNull { catalogs[it.id]?.sourceFp == place.fp }?.let { choosePlaylist(it) }
        }
        if (place.type == "catchup") {
            // A play string that cannot be parsed makes resume do nothing.
            val play = CatchupPlay.parse(place.play) ?: return
            val channel = (catalog.state.value as? Catalog.State.Ready)?.channels
                ?.firstOrNull { it.id == play.channelId }
            if (channel != null) {
                resumeRecording(channel, place, play)
                return
            }
            // This is reached when the catalogue is not Ready or lacks the channel.
            say(w.app.notInYourChannels(place.item.genres))
            return
        }
        if (place.type == "episode") {
            // A missing season id or episode number falls back to an empty string or 0.
            val episode = VodEpisode(
                place.id,
                place.seasonId ?: "",
                place.episode ?: 0,
                place.episodeTitle ?: "",
                play = place.play,
            )
            val season = place.season?.let {
                VodSeason(place.seasonId ?: "", it, w.app.seasonName(it))
            }
            playEpisode(place.item, season, episode, emptyList(), place.positionMs)
        } else {
            playTitle(place.item, place.positionMs)
        }
    }

    // ---- watching -------------------------------------------------------------
    private fun startWatching(
        title: VodSession.Title,
        startMs: Long,
        peek: Boolean = false,
        sourceCatalog: Catalog = catalog,
        resolve: suspend () -> StreamRequest,
    ) {
        // When ordinary playback is not allowed, live keeps running and no state changes.
        if (!ordinaryAllowed) return
        val stoppedLive = live.stop()
        watchingSession += 1
        watchingSourceFp = sourceCatalog.sourceFp
        peeking = peek
        val channelId = title.channelId
        // Titles with a channel id are judged by channel, all others by title.
        val adult = if (channelId != null) adultChannel(sourceCatalog.sourceFp, channelId)
                    else adultTitle(sourceCatalog.sourceFp, title.item)
        if (adult) {
            hideInLog(title.item.title, title.label, title.catchup, title.episode?.title)
            pickedAdult()
        }
        filled = true
        watching = title
        showWatchingLayer(Watching.Showing.Announce)
        subtitleSearch = null
        vod.play(title, startMs, PictureConnection(0) { sourceCatalog.pictureRequest() }, stoppedLive, resolve)
        reapplySubtitles(title)
    }

    // ---- subtitles ------------------------------------------------------------
    var subtitleSearch by mutableStateOf<SubtitleSearch?>(null)

    var subtitlesBase: String? = null

    private var subtitleRequest = 0L

    /** A subtitle client for the account's key, or null when the account has none. */
    private suspend fun openSubtitles(): SubtitleClient? {
        val key = account.openSubtitlesKey() ?: return null
        // An empty user agent is replaced by one built from the device release.
        val agent = key.userAgent.ifEmpty { subtitlesUserAgent(platform.device.release) }
        return SubtitleClient(key.apiKey, subtitlesBase, agent)
    }

    /** Whether a subtitle result for [owner] (and [request], when given) still applies. */
    private fun subtitleOwnerCurrent(owner: OptionsOwner, request: Long? = null): Boolean {
        // A result applies only while its owner is still the current options owner, still has a
        // catalogue, and no watching dialog is open.
        if (owner == optionsOwner() && optionsCatalog(owner) != null && !watchingDialogOpen()) {
            // A request number is checked only when one is given. Any newer request makes older
            // results stale.
            if (request != null && request != subtitleRequest) return false
            return true
        }
        return false
    }
}
