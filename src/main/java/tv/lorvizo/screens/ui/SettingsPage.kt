/*
 * Lays out Settings as a fixed list of sections down the side, with the open section's cards
 * beside it. The open section is found by matching app.settingsSection against the enum names, and
 * an unknown name falls back to Playlists. Each section builds its cards from SettingsCard,
 * SettingRow and SwitchRow, whose callbacks write app prefs or call app actions. Parental changes
 * go through PIN prompts placed on app.askPin or app.newPin, and their follow-up runs only when
 * verification returns null. While app.managingGroups is set, the group manager replaces the
 * Playlists section, and picking any section in the side list clears it.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.words.w

/** A section of Settings: the name [AppState.settingsSection] holds, and its title. */
internal enum class SettingsSection(val title: () -> String) {
    /**
     * The entry order is the order of the side list. The entry name is the string stored in
     * AppState.settingsSection and matched on the way back.
     */
    Playlists({ w.window.playlists }),
    Profiles({ w.account.profiles }),
    Parental({ w.window.parental }),
    Start({ w.window.start }),
    Controls({ w.window.controls }),
    Home({ w.common.home }),
    Diagnostics({ w.window.diagnostics }),
}

/**
 * Settings: the sections down the side, Playlists first; the open one beside them. Managing
 * groups and channels opens over the Playlists section until its Back.
 */
@Composable
fun SettingsPage(app: AppState) {
    // A name that matches no entry opens Playlists.
    val open = SettingsSection.entries.firstOrNull { it.name == app.settingsSection } ?: SettingsSection.Playlists
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(200.dp).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(w.common.settings, Hq.Type.title, Modifier.padding(start = 10.dp, bottom = 12.dp))
            // The parental section is not for a kids profile.
            for (s in SettingsSection.entries) if (s != SettingsSection.Parental || !app.kids) {
                // Every pick clears managingGroups, so coming back to Playlists shows the list
                // rather than the group manager.
                ListRow(selected = s == open, onClick = { app.managingGroups = false; app.settingsSection = s.name },
                    modifier = Modifier.testTag("settings-${s.name}")) { Txt(s.title(), Hq.Type.body) }
            }
        }
        // Only the right column scrolls, and its content is capped at 720 dp wide inside it.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { Column(Modifier.widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (open) {
                // The lambda given to ManageGroups is its Back: it clears managingGroups and
                // returns to the playlist list.
                SettingsSection.Playlists -> if (app.managingGroups) ManageGroups(app) { app.managingGroups = false } else PlaylistsSection(app)
                SettingsSection.Profiles -> AccountSettings(app) { app.signingIn = true }
                SettingsSection.Parental -> ParentalSection(app)
                SettingsSection.Start -> SettingsCard(w.window.start) {
                    SwitchRow(w.window.startWhereLeft, w.window.startWhereLeftDetail, app.prefs.startOnLastChannel) { app.prefs.startOnLastChannel = it }
                }
                SettingsSection.Controls -> ControlsSection(app)
                SettingsSection.Home -> HomeSection(app)
                // Diagnostics shows the version card first and the diagnostics page beneath it.
                SettingsSection.Diagnostics -> {
                    AboutCard(app)
                    DiagnosticsPage(app)
                }
            }
        } }
    }
}

/** The playlists: the one on show chosen, each changed or checked, a new one, and Live TV's form. */
@Composable
private fun PlaylistsSection(app: AppState) {
    // The explanatory note appears only when there are no playlists.
    SettingsCard(w.window.playlists, if (app.playlists.isEmpty()) w.playlists.noPlaylistsYetDetailMac else null) {
        for ((i, p) in app.playlists.withIndex()) {
            // Ids are compared against the current playlist, so with no current playlist no row is
            // marked on show.
            val on = p.id == app.current?.id
            SettingRow(p.name, p.config.kindLabel, if (on) w.window.onShow else null) { app.choosePlaylist(p) }
            Row(Modifier.padding(start = 14.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallButton(w.window.change) { app.editingPlaylist = p.id }
                // Reordering is offered only when signed in with two or more playlists. The first
                // row's Up and the last row's Down are disabled, and -1 or 1 is the step passed to
                // movePlaylist.
                if (app.account.signedIn && app.playlists.size > 1) {
                    SmallButton(w.common.moveUp, i > 0) { app.movePlaylist(p.id, -1) }
                    SmallButton(w.common.moveDown, i < app.playlists.lastIndex) { app.movePlaylist(p.id, 1) }
                }
            }
        }
        SettingRow(w.window.newPlaylist, onClick = app::newPlaylist)
    }
    // This card appears only while some playlists are paused; each row's tap keeps that playlist.
    if (app.pausedPlaylists.isNotEmpty()) SettingsCard(w.window.paused, w.app.moreThanOnePlaylistWithPlus) {
        for (p in app.pausedPlaylists) SettingRow(p.name, w.window.keepThisOne) { app.keepPlaylist(p.id) }
    }
    SettingsCard(w.common.liveTv) {
        SwitchRow(w.window.liveAsGuide, w.window.liveAsGuideDetail, app.prefs.liveAsGuide) { app.prefs.liveAsGuide = it }
        // Managing groups is offered only once a playlist exists.
        if (app.playlists.isNotEmpty()) SettingRow(w.common.manageGroupsAndChannels, w.playlists.manageGroupsHelpMac) { app.managingGroups = true }
    }
}

/**
 * The parental PIN and the adult hub. With a PIN set, every change here asks for it first.
 */
@Composable
private fun ParentalSection(app: AppState) {
    val hasPin = app.parental.state.hasPin
    var naming by remember { mutableStateOf(false) }
    // Without a PIN the action runs at once. With one, a PIN prompt is raised instead; its
    // callback returns verify's result to the prompt and runs the action only when that result is
    // null. hasPin is read at composition.
    fun guarded(action: () -> Unit) {
        if (!hasPin) return action()
        app.askPin = AppState.PinAsk(w.common.parentalPin, w.account.toChangeIt) { pin ->
            app.parental.verify(pin).also { if (it == null) action() }
        }
    }
    SettingsCard(w.common.parentalPin, w.live.managePinSub) {
        if (!hasPin) SettingRow(w.account.setAPin) {
            // null is passed as the current PIN because none is set yet.
            app.newPin = AppState.NewPin(w.common.chooseParentalPin) { pin -> app.parental.set(pin, null) }
        } else {
            SettingRow(w.account.changeThePin) {
                app.askPin = AppState.PinAsk(w.common.parentalPin, w.account.enterParentalPinToChange) { current ->
                    app.parental.verify(current).also {
                        // Changing takes two prompts: the current PIN is verified first, and only
                        // then is a new-PIN prompt raised, which passes that current PIN to set.
                        if (it == null) app.newPin = AppState.NewPin(w.account.changeThePin) { pin -> app.parental.set(pin, current) }
                    }
                }
            }
            SettingRow(w.account.removeThePin, danger = true) {
                app.askPin = AppState.PinAsk(w.common.parentalPin, w.account.enterParentalPinToRemove) { current ->
                    app.parental.remove(current).also {
                        // Only after a successful removal are all marks unlocked and app.unlocked
                        // emptied.
                        if (it == null) { app.marks.unlockAll(); app.unlocked = emptySet() }
                    }
                }
            }
        }
    }
    SettingsCard(w.common.adultContent, w.account.adultFlagged) {
        SwitchRow(w.window.adultHub(app.hubName), on = app.prefs.adultHub) { on -> guarded { app.setAdultHub(on) } }
        // The rename prompt opens only after the guard passes, because naming is set inside it.
        SettingRow(w.common.name, value = app.hubName) { guarded { naming = true } }
        SwitchRow(w.window.adultOutOfHistory, on = app.prefs.adultOutOfHistory) { on -> guarded { app.setAdultOutOfHistory(on) } }
    }
    // Both dismissing and saving close the prompt; saving stores the new name first.
    if (naming) TextPrompt(w.common.renameThing(app.hubName), initial = app.prefs.adultHubName, onDismiss = { naming = false }) {
        app.setAdultHubName(it)
        naming = false
    }
}

/** What the keys do, how far they skip, and what Escape and the page keys do while watching. */
@Composable
private fun ControlsSection(app: AppState) {
    SettingsCard(w.window.controls) {
        // Both these rows open their screens through app actions; the switches below write prefs
        // directly.
        SettingRow(w.controls.whatKeysDo, onClick = app::openControlsHelp)
        SettingRow(w.settings.skipSizes, w.settings.skipButtonsDetailMac, onClick = app::openSkipSizes)
        SwitchRow(w.window.backFlipsChannel, on = app.prefs.backFlipsChannel) { app.prefs.backFlipsChannel = it }
        SwitchRow(w.window.channelUpRaises, on = app.prefs.channelUpRaises) { app.prefs.channelUpRaises = it }
    }
}

/** Home's rows and channels are edited on Home itself; with several playlists, whether it mixes them. */
@Composable
private fun HomeSection(app: AppState) {
    SettingsCard(w.common.home) {
        // startFrom(Page.Home) runs before each Home action, so the edit or picker happens on the
        // Home page.
        SettingRow(w.common.editHome) { app.startFrom(Page.Home); app.editHome() }
        SettingRow(w.window.homeChannels) { app.startFrom(Page.Home); app.openHomePicker() }
        // The switch appears only with several playlists. Turning it off chooses the current
        // playlist with keepAll = false, and does nothing when no playlist is current.
        if (app.playlists.size > 1) SwitchRow(w.window.allPlaylistsOnHome, on = app.homeMixes) { on ->
            if (on) app.chooseAllPlaylists() else app.current?.let { app.choosePlaylist(it, keepAll = false) }
        }
    }
}

/** The version, the update channel's state, and a check now. */
@Composable
private fun AboutCard(app: AppState) {
    val release = app.platform.device.release
    // The card's note is built from the update state together with this device's release.
    SettingsCard(w.window.version(release), updateText(app.updates.state, release)) {
        // The check is a suspending call, so it is launched as a coroutine on app.scope from the
        // click.
        SettingRow(w.window.checkForUpdates) { app.scope.launch { checkForUpdates(app) } }
    }
    Box(Modifier.padding(vertical = 8.dp)) { UpdateCard(app) }
}
