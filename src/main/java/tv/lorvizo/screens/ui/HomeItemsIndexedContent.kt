package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel

/**
 * Item content of the home screen's own-channel rows: one [HomeOwnChannel] per index, drawn as a
 * tile showing what is on now, with its channel menu when that menu was opened for it.
 */
internal class HomeRows(
    private val items: List<HomeOwnChannel>,
    private val inRecent: Boolean,
    private val firstOwn: FocusRequester,
    private val app: AppState,
    private val set: List<Pair<PlaylistEntry, SourceChannel>>,
    private val focused: (HomeFocus) -> Unit,
    private val channelMenu: MutableState<Triple<SourceChannel, Boolean, IntOffset>?>,
    private val starterSources: List<Pair<PlaylistEntry, Catalog>>,
) {
    /**
     * Called once per list index; i must be in range for items and is also passed to the open and
     * full-view actions as an index into set, so both lists must share one order.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ref = items[i]
        val c = ref.channel
        val on = ref.catalog.nowNext(c.id).first
        Box {
            // Only the first own channel outside the recent row takes the initial focus.
            val modifier = if (!inRecent && i == 0) Modifier.focusRequester(firstOwn) else Modifier
            // The remembered lambdas keep the same instance across recompositions until a key
            // changes. The menu opens only when the app's catalogue is the same instance as this
            // channel's, the same check that decides below whether the menu is drawn.
            Tile(
                onClick = remember(app, set, i) { PlayHomeResults(app, set, i) },
                onHover = remember(c, ref) { { focused(HomeFocus.Channel(c, ref.catalog)) } },
                onDoubleClick = remember(app, set, i) { PlayHomeResultsInline(app, set, i) },
                onMenu = remember(app, ref, c, inRecent) {
                    { at: IntOffset ->
                        if (app.catalog === ref.catalog) channelMenu.value = Triple(c, inRecent, at)
                    }
                },
                modifier = modifier,
            ) {
                HomeChannelRow(starterSources, ref, c, on)
            }
            // The open menu belongs to this tile only if it was opened for this channel, row and catalogue.
            channelMenu.value
                ?.takeIf { it.first.id == c.id && it.second == inRecent && app.catalog === ref.catalog }
                ?.let { (_, _, at) ->
                    HomeChannelMenu(app, c, inRecent, at, remember { { channelMenu.value = null } })
                }
        }
    }
}
