/*
 * Renders one poster card for a title, turning the constructor arguments into click, menu and
 * hover callback objects and filling in caption, rating and logo.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

class PosterCardContent(
    private val item: VodItem,
    private val line: String?,
    private val onOpen: () -> Unit,
    private val app: AppState,
    private val onHover: (VodItem) -> Unit,
    private val menu: MutableState<Pair<VodItem, IntOffset>?>,
) {
    @Composable
    operator fun invoke() {
        PosterCard(
            title = item.title,
            poster = item.poster,
            width = POSTER,
            onClick = remember(onOpen, app, item) { OpenPosterTitle(onOpen, app, item) },
            onMenu = remember(item) { PosterMenuPosition(item, menu) },
            onHover = remember(onHover, item) { HoverPoster(onHover, item) },
            caption = line,
            rating = titleRating(item)?.label,
            // The logo only stands in when there is no poster image.
            logo = if (item.poster == null) titleLogo(item) else null,
        )
    }
}
