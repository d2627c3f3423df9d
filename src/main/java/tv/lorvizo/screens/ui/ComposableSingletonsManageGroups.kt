/*
 * Holds one top-level composable lambda for a ColumnScope slot that shows a single SettingRow with
 * the noPlaylistsYet string.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import tv.lorvizo.words.w

internal val settingsCardLambda: @Composable ColumnScope.() -> Unit = {
    SettingRow(w.playlists.noPlaylistsYet)
}
