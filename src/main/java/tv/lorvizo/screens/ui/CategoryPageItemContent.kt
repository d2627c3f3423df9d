/*
 * Renders one cell of a category grid as a poster card for the item at the given index. Clicking
 * plays the title, a long press writes the item and its offset into the menu state shared by all
 * cells, and hovering marks the item as focused. Dismissing the menu clears that shared state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

private class CategoryPageItemContent(
    private val items: List<VodItem>,
    private val app: AppState,
    private val menu: MutableState<Pair<VodItem, IntOffset>?>,
    private val focused: MutableState<VodItem?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid must pass an index below items.size, or this lookup throws.
        val item = items[index]
        Box(modifier = Modifier) {
            // The title logo is used only when the item has no poster.
            PosterCard(
                title = item.title,
                poster = item.poster,
                width = POSTER,
                onClick = remember(app, item) { { app.playTitle(item) } },
                onMenu = remember(item) { { at: IntOffset -> menu.value = item to at } },
                onHover = remember(item) { { focused.value = item } },
                rating = titleRating(item)?.label,
                logo = if (item.poster == null) titleLogo(item) else null,
            )
            // The long-press menu is shown only on the card it was opened from
            menu.value?.takeIf { it.first.id == item.id }?.let { (picked, offset) ->
                TitleMenu(app, picked, offset, remember { { menu.value = null } })
            }
        }
    }
}
