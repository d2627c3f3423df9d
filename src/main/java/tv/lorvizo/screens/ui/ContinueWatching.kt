package tv.lorvizo.screens.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lorvizo.follow.MovedPast
import tv.lorvizo.follow.OneCard
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.CatchupPlay
import tv.lorvizo.screens.compat.format
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.TitleLines
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.together.Together
import tv.lorvizo.words.w

internal fun metaLine(item: VodItem): String = TitleLines.facts(item)

/**
 * Formats milliseconds as a clock with hours only when needed, e.g. 3_725_000 gives "1:02:05" and
 * 125_000 gives "2:05".
 */
internal fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/** The Continue Watching rail, read from the [Library]: each once (episodes by series), unwatched,
 *  not waiting, recent, and of this section's kind (episodes on Series, the rest otherwise).
 *  Catch-up shows only when no kind is given, and only while its play has not expired.
 *  The cutoff comes from the continueKeepDays pref (0 = off). */
internal fun continueCards(
    app: AppState,
    kind: VodKind?,
): List<Library.Place> {
    val keepDays = app.prefs.continueKeepDays
    // A keepDays of 0 gives a cutoff of 0, which keeps every place; 7 days moves the cutoff back
    // 604_800_000 ms.
    val since = if (keepDays > 0) nowMillis() - keepDays * 86_400_000L else 0L
    // In seconds, the unit passed to the catch-up expiry check.
    val now = nowMillis() / 1000
    val all = app.library.places()
    // A catch-up place whose play does not parse is dropped, because only an explicit false from
    // expired keeps it. distinctBy keeps the first place per key, so the order of this list
    // decides which one survives.
    val empty = MovedPast.left(all, { it.key }, { it.type to it.item.id }, { it.updatedAt })
        .filter { !it.watched && !it.waiting && it.updatedAt >= since }
        .filter { it.type == "catchup" && kind == null && CatchupPlay.parse(it.play)?.expired(now) == false ||
            it.type != "catchup" }
        .distinctBy { if (it.type == "episode") "s:${it.item.id}" else it.key }
        .filter { kind == null || (kind == VodKind.Series) == (it.type == "episode") }
    val keys = app.library.sharedKeys()
    // The shared keys are read once here rather than once per place.
    return Together.once(empty, { it.item }) { it.item.id in keys }
}

/** Splits the in-progress places and the on-deck episodes into rows, one card a show. */
internal fun oneCardAShow(
    app: AppState,
    continuing: List<Library.Place>,
    next: List<Library.NextEpisode>,
    shown: Boolean = true,
): OneCard.Rows<Library.Place, Library.NextEpisode> =
    OneCard.rows(
        continuing, next,
        { it.item },
        { it.place.item },
        { oneCardNewWhileWatching(app, it) },
        { it.watched },
        shown,
    )

internal fun continueSubtitle(p: Library.Place): String? {
    // Rounds down to whole minutes, e.g. 150_000 ms left gives 2. It is null when the duration is
    // unknown (0), so no time-left text is shown.
    val left = ((p.left) / 60_000).takeIf { p.durationMs > 0 }
    return if (p.type == "episode") TitleLines.place(p.season ?: 0, p.episode ?: 0, left)
    else left?.let { TitleLines.left(it).let { t -> if (p.type == "catchup") w.library.catchUpLeft(t) else t } }
}

/** Right-click menu for a Continue Watching card. */
@Composable
internal fun ContinueWatchingMenu(app: AppState, p: Library.Place, at: IntOffset, onDismiss: () -> Unit) = HqMenu(
    at = at,
    onDismiss = onDismiss,
) {
    // Watched places, or those with a minute or less left, start from 0 and hide Mark Watched;
    // others are passed -1.
    val resumed = p.watched || p.left <= 60_000
    HqItem(w.vod.play) {
        onDismiss(); app.resume(if (resumed) p.copy(positionMs = 0L) else p)
    }
    // stopping an episode of a Together room asks first
    var stopping by remember { mutableStateOf(false) }
    HqItem(
        if (p.type == "episode") w.vod.stop else w.vod.stopDeleting,
        warn = true,
    ) {
        onDismiss()
        if (app.library.sharedShowOf(p.item, p.fp) != null) stopping = true else stopPlace(app, p)
    }
    if (stopping) AlertDialog(
        onDismissRequest = { stopping = false },
        title = { Text(w.vod.stopTogetherEpisode) },
        text = {},
        dismissButton = {
            TextButton(onClick = { stopping = false }) { Text(w.common.cancel) }
        },
        confirmButton = {
            TextButton(onClick = {
                stopping = false
                app.library.sharedShowOf(p.item, p.fp)?.let(app::leaveTogether)
                // wait, a bounded number of times, for the room to move off the episode before stopping it
                app.scope.launch {
                    // Checks every 750 ms, ten times (about 7.5 s). If the show stays shared, the
                    // episode is not stopped.
                    var left = false
                    for (i in 0 until 10) {
                        delay(750)
                        if (app.library.sharedShowOf(p.item, p.fp) == null) {
                            left = true; break
                        }
                    }
                    if (left) stopPlace(app, p)
                }
            }) { Text(w.vod.stop) }
        },
    )
    if (!resumed) HqItem(w.vod.markWatched) {
        onDismiss(); app.markWatched(p)
    }
    if (p.type == "movie") HqItem(w.vod.watchTogether) {
        onDismiss(); app.togetherFor = p.item
    }
}

@Composable
internal fun NewEpisodesRow(
    app: AppState,
    cards: List<Library.NextEpisode>,
    marks: TogetherMarks? = null,
    onHover: (Library.NextEpisode) -> Unit,
) {
    val menu = remember { mutableStateOf<Pair<Library.NextEpisode, IntOffset>?>(null) }
    RowTitle(w.common.newEpisodes)
    SideRow { newEpisodeItems(cards, marks, app, onHover, menu) }
}

/** Right-click menu for an on-deck episode. */
@Composable
internal fun NewEpisodeMenu(app: AppState, n: Library.NextEpisode, at: IntOffset, onDismiss: () -> Unit) {
    HqMenu(at = at, onDismiss = onDismiss) { newEpisodeMenuContent(n.place, n, app, onDismiss) }
}
