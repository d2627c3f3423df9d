/*
 * Draws one episode tile of a series, with its play, progress and menu behaviour, plus small
 * sizing helpers for rails of tiles. EpisodeCard reads the episode's saved place from the library
 * once per composition. That one value drives the focus hint, the progress bar, the spoken
 * description and the right-click menu. A click or a key press plays the episode and queues the
 * episodes that follow it in the given list. A right click stores its position in menu state, and
 * HqMenu opens there until it is dismissed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hints
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

/**
 * Overflow and Paged rails scroll, and Wrap does not. The when has no else branch, so any new
 * layout value needs its own branch here.
 */
private fun VodRailLayout.railScrollable(): Boolean = when (this) {
    VodRailLayout.Overflow -> true
    VodRailLayout.Paged -> true
    VodRailLayout.Wrap -> false
}

/**
 * Ceiling division, so a partial last page still counts as a page: 10 items with a page of 4 gives
 * (10 + 3) / 4 = 3. The page size must be positive.
 */
internal fun Int.pagesAcross(page: Int): Int = (this + page - 1) / page

/**
 * A portrait tile takes 140 + 14 = 154 px, so at width 1000 six fit; a width of 100 fits none but
 * still returns 1.
 */
internal fun railVisibleCount(width: Int, page: Int, portrait: Boolean): Int {
    // Each tile takes its card width plus a 14 px gap. At width 1000 a landscape tile takes 214,
    // so 4 fit.
    val tile = (if (portrait) 140 else 200) + 14
    // At least one tile is always counted, even when the width is narrower than a single tile.
    return (width / tile).coerceAtLeast( 1)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun EpisodeCard(app: AppState, series: VodItem, season: VodSeason, e: VodEpisode, all: List<VodEpisode>) {
    // One interaction source feeds both hoverable and focusable, and hovered reads the hover state
    // from it.
    val interaction = remember { MutableInteractionSource() }
    val hover = hovered(interaction)
    // Null when the episode has no saved place.
    val place = app.library.placeOf(series, e)
    var pointer by remember { mutableStateOf(Offset.Zero) }
    // Null while the menu is closed. A right click sets it to the click position, and dismissing
    // the menu sets it back to null.
    val menu = remember { mutableStateOf<IntOffset?>(null) }
    Column(Modifier.width(200.dp)) {
        // Click and key build the same queue from the episodes after e in all. With all as
        // episodes 1 to 4 and e as 2, the queue is 3 and 4; if e is not in all, dropWhile removes
        // everything and the queue is empty. The border is white while hovered; otherwise it is
        // the accent colour while the hub focus is on this episode.
        Box(
            Modifier
                .size(200.dp, 112.dp)
                .hinted(Hints.episode(place != null && !place.watched && !place.waiting), app.hubEpisodeFocus == e.id)
                .clip(Hq.Shapes.card)
                .then(if (hover || app.hubEpisodeFocus == e.id) Modifier.border(2.dp, if (hover) Color.White.copy(alpha = 0.9f) else Hq.Colors.accent, Hq.Shapes.card) else Modifier)
                .hoverable(interaction)
                .onPointerEvent(PointerEventType.Move) { event ->
                    event.changes.firstOrNull()?.position?.let { pointer = it }
                }
                .keyClick { app.playEpisode(series, season, e, all.dropWhile { it.id != e.id }.drop(1)) }
                .focusable(interactionSource = interaction)
                .onClick { app.playEpisode(series, season, e, all.dropWhile { it.id != e.id }.drop(1)) }
                .semantics {
                    // Season and episode come from the place, so both are null when the episode
                    // has none.
                    contentDescription = w.library.seasonEpisode(series.title, place?.season, place?.episode)
                }
                .rightClick { menu.value = it },
        ) {
            // Without a still, the series poster is dimmed and the episode number is drawn over
            // it.
            when {
                e.still != null -> RemoteImage(e.still, Modifier.fillMaxSize())
                else -> {
                    RemoteImage(series.poster, Modifier.fillMaxSize(), title = series.title, showTitle = false)
                    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                        Txt("${e.number}", Hq.Type.largeTitle)
                    }
                }
            }
            // The tick comes from the library's watched check for this season and episode, which
            // is a separate call from place.watched.
            if (app.library.watched(series, season, e)) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(6.dp).clip(Hq.Shapes.pill).background(Hq.Colors.accent).padding(2.dp),
                ) { Icon(Icons.Rounded.Check, 14.dp, Color.White) }
            }
            // The progress bar uses the same condition as the hint above: a place exists and is
            // neither watched nor waiting.
            if (place != null && !place.watched && !place.waiting) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(8.dp)
                        .height(3.dp)
                        .clip(Hq.Shapes.pill)
                        .background(Color(0x55FFFFFF)),
                ) {
                    // The fill takes place.fraction of the track's width, so a fraction of 0.25
                    // fills a quarter of it.
                    Box(
                        Modifier.fillMaxWidth(place.fraction).height(3.dp).background(Hq.Brand.gradient),
                    )
                }
            }
            // EpisodeMenu also gets the menu state, so its items can close the menu.
            menu.value?.let { at ->
                HqMenu(at, onDismiss = { menu.value = null }) { EpisodeMenu(e, series, season, place, app, all, menu) }
            }
        }
        Txt(episodeLabel(e), Hq.Type.callout, Modifier.padding(top = 5.dp), color = Hq.Colors.textPrimary)
        // The length line is left out when the episode has no minutes.
        e.minutes?.let { Txt(w.library.minutes(it), Hq.Type.caption) }
    }
}
