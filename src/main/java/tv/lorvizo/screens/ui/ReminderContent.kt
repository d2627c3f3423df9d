/*
 * Draws a reminder: an accent bell with when it starts, then its title over its day, time and
 * channel name.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import tv.lorvizo.screens.data.Library

@Composable
internal fun ReminderContent(r: Library.Reminder) {
    Row {
        Icon(Icons.Rounded.NotificationsActive, 15.dp, Hq.Colors.accent)
        // Integer division turns startMs into whole seconds, e.g. 90500 ms to 90, before either
        // time helper.
        Txt("  " + whenItStarts(r.startMs / 1000), Hq.Type.caption)
    }
    Column {
        Txt(r.title, Hq.Type.callout, color = Hq.Colors.textPrimary)
        Txt(dayAndTime(r.startMs / 1000) + "  ·  " + r.channelName, Hq.Type.caption)
    }
}
