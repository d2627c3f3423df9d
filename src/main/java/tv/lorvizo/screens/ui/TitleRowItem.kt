/*
 * Renders one list entry as a poster card, wrapped with its 1-based rank when ranked, and shows
 * TitleMenu at a stored offset when the shared menuState targets this entry's id.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.source.VodItem

internal class TitleRowItem(
    private val items: List<VodItem>,
    private val marks: TogetherMarks?,
    private val fp: String,
    private val ranked: Boolean,
    private val onOpen: () -> Unit,
    private val app: AppState,
    private val onHover: (VodItem) -> Unit,
    private val menuState: MutableState<Pair<VodItem, IntOffset>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Caption is null when marks is absent.
        val caption = marks?.caption(item, fp, null)
        // The poster and the menu opened for this item share one Box.
        Box {
            // Keys exclude menuState, which stays fixed for this instance.
            val content = remember(item, caption, onOpen, app, onHover) {
                PosterCardContent(item, caption, onOpen, app, onHover, menuState)
            }
            val poster = @Composable { content() }
            if (ranked) ChartPoster(index + 1, poster) else poster()
            // menuState is shared across entries, so only the entry whose id matches draws the
            // menu.
            menuState.value?.takeIf { it.first.id == item.id }?.let { (target, at) ->
                val dismiss = remember { { menuState.value = null } }
                TitleMenu(app, target, at, dismiss)
            }
        }
    }
}
