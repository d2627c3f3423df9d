package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.lineup.ChannelNumbers
import tv.lorvizo.screens.compat.deviceCountry
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.W

class AppState(
    private val scope: CoroutineScope,
    private val live: LiveSession,
    private val store: Store,
    private val prefs: Prefs,
) {
    private val copyJson = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val picksSerializer =
        MapSerializer(String.serializer(), String.serializer())
    var watchingOptionsPage by mutableStateOf(OptionsPage.Main)
        private set
    enum class OptionsPage {
        Main, Audio, Subtitles, Picture, Quality, Sleep, Details, Number, Timing, FindOnline
    }

    internal fun addOptionsScreen(owner: OptionsOwner) {
        if (!optionsOwnerValid(owner)) return
        val current = optionsCatalog(owner) ?: return
        // Matched by identity, so only the entry whose current Catalog is this exact instance
        // qualifies; a reloaded catalog no longer matches.
        val entry = playlists.firstOrNull { catalogs[it.id] === current } ?: return
        choosePlaylist(entry)
        // Only playback owned by this exact Catalog can move into a grid
        if (catalog.sourceFp != owner.fp || owner.title != null) return
        if (live.channel?.id != owner.channel) return
        // An existing grid gets a new slot at index screens.size, one past the last screen;
        // otherwise a grid is started.
        multi?.let { it.setChoosing(it.screens.size) }
            ?: startMultiView(this)
    }
    internal fun watchOptionsFrom(owner: OptionsOwner, programme: SourceProgramme) {
        if (!optionsOwnerValid(owner)) return
        val watching = watchingChannel() ?: return
        val selected = watching.catalog.nowNext(watching.channel.id, programme.start)
            .first ?: return
        // The programme must still be the one starting at that time and still replayable; a stale
        // guide entry does nothing.
        if (selected != programme || !replayable(watching.channel, selected)) return
        val entry = playlists.firstOrNull { catalogs[it.id] === watching.catalog } ?: return
        preserveWatchingPicture {
            choosePlaylist(entry)
            // Choosing the playlist may switch to another source, so the fingerprint is checked
            // again before playing.
            if (catalog.sourceFp == owner.fp) watchFrom(watching.channel, selected)
        }
    }
    private var subtitleRequest = 0L
    internal fun selectOptionsTrack(owner: OptionsOwner, id: Int, audio: Boolean) = scope.launch(live.worker) {
        // Ownership is checked again on the worker because the options may have moved to other
        // playback before this runs.
        if (!optionsPlaybackOwned(owner)) return@launch
        if (audio) player.setAudioTrack(id) else player.setSubtitleTrack(id)
    }
    var optionsNumber by mutableStateOf("")
    private var optionsNumberOwner: OptionsOwner? = null
    internal fun openOptionsPage(page: OptionsPage) {
        if (!ordinaryAllowed) return
        // Start a fresh number when the options now belong to another owner
        if (page == OptionsPage.Number && optionsNumberOwner != optionsOwner()) {
            optionsNumber = ""
            optionsNumberOwner = optionsOwner()
        }
        watchingOptionsPage = page
    }
    internal fun backToOptions() {
        subtitleRequest += 1
        setSubtitleSearch(null)
        watchingOptionsPage = OptionsPage.Main
        // An existing menu position is kept; the default is used only when none is set.
        watchingMenuAt = watchingMenuAt ?: IntOffset(24, 70)
    }
    internal fun confirmOptionsNumber(owner: OptionsOwner) {
        // Number assigned to a channel, 0 when it has none
        fun number(numbered: Map<String, Int>, channel: SourceChannel): Int = numbered[channel.id] ?: 0

        if (!optionsOwnerValid(owner)) return
        val current = optionsCatalog(owner) ?: return
        val entry = playlists.firstOrNull { catalogs[it.id] === current } ?: return
        // Empty or non-numeric input does nothing.
        val typed = optionsNumber.toIntOrNull() ?: return
        val ready = current.state.value as? Catalog.State.Ready ?: return
        // With numbering off every channel counts as 0, so typing 3 picks the third visible
        // channel, and 0 finds none.
        val ids = if (prefs.numberMyChannels) ChannelNumbers.assign(
            ready.channels.map { channel ->
                ChannelNumbers.Input(
                    channel.id, channel.name, ready.groups.firstOrNull { it.id == channel.groupId }?.title.orEmpty(),
                )
            }, ready.groups.map(SourceGroup::title), deviceCountry(),
        ) else emptyMap()
        val visible = optionsLineup(owner).visible
        // Fall back to the position in the lineup only when no channel has a number
        val channel = visible.firstOrNull { number(ids, it) == typed }
            ?: visible.getOrNull(typed - 1)
                ?.takeIf { visible.all { other -> number(ids, other) == 0 } }
            ?: run {
            say(W.app.noChannelNumber(typed))
            return
        }
        preserveWatchingPicture {
            choosePlaylist(entry)
            if (catalog.sourceFp == owner.fp) play(channel)
        }
    }
    internal fun pickOptionsCopy(owner: OptionsOwner, channel: SourceChannel) {
        if (!optionsOwnerValid(owner)) return
        val group = optionsLineup(owner).copies.of(channel.id) ?: return
        val sourceFp = owner.fp ?: return
        val entry = playlists.firstOrNull { catalogs[it.id] === optionsCatalog(owner) } ?: return
        // Picks are stored per source fingerprint, and the new pair replaces any earlier pick for
        // the same copy group.
        store.put("local", "device", "copyPicks:$sourceFp",
            JsonPrimitive(copyJson.encodeToString(picksSerializer,
                copyPicks(sourceFp) + (group.key to channel.id))))
        copiesChanged += 1
        preserveWatchingPicture {
            choosePlaylist(entry)
            if (catalog.sourceFp == sourceFp) play(channel)
        }
    }
}
