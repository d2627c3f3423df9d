package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.w

/**
 * Item content for the browse list: one poster card per place, plus the continue-watching
 * menu when this place is the held one.
 */
class VodBrowseItemContent(
    private val items: List<Any>,
    private val cwLine: (Library.Place) -> String,
    private val marks: TogetherMarks,
    private val app: AppState,
    private val focused: MutableState<Pair<VodItem, String?>?>,
    private val newOnes: Set<String>,
    // The held place and the point it was pressed at, or null while no menu is open.
    private val menu: MutableState<Pair<Library.Place, IntOffset>?>,
) {
    /**
     * Called once per lazy-list index, so index must be valid for items.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a Library.Place, or this cast throws.
        val place = items[index] as Library.Place
        // Box stacks its children, so the menu is laid out over its own card.
        Box {
            // The remember keys decide when each callback is rebuilt: onLongPress is keyed on
            // place alone, so it keeps the menu state it first captured.
            PosterCard(
                title = place.item.title,
                poster = place.item.poster,
                width = POSTER,
                ok = w.controls.resume,
                progress = place.fraction,
                tag = if (place.key in newOnes) w.common.newBadge else null,
                caption = cwLine(place),
                rating = titleRating(place.item)?.label,
                together = marks.of(place.item, place.fp) != null,
                onClick = remember(app, place) { ResumePlace(app, place) },
                onMenu = remember(place) { { at: IntOffset -> menu.value = place to at } },
                onHover = remember(focused, place, cwLine) { FocusPlace(place, cwLine, focused) },
            )
            // Only the card whose place is held shows the menu.
            menu.value?.let { held ->
                if (held.first.key == place.key) ContinueWatchingMenu(app, held.first, held.second, remember { { menu.value = null } })
            }
        }
    }
}
