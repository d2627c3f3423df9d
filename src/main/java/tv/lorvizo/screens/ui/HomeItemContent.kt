/*
 * Draws the list entry at a given index as a poster card, with ContinueWatchingMenu placed below
 * it in the same Box when the shared menu state holds that entry's key. Click, menu and hover
 * handlers come from helper functions and are remembered per entry.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Library
import tv.lorvizo.words.W

/**
 * Implements the composable (LazyItemScope, Int) function type itself, so one instance serves as
 * the content for every index.
 */
internal class HomeItemContent(
    private val items: List<Library.Place>,
    private val cwLine: (Library.Place) -> String?,
    private val marks: TogetherMarks,
    private val app: AppState,
    private val newOnes: Set<String>,
    private val menuState: MutableState<Pair<Library.Place, IntOffset>?>,
    private val focusedState: (HomeFocus) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, it: Int) {
        // An index outside items throws, so the caller must count entries from this same list.
        val p = items[it]
        Box {
            PosterCard(
                title = p.item.title,
                poster = p.item.poster,
                width = POSTER,
                logo = if (p.item.poster == null) {
                    titleLogo(p.item)
                } else {
                    null
                },
                ok = W.controls.resume,
                progress = p.fraction,
                tag = if (p.key in newOnes) W.common.newBadge else null,
                caption = cwLine(p),
                rating = titleRating(p.item)?.label,
                together = marks.of(p.item, p.fp) != null,
                onClick = remember(app, p) {
                    keptRowsOpen(app, p)
                },
                onMenu = remember(p) {
                    keptRowsMenu(p, menuState)
                },
                onHover = remember(p, cwLine) {
                    keptRowsFocus(p, cwLine, focusedState)
                },
            )
            // The menu is shown only under the card it was opened for.
            val menu = menuState.value?.takeIf { it.first.key == p.key }
            if (menu != null) {
                ContinueWatchingMenu(
                    app,
                    menu.first,
                    menu.second,
                    onDismiss = remember {
                        keptRowsMenuDismiss(menuState)
                    },
                )
            }
        }
    }
}
