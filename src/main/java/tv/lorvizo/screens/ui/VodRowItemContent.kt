/*
 * Renders one lazy-list row per category index by looking up that category's titles in the shared
 * `loaded` map by id and keeping only those the catalog shows. The result picks the branch: no
 * entry yet means still loading, a non-empty list becomes a TitleRow ordered for the kind, and an
 * empty list draws nothing. Callbacks are wrapped in remember, so recomposition reuses a lambda
 * until its keys change.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.titleCase

/** One category row of the VOD browse list: a loading placeholder, the shown titles, or nothing when empty. */
class VodRowItemContent(
    private val items: List<VodCategory>,
    private val app: AppState,
    private val kind: VodKind,
    private val focused: MutableState<Boolean?>,
    private val loaded: State<Map<String, List<VodItem>>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Filtering comes before the branch, so a loaded category whose titles are all hidden
        // draws nothing, like an empty one.
        val row = loaded.value[c.id]?.filter { app.catalog.titleShown(it) }
        when {
            // Null means `loaded` has no entry for this id yet.
            row == null -> {
                RowTitle(titleCase(c.title))
                Box(Modifier.height(60.dp), contentAlignment = Alignment.TopStart) { LoadingMark(18.dp) }
            }
            row.isNotEmpty() -> TitleRow(
                app,
                titleCase(c.title),
                app.ordered(row, kind),
                seeAll = remember(app, kind, c) { { app.route(kind, VodRoute.Category(c.id, titleCase(c.title))) } },
                total = app.catalog.total(c.id),
                onNearEnd = remember(app, c) { { app.catalog.loadMore(c.id) } },
                place = "row:$kind:${c.id}",
                // A title of the row taking the focus gives the row the focus.
                onFocus = remember(focused) { { _: VodItem -> focused.value = true } },
            )
            else -> {}
        }
    }
}
