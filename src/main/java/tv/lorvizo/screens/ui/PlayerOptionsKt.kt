/*
 * Builds the options menu shown over the player. A remembered owner keys all per-session state.
 * One effect fills snapshots of the audio tracks, subtitle tracks, stream facts and the clock once
 * per owner. The playing kind, counts and flags derived here go into OptionsRows.Facts, while the
 * stream copies and StreamDetails go alongside them to PlayerOptionsMenu inside HqMenu. Focus is
 * requested on the initial requester after each owner or page change.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.OptionsRows
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.StreamDetails
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

// Options menu shown over the player: gathers the playing state, the stream copies
// and the stream badges, then hands them to the menu pages.
@Composable
fun PlayerOptions(app: AppState, at: IntOffset, onDismiss: () -> Unit) {
    // Draws nothing while app.watchingDialogOpen() is true; the return comes before any state is
    // remembered.
    if (app.watchingDialogOpen()) return
    // The owner is recomputed only when the watching session or the profile changes, and every
    // remembered value and both effects key on it, so a new session resets the track lists, clock
    // and facts.
    val owner = remember(app.watchingSession, app.account.profileId) { app.optionsOwner() }
    val title = app.watching
    val retained = app.optionsCatalog(owner)
    val channel = app.watchingChannel()?.channel
    val position by app.vod.position.collectAsState()
    val behind by app.live.behind.collectAsState()
    // Each pair is a track list and an index, starting as an empty list and -1 until the effect
    // below fills it.
    val audio = remember(owner) { mutableStateOf(emptyList<VideoEngine.Track>() to -1) }
    val subtitles = remember(owner) { mutableStateOf(emptyList<VideoEngine.Track>() to -1) }
    val nowMs = remember(owner) { mutableLongStateOf(nowMillis()) }
    val facts = remember(owner) { mutableStateOf<VideoEngine.StreamFacts?>(null) }
    LaunchedEffect(owner) {
        nowMs.longValue = nowMillis()
        audio.value = app.optionsAudio(owner)
        subtitles.value = app.optionsSubtitles(owner)
        facts.value = app.optionsStreamFacts(owner)
    }
    // Catchup items and titles tied to a channel count as BehindLive before the episode and film
    // checks. With no title, a non-null behind value picks BehindLive, otherwise Live.
    val playing = if (title?.item?.kind == VodKind.Catchup || title?.channelId != null) OptionsRows.Playing.BehindLive
    else if (title?.episode != null) OptionsRows.Playing.Episode
    else if (title != null) OptionsRows.Playing.Film
    else if (behind != null) OptionsRows.Playing.BehindLive
    else OptionsRows.Playing.Live
    // Programme on air at the current playback point (seconds).
    val on = channel?.let {
        // For a title, the point is startsAt (0 if null) plus position in whole seconds, e.g.
        // startsAt 1000 and position 90500 ms give 1090. Without a title it is behind, or else the
        // clock taken when the owner changed, divided by 1000. Only the first of the now/next pair
        // is kept.
        retained?.nowNext(it.id, if (title != null) (title.startsAt ?: 0L) + position / 1000 else behind ?: (nowMs.longValue / 1000))?.first
    }
    val copies = channel?.let { app.optionsCopies(owner, it) } ?: emptyList()
    val theirs = app.optionsLibrary(owner)
    val fav = channel?.id in theirs.favourites("default")
    val inList = title?.let { theirs.inMyList(it.item) } ?: false
    val replayable = channel != null && on != null && app.replayable(channel, on)
    // Offsets -1 and 1 are only checked for existence and passed on as booleans.
    val hasPrevious = app.programmeTarget(-1) != null
    val hasNext = app.programmeTarget(1) != null
    val hasQueue = title?.queue?.isNotEmpty() == true
    val copyCount = copies.size
    val audioCount = audio.value.first.size
    val subtitleCount = subtitles.value.first.size
    // Subtitles are found online for a film or an episode (findSubtitles), not for what a channel sends.
    val findsOnline = playing == OptionsRows.Playing.Film || playing == OptionsRows.Playing.Episode
    val view = OptionsRows.of(
        OptionsRows.Facts(
            playing = playing,
            caughtUp = replayable,
            guide = hasPrevious,
            upNext = hasNext,
            playable = hasQueue,
            alts = copyCount,
            open = fav,
            myVideo = inList,
            vod = audioCount,
            subtitle = subtitleCount,
            leading = findsOnline,
            remote = LocalInputStyle.current != InputStyle.Touch,
        ),
    )
    // The label gives the playing channel's 1-based place among its copies, e.g. index 1 of 3
    // gives copyOf(name, 2, 3). It stays null when the channel is not in the list.
    val copy = copies.indexOfFirst { it.first.id == channel?.id }
        .takeIf { it >= 0 }
        ?.let { w.player.copyOf(copies[it].second, it + 1, copies.size) }
    val details = StreamDetails.of(
        facts.value?.video,
        facts.value?.audio,
        app.optionsPlaylistName(owner),
        channel?.archiveHours?.takeIf { it > 0 }?.let {
            // Whole days show as days, e.g. 48 hours gives 2 days, while 36 stays 36 hours. Zero
            // or missing hours leave the value null.
            if (it % 24 == 0) w.settings.intervalDays(it / 24) else w.settings.intervalHours(it)
        },
        copy,
    )
    val page = app.watchingOptionsPage
    val initial = remember(owner, page) { FocusRequester() }
    // Dismissing from a sub-page returns to the options; only Main and Number close the menu.
    HqMenu(
        at,
        remember(page, onDismiss, app) {
            { if (page != AppState.OptionsPage.Main && page != AppState.OptionsPage.Number) app.backToOptions() else onDismiss() }
        },
        { key -> app.watchingMenuKey(key) },
        430.dp,
        true,
    ) {
        PlayerOptionsMenu(page, channel, on, title, view, initial, app, owner, onDismiss, copies, details, audio.value, subtitles.value, nowMs.longValue, playing)
    }
    // Runs after each owner or page change, so the FocusRequester remembered with the same keys
    // gets focus once the menu has composed.
    LaunchedEffect(owner, page) { initial.requestFocus() }
}
