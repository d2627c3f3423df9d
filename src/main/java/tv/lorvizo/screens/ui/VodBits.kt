package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.ratings.Popularity
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/** The plain-call form of [AppState.openTitle]. */
internal fun openTitle(app: AppState, item: VodItem) = app.openTitle(item)

/** The plain-call form of [AppState.route]. */
internal fun route(app: AppState, kind: VodKind, route: VodRoute?) = app.route(kind, route)

/** How a rail lays out its cards: scrolling past the edge, a page at a time, or wrapped onto more lines. */
internal enum class VodRailLayout { Overflow, Paged, Wrap }

/**
 * A titled row of poster cards for titles, Continue places or new episodes. [onSelect] gets the
 * index and the entry; [denseShelf] draws narrower cards; [bleed] lets the row run on to the
 * page's right edge.
 */
@Composable
internal fun <T> Rail(
    title: String,
    items: List<T>,
    denseShelf: Boolean = false,
    onFocused: (T) -> Unit = {},
    tag: (T) -> String? = { null },
    reason: (T) -> String? = { null },
    bleed: Boolean = false,
    onLongSelect: ((T) -> Unit)? = null,
    onSelect: (Int, T) -> Unit,
) {
    RowTitle(title)
    Box(if (bleed) Modifier else Modifier.padding(end = 32.dp)) {
        SideRow {
            itemsIndexed(items) { i, entry ->
                val item = railTitle(entry)
                PosterCard(
                    item.title, item.poster, if (denseShelf) 140.dp else POSTER,
                    onClick = { onSelect(i, entry) },
                    onMenu = onLongSelect?.let { long -> { _: IntOffset -> long(entry) } },
                    onHover = { onFocused(entry) },
                    // Only a started place shows how far it got.
                    progress = (entry as? Library.Place)?.takeIf { it.durationMs > 0 }?.fraction,
                    tag = tag(entry),
                    caption = reason(entry),
                    rating = titleRating(item)?.label,
                    logo = if (item.poster == null) titleLogo(item) else null,
                )
            }
        }
    }
}

/** The title a rail entry shows: a place's or a new episode's series, or the title itself. */
private fun railTitle(entry: Any?): VodItem = when (entry) {
    is Library.Place -> entry.item
    is Library.NextEpisode -> entry.place.item
    else -> entry as VodItem
}

/** A rail of [items] named [name]; [id] keys it in the page's list. */
internal class Shelf(val id: String, val name: String, val items: List<VodItem>)

/**
 * The popular rail of [kind]: its candidates in the [shown] categories, most popular first, minus
 * what the hub hides; null when none are left.
 */
internal fun popularShelf(
    app: AppState,
    candidates: Map<VodKind, List<VodItem>>,
    shown: Set<String>,
    kind: VodKind,
): Shelf? {
    val titles = candidates[kind].orEmpty().filter { it.categoryId in shown && !app.hubHides(it) }
    val top = Popularity.top(titles, app.popularOf(kind), PopularTitleKey())
    return if (top.isEmpty()) null else Shelf(kind.name, w.library.whatsPopular, top)
}

/**
 * One title of a category grid: its poster card, opening the title on a click, and the title menu
 * while [menu] holds it. [focused] follows the card last hovered.
 */
@Composable
internal fun Poster(item: VodItem, app: AppState, focused: MutableState<VodItem?>, menu: MutableState<VodItem?>) {
    // Where the menu was asked for, in the card's own coordinates.
    var at by remember { mutableStateOf(IntOffset.Zero) }
    Box {
        PosterCard(
            item.title, item.poster, POSTER,
            onClick = remember(app, item) { VodCategoryPageOpen(app, item) },
            onMenu = remember(item) { { o: IntOffset -> at = o; menu.value = item } },
            onHover = remember(item) { VodCategoryPageFocus(item, focused) },
            rating = titleRating(item)?.label,
            // The logo only stands in when there is no poster image.
            logo = if (item.poster == null) titleLogo(item) else null,
        )
        if (menu.value?.id == item.id) TitleMenu(app, item, at) { menu.value = null }
    }
}
