/*
 * Draws one channel entry of a lazy list, called by index. It takes the (group, channel) pair at
 * that index and builds remembered open, focus and menu-toggle actions. It then draws a 122 dp
 * Tile around a HomeChannelRow for that channel. A channel menu, held in the shared channelMenu
 * state, is drawn under the tile only when that state points at this channel and the app's current
 * catalog is the same object as the group's.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

internal class HomeChannelItemContent(
    private val items: List<Pair<HomeChannelGroup, SourceChannel>>,
    private val app: AppState,
    private val set: List<Pair<HomeChannelGroup, SourceChannel>>,
    private val focused: (HomeFocus) -> Unit,
    private val channelMenu: MutableState<Triple<SourceChannel, HomeChannelGroup, IntOffset>?>,
    private val starterSources: List<Pair<PlaylistEntry, Catalog>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must be the same list the lazy list was sized from; an index past its end throws.
        val (g, c) = items[index]
        // Uses the first element of the pair nowNext returns for this channel id; it may be null.
        val on: SourceProgramme? = g.catalog.nowNext(c.id).first
        Box {
            val openAction = remember(app, set, g, c) { app.openChannelAction(set, g, c) }
            val focusAction = remember(c, g) { c.focusChannelAction(g, focused) }
            val toggleAction = remember(app, g, c) { c.channelMenuToggleAction(app, g, channelMenu) }
            Tile(
                openAction,
                focusAction,
                width = 122.dp,
                onMenu = toggleAction
            ) { HomeChannelRow(starterSources, HomeOwnChannel(g.channelKey(c), g.station(c), g.entry, g.catalog, c), c, on) }
            // The menu is shown only under the channel it was opened for, in the current catalog.
            val pair = channelMenu.value?.let {
                // Channels are matched by id, not by object, while catalogs are matched by
                // reference, so an equal but separately loaded catalog hides the menu.
                if (it.first.id != c.id || app.catalog !== g.catalog) null else it
            }
            if (pair != null) {
                val at = pair.third
                // With no keys, the dismiss action is built once for as long as this item stays
                // composed.
                val dismissAction = remember { channelMenu.channelMenuDismissAction() }
                HomeChannelMenu(app, c, false, at = at, onDismiss = dismissAction)
            }
        }
    }
}
