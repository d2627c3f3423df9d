package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.controls.Watching
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.CatchupPlay
import tv.lorvizo.player.Recordings
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.settings.LastPlace
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

class AppState {

    val live = LiveSession()
    private val prefs = Prefs()
    val library = Library()

    // ─── Recently watched / previous channel / resume ───────────────────────

    // Position in the recently watched list; set while that list is open.
    var recentAt by mutableStateOf<Int?>(null)
        private set
    fun recentChannels() = channelsIn("@recent").take(8)
    /** Open or close recently watched. */
    fun toggleRecent() {
        if (recentAt != null) { hideWatchingLayer(); return }
        // The highlight starts on the first recent channel that is not the one playing.
        val idx = recentChannels().indexOfFirst { it.id != live.channel?.id }
        // An empty list (or only the channel being watched) is an answer, not a
        // second blank screen.
        if (idx < 0) { say(w.app.noRecentChannels); return }
        stopBrowsing()
        setChannelList(false)
        recentAt = idx
        showWatchingLayer(Watching.Showing.Recent)
    }
    fun closeRecent() {
        if (recentAt != null) hideWatchingLayer()
    }
    /** Watch a channel chosen from the open recent list and close the list. */
    fun watchRecent(channel: SourceChannel) {
        hideWatchingLayer()
        // The list is closed even when the chosen channel is already playing, but playback is not
        // restarted.
        if (channel.id == live.channel?.id) return
        // Stay in the current group when it holds the channel, otherwise switch to
        // the recent group; a watch started from full screen stays in full screen.
        if (channelsIn(groupId).none { it.id == channel.id }) setGroupId("@recent")
        val fillScreen = filled
        play(channel)
        if (fillScreen) setFilled(true)
    }

    var previousChannel by mutableStateOf<SourceChannel?>(null)
        private set

    /** Fingerprint of the source whose channel is playing. */
    var playingSourceFp by mutableStateOf<String?>(null)
        private set
    private var previousSourceFp: String? = null

    var resumeOffer by mutableStateOf<ResumeOffer?>(null)

    /**
     * Shared by the recording and the live saving paths, so together they save at most once per 15
     * seconds.
     */
    private var recordingSavedAt = 0L
    private var watchingSourceFp: String? = null

    /** Play a row of a channel list in the row's own catalog. */
    fun play(row: LiveRow, from: Long? = null) = play(row.channel, from, row.catalog)

    /** Play a channel from the selected source. Remember where we are going before moving. */
    fun play(channel: SourceChannel, from: Long? = null, sourceCatalog: Catalog = catalog) {
        if (!ordinaryAllowed) return
        val source = sourceCatalog.source ?: return
        val sourceFp = sourceCatalog.sourceFp
        // Every play starts a new watching session.
        setWatchingSession(watchingSession + 1)
        if (watching != null) stopWatching()
        // Remember the channel and source being left, unless the same channel of
        // the same source is played again.
        live.channel?.let { current ->
            if (current.id != channel.id || playingSourceFp != sourceFp) {
                previousChannel = current
                previousSourceFp = playingSourceFp
            }
        }
        // The channel we arrive at is where the guide's highlight lands.
        highlight(liveRowOf(channel, sourceCatalog))
        // Whether the channel is adult is decided by the catalog it plays from;
        // an adult channel is kept out of the log.
        val adult = adultChannel(sourceFp, channel.id)
        if (adult) {
            hideInLog(channel.name)
            pickedAdult()
        }
        library.watched(channel.id, channel.name, sourceFp)
        // Remember the place to come back to when the adult trail allows it and
        // the source has a fingerprint.
        if (AdultTrail.keeps(adultOut, adult)) {
            // An empty fingerprint is treated as none, so no place is saved.
            sourceFp.ifEmpty { null }?.let {
                prefs.lastPlace = LastPlace.Channel(it, channel.id, groupId, channel.name)
            }
        }
        // Player settings are read fresh for every play.
        live.bufferMs = prefs.bufferMs
        live.recovery = prefs.freezeRecovery
        live.options = playerOptions()                                                        // captions/audio/size/box for every open
        // Catchup only for channels that have an archive.
        val archiveUrl: (suspend (Any?) -> Any?)? =
            if (channel.archiveHours > 0) { range -> source.playArchive(channel, range) } else null
        // Set only after the previous channel was recorded above, since that step compares against
        // and copies the old value.
        playingSourceFp = sourceFp
        live.play(channel, { source.playLive(channel) }, archiveUrl, from,
            PictureConnection(0) { sourceCatalog.pictureStreams() },
            copyPlan(channel, source, sourceCatalog))
        // Announce the channel.
        showWatchingLayer(Watching.Showing.Announce)
        // A play with a start position is already a resume, so no offer is shown and any earlier
        // one is cleared.
        if (from == null) offerRecording(channel, sourceFp) else resumeOffer = null
    }

    /** Save the place in the recording being watched, at most every 15 seconds. */
    private fun keepRecordingPlace(t: VodSession.Title, positionMs: Long) {
        val start = t.startsAt ?: return
        val channelId = t.channelId ?: return
        if (nowMillis() - recordingSavedAt < 15_000) return
        // A title without an end time is not saved. At startsAt 1000 s and position 90 000 ms, the
        // place is at 1090 s.
        val place = Recordings.placeAt(
            id = 0,
            channelId = channelId,
            archiveHours = t.archiveHours,
            startSec = start,
            stopSec = t.endsAt ?: return,
            atSec = start + positionMs / 1_000,
            nowSec = nowMillis() / 1_000,
        ) ?: return
        recordingSavedAt = nowMillis()
        // Falls back to the selected catalog's fingerprint when no source fingerprint is stored
        // for this session.
        library.saveRecording(t.item, place, watchingSourceFp ?: catalog.sourceFp)
    }

    /** While a live channel plays behind live, save its place in the current programme as a recording. */
    private suspend fun keepLiveRecordingPlaces() {
        live.behind.collect { behind ->
            val channel = live.channel ?: return@collect
            val atSec = behind ?: return@collect
            // Nothing is saved while multi is set.
            if (multi != null) return@collect
            if (nowMillis() - recordingSavedAt < 15_000) return@collect
            val sourceCatalog = playingCatalog()
            // The programme is looked up at the position being watched behind live, not at the
            // current time, so the saved place lies inside it.
            val programme = sourceCatalog.nowNext(channel.id, atSec).first ?: return@collect
            val place = Recordings.placeAt(
                id = 0,
                channelId = channel.id,
                archiveHours = channel.archiveHours,
                startSec = programme.start,
                stopSec = programme.stop,
                atSec = atSec,
                nowSec = nowMillis() / 1_000,
            ) ?: return@collect
            recordingSavedAt = nowMillis()
            // The item takes its id from the place and has no URL; playback is rebuilt from the
            // place.
            library.saveRecording(
                VodItem(id = place.id, kind = VodKind.Catchup, title = programme.title, url = "", channelName = channel.name, description = programme.description),
                place,
                sourceCatalog.sourceFp,
            )
        }
    }

    /** Offer to resume a recording of this channel saved from the same source. */
    private fun offerRecording(channel: SourceChannel, sourceFp: String = catalog.sourceFp) {
        // Cleared first, so a channel without an archive or without a matching place never keeps
        // the previous channel's offer.
        resumeOffer = null
        if (channel.archiveHours <= 0) return
        val now = nowMillis()
        // Offer only where the place still belongs to THIS provider: a channel of
        // the same name in a different catalog must never pick up your resume.
        resumeOffer = library.recordings(sourceFp).firstNotNullOfOrNull { place ->
            val play = CatchupPlay.parse(place.play) ?: return@firstNotNullOfOrNull null
            if (place.fp != sourceFp) return@firstNotNullOfOrNull null
            if (Recordings.offers(play, channel.id, place.watched, place.updatedAt, now)) {
                ResumeOffer(channel, place, play, sourceFp)
            } else null
        }
    }

    fun acceptResume() {
        val offer = resumeOffer ?: return
        resumeOffer = null
        resumeRecording(offer.channel, offer.place, offer.play)
    }
    /** Resume a recording on the channel's row in the catalog it was saved from,
     * or in the current catalog. */
    private fun resumeRecording(channel: SourceChannel, place: Library.Place, play: CatchupPlay) {
        val programme = SourceProgramme(channel.id, play.start, play.stop, place.item.title, place.item.description)
        watchFrom(
            channelRow = liveRowOf(
                channel,
                catalogs.values.firstOrNull { it.sourceFp == place.fp } ?: catalog,
            ),
            programme = programme,
            fromMs = place.positionMs,
        )
    }

    /**
     * For subtitle languages "fr,de", only "fr" is passed on; an empty or blank list passes an
     * empty string.
     */
    fun playerOptions() = VideoEngine.Options(
        autoCaptions = prefs.autoCaptions,
        captionScale = Prefs.CAPTION_SIZES.firstOrNull { it.first == prefs.captionSize }?.third ?: 100,
        captionBox = prefs.captionBox,
        audioTrack = prefs.audioLanguage,
        // Only the first non-blank language of the comma separated list is passed on.
        subtitleTrack = prefs.subtitleLanguages.split(',').firstOrNull { it.isNotBlank() }.orEmpty(),
    )

    /** Flip to the channel before this one, from any catalog or group. */
    fun flipToPrevious() {
        // Each failure ends with a message naming why the flip could not happen.
        val prev = previousChannel ?: return say(w.app.noChannelBefore)
        val prevFp = previousSourceFp ?: return say(w.app.notInYourChannels(prev.name))
        val source = playlists.firstOrNull { catalogOf(it)?.sourceFp == prevFp }
            ?: return say(w.app.notInYourChannels(prev.name))
        choosePlaylist(source)
        // Checked again after choosing, because choosing the playlist may leave a catalog with
        // another fingerprint selected.
        if (catalog.sourceFp != prevFp) return say(w.app.notInYourChannels(prev.name))
        // Searched among all channels of the catalog, not only the current group.
        allChannels().firstOrNull { it.id == prev.id }?.let { play(it) }
            ?: say(w.app.notInYourChannels(prev.name))
    }

    companion object
}
