package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import tv.lorvizo.words.w

/**
 * The account's profiles: signed out, one row that starts signing in ([onSignIn]); signed in,
 * a row per profile opening its menu and a row adding one, through a [ProfileEditor], one asking
 * who's watching (with more than one profile) and one signing out.
 */
@Composable
fun AccountSettings(app: AppState, onSignIn: () -> Unit) {
    var note by remember { mutableStateOf<String?>(null) }
    val editor = rememberProfileEditor(app) { note = it }
    val saved = app.account.saved
    SettingsCard(w.common.account, note) {
        if (saved == null) {
            SettingRow(w.common.account, w.playlist.signInToStart, onClick = onSignIn)
        } else {
            for (p in saved.profiles) {
                SettingRow(
                    p.name,
                    if (p.id == app.account.profileId) w.account.onThisMacNow else null,
                    colourName(p.color),
                    onClick = { editor.edit(p) },
                )
            }
            SettingRow(w.account.newProfile, onClick = editor::add)
            // The preview closes first, as for signing in, so it and who's watching are never open together.
            if (saved.profiles.size > 1) SettingRow(w.account.whosWatchingTitle, onClick = { app.profilePreviewOpen = false; app.whosWatching = true })
            SettingRow(w.account.signOut, danger = true, onClick = { app.signOut() })
        }
    }
    editor.Sheets()
}
