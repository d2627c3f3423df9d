/*
 * Adds three items to a lazy browse list: a retry row shown when the portal refused a load, a
 * continue-watching row of thumbnails with drawn progress bars, and a new-episodes row. The
 * functions share no state of their own. They read AppState and TogetherMarks, and their click
 * handlers either call into app or write into the MutableState holders passed in, so whoever owns
 * those holders sees the chosen focus or poster menu.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.w

/** The portal's refusal message with a retry button beside it; retrying asks the catalog to reload what failed. */
private fun LazyListScope.browseRetryItem(app: AppState) {
    item {
        Row(
            Modifier.padding(bottom = 8.dp, end = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weight gives the message whatever width the button leaves, so a long message
            // wraps to at most two lines instead of pushing the button out of the row.
            Box(Modifier.weight(1f)) { Txt(PortalTurnedAway.MESSAGE, Hq.Type.callout, maxLines = 2) }
            PillButton(w.common.tryAgain, { app.catalog.retryFailed(true) }, false)
        }
    }
}

/** Continue watching: a titled side row of the partly-watched places, keyed by each place's key. */
private fun LazyListScope.continueWatchingItem(
    continuing: List<Library.Place>,
    marks: TogetherMarks,
    app: AppState,
    focusedDelegate: MutableState<Pair<VodItem, String>?>,
    menuDelegate: MutableState<PosterMenu?>,
    newOnes: Set<Pair<Any, Int>>,
    cwLine: (Library.Place) -> String?,
) {
    item {
    RowTitle(w.common.continueWatching)
    SideRow {
        items(
            continuing,
            key = { it.key },
        ) { place ->
            val marked = marks.captionFor(place) ?: marks.captionFor(Together.item(place.item))
            Thumbnail(
                app, place.item, cwLine(place), marked, Ribbon.NowPlaying,
                Modifier.drawWithContent {
                    // The thumbnail is drawn first so the bar paints over its bottom edge rather
                    // than under it.
                    drawContent()
                    // Progress bar along the bottom edge of the thumbnail.
                    val played = (place.position / place.duration).coerceIn(0f, 1f)
                    val bar = 4.dp.toPx()
                    // A dimmed full-width track is drawn first, then the accent fill over the same
                    // 4dp strip.
                    drawRect(Hq.Colors.textTertiary.copy(alpha = 0.4f),
                        Offset(0f, size.height - bar), Size(size.width, bar))
                    drawRect(Hq.Colors.accent,
                        Offset(0f, size.height - bar), Size(size.width * played, bar))
                },
                onClick = { app.onOpenPlace(place) },
                onLongClick = { menuDelegate.value = posterMenu(app, place.item, cwLine(place), marks) },
                isNew = (Library.keyOf(place.item) to place.fp) in newOnes,
            )
        }
    }
    }
}

/** The new-episodes row; clicking an episode focuses its item with the marked caption. */
private fun LazyListScope.nextEpisodesItem(
    nextEpisodes: List<Library.NextEpisode>,
    marks: TogetherMarks,
    app: AppState,
    focusedDelegate: MutableState<Pair<VodItem, String>?>,
) {
    item {
    NewEpisodesRow(app, nextEpisodes, marks) {
        val place = it.place
        // Uses the caption from marks when there is one, otherwise the episode's own caption.
        val caption = marks.caption(place.item, place.fp, it.caption) ?: it.caption
        focusedDelegate.value = place.item to caption
    }
    }
}
