package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One channel row in the channel picker, with what is on now. */
@Composable
internal fun ChannelPickerItem(row: AppState.LiveRow, mv: MultiView, adding: Boolean, app: AppState) {
    val c = row.channel
    SettingRow(
        "${c.number}  ${c.name}",
        row.catalog.nowNext(c.id).first?.title,
        onClick = remember(mv, adding, app, row) {
            // Chooses the channel: adds it for a new screen, or switches the chosen screen in place.
            {
                // Read the chosen screen before clearing choosing, since playOn needs that index
                // and clearing first would hand it ‑1.
                val i = mv.choosing
                mv.choosing = -1
                if (adding) app.addScreen(row) else app.playOn(i, row)
            }
        },
    )
}
