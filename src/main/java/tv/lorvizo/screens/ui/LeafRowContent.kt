package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.lorvizo.lineup.GroupFolders

/** Row content for leaves; draws the leaf through the caller's slot with its value and title. */
internal class LeafRowContent(
    private val leaf: @Composable RowScope.(
        String,
        String,
    ) -> Unit,
    private val node: GroupFolders.Node<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listRow: RowScope) {
        // Value comes first, then title, matching the slot's (String, String) order; a non-leaf
        // node throws on the cast.
        listRow.leaf(
            (node as GroupFolders.Leaf).entry.value,
            (node as GroupFolders.Leaf).title,
        )
    }
}
