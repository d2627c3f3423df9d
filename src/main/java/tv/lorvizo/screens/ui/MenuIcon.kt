/*
 * Gives menus their icons under the names of what each menu action does, so callers don't pick
 * Material rounded icons directly. Each property is a getter with no backing field, so the object
 * holds no state and swapping an icon here changes every menu that names it.
 */
package tv.lorvizo.screens.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the menus name by what they do. */
object MenuIcon {
    val Play: ImageVector get() = Icons.Rounded.PlayArrow
    val Refresh: ImageVector get() = Icons.Rounded.Refresh
    val Calendar: ImageVector get() = Icons.Rounded.CalendarMonth
    val Clock: ImageVector get() = Icons.Rounded.Schedule
    val Star: ImageVector get() = Icons.Rounded.Star
    /**
     * Bell is backed by the Notifications icon, and Clock above by Schedule, so a search for the
     * icon name won't find these callers.
     */
    val Bell: ImageVector get() = Icons.Rounded.Notifications
    val Tv: ImageVector get() = Icons.Rounded.Tv
    val Layers: ImageVector get() = Icons.Rounded.Layers
    val Filter: ImageVector get() = Icons.Rounded.FilterList
    /**
     * Catchup and Broadcasting also differ from their icons' names (History and CellTower).
     */
    val Catchup: ImageVector get() = Icons.Rounded.History
    val Broadcasting: ImageVector get() = Icons.Rounded.CellTower
}
