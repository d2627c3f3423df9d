/*
 * Draws one row of the group list by index: the row shows as selected when groupState holds its
 * key, and a click selects that group.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChannelGroupItemsContent(
    private val items: List<Any?>,
    private val groupState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val multiplePlaylists: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a HomeChannelGroup.
        val g = items[index] as HomeChannelGroup
        val selected = groupState.value == g.key
        // active is always false here; only selected changes from row to row.
        ListRow(
            selected = selected,
            active = false,
            onClick = {
                groupState.value = g.key
                queryState.value = ""
            },
        ) {
            // With several playlists, the entry name follows the title after a middle dot; the
            // text wraps to at most two lines.
            Txt(
                g.title + if (multiplePlaylists) " · ${g.entry.name}" else "",
                Hq.Type.callout,
                lines = 2,
            )
        }
    }
}
