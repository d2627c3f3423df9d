/*
 * Draws one poster card in a lazy row of next episodes, picked from items by index. Clicking
 * resumes playback at the episode's place. The menu gesture stores the episode and its offset in
 * the shared rowMenu state, and dismissing the menu clears it. When marks is given, it can replace
 * the caption and flag the card. The OK label names the season and episode only when both are
 * known.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Library.NextEpisode
import tv.lorvizo.words.w

internal class NewEpisodesRowItem(
    val rowMenu: MutableState<Pair<NextEpisode, IntOffset>?>,
    val hover: (NextEpisode) -> Unit,
    val marks: TogetherMarks?,
    val items: List<NextEpisode>,
    val app: AppState,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        // This throws if index is outside items, so the row's item count must equal items.size.
        val next = items[index]
        val p = next.place
        Box {
                PosterCard(
                    title = p.item.title,
                    poster = p.item.poster,
                    width = POSTER,
                    onClick = { app.resume(p) },
                    onMenu = { o -> rowMenu.value = next to o },
                    onHover = { hover(next) },
                    tag = if (next.isNew) w.common.newBadge else null,
                    caption = marks?.caption(p.item, p.fp, next.caption) ?: next.caption,
                    rating = titleRating(p.item)?.label,
                    together = marks?.of(p.item, p.fp) != null,
                    ok = p.season?.let { s ->
                        p.episode?.let { w.controls.playEpisode(s, it) }
                    } ?: w.controls.play,
                )
                // rowMenu holds a single value shared by every card, so each card checks it and
                // draws the menu only when its own place key matches.
                rowMenu.value?.takeIf { (r, _) -> r.place.key == p.key }?.let { (r, at) ->
                    NewEpisodeMenu(
                        app = app,
                        n = r,
                        at = at,
                        onDismiss = { rowMenu.value = null },
                    )
                }
            }
    }
}
