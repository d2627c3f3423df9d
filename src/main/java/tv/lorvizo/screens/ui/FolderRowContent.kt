/*
 * Draws a folder row as an open-or-closed chevron, a folder icon and the folder title, spaced 6 dp
 * and 8 dp apart.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.GroupFolders

/** Row content for folders: chevron, folder icon and title. */
internal class FolderRowContent(
    private val open: Boolean,
    private val node: GroupFolders.Node<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listRow: RowScope) {
        // Open shows the expand-more chevron; closed shows a right arrow, which the auto-mirrored
        // icon set flips in right-to-left layouts.
        val icon = if (open) {
            Icons.Rounded.ExpandMore
        } else {
            Icons.AutoMirrored.Rounded.KeyboardArrowRight
        }
        Icon(icon, 16.dp)
        Spacer(Modifier.width(6.dp))
        Icon(Icons.Rounded.Folder, 16.dp)
        Spacer(Modifier.width(8.dp))
        // The title takes all remaining row width through weight(1f) and wraps to at most two
        // lines; node must be a Folder or the cast throws.
        Txt(
            (node as GroupFolders.Folder).title,
            Hq.Type.body,
            with(listRow) { Modifier.weight(1f) },
            maxLines = 2,
        )
    }
}
