/*
 * A Compose screen that lets the active profile show, hide, reorder and rename its live groups and
 * channels, and bring back hidden VOD groups. It builds the group list from config, library and
 * marks, arranges it with ManageLineup.arrange, and draws rows whose buttons write back through
 * app.marks and app.library. A bump in marks.version or a new library state recomputes the
 * remembered lists, so the screen redraws after each edit. Group and channel rows share one rename
 * slot, so only one rename field shows at a time, above the list.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.lineup.moved
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/**
 * Shows, hides, orders and renames the live groups and channels of the active profile,
 * and brings back hidden VOD groups.
 */
@Composable
fun ManageGroups(app: AppState, onBack: () -> Unit) {
    val fp = app.activeFingerprint
    val scope = rememberCoroutineScope()
    val ctrl = app.config.value
    val limits = app.profileLimits
    val marks = app.lineupMarks
    val repo = app.library
    // Rebuilt when the playlists, favorites, fingerprint or marks.version change; lineupGroups
    // reads everything else from app itself.
    val entries = remember(ctrl.playlists, app.library.favorites, fp, marks.version) { lineupGroups(app) }
    // Marks are applied to the raw entries here, so the ordering, titles and shown flags used
    // below all come from this list.
    val lineup = remember(entries, marks) { ManageLineup.arrange(entries, marks) }

    // The name is null when no listed profile has the active fingerprint, and guest mode follows
    // only from that.
    val who = app.profilesList.firstOrNull { it.fingerprint == fp }?.name
    val guest = who != null
    // Recomputed only when the fingerprint or the everyone-hidden set changes.
    val hiddenVod = remember(fp, repo.hiddenForEveryone) { hiddenVodGroups(fp, repo) }
    // initial is the text put in the rename field at the start; renaming pairs the prompt label
    // with the callback that saves the new name, and while it is non-null the rename field is
    // shown.
    var initial by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<Pair<String, (String) -> Unit>?>(null) }
    // Remembered so the decline lambda keeps the same identity across recompositions; it ignores
    // its argument and just closes the field.
    val onRenameDecline = remember { { rename: Pair<String, (String) -> Unit>? -> renaming = null } }

    Screen {
        ScreenHeader(
            title = who?.let { w.live.managePinFor(it) } ?: w.live.managePin,
            subtitle = if (guest) w.live.manageLockedSub else w.live.managePinSub,
            onBack = onBack,
        )

        if (hiddenVod.isNotEmpty()) {
            Label(w.live.hiddenRows)
            SettingsCard {
                hiddenVod.forEach { g ->
                    val (kind, id, title) = g
                    SettingRow(title, if (kind == VodKind.Series) w.common.series else w.common.movies, w.live.show) {
                        // A group can be hidden for everyone, for this profile, or both, so both
                        // flags are checked on their own and one tap clears each.
                        if (g.everyone) {
                            app.markVodGroupOf(fp, kind, id) { it.copy(hidden = false) }
                        }
                        if (g.profile) {
                            // The profile key has the form "<fingerprint>/<section>/<group id>".
                            app.library.unhideForProfile("$fp/${VodGroups.section(kind)}/$id")
                            // The sync is not awaited, and runCatching drops any failure.
                            scope.launch { runCatching { syncProfileGroups(app) } }
                        }
                    }
                }
            }
        }

        if (lineup.isEmpty()) {
            Muted(w.live.manageEmpty)
        } else
            Column {
                // The label is passed as category; onSave closes the field before it runs the
                // stored save callback.
                renaming?.let { (current, save) ->
                    RenameField(
                        current = initial,
                        category = current,
                        onSave = { name ->
                            renaming = null
                            save(name)
                        },
                        onDecline = onRenameDecline,
                    )
                }
                lineup.forEach { group ->
                    val title = group.title
                    // The subtitle changes when this fingerprint is in the hiddenEveryone set of
                    // the marks.
                    val subtitle = ManageLineup.groupLine(group, fp in marks.hiddenEveryone, who)
                    val grp = group.shown
                    // Flips the group's current shown value; the next arrange pass shows the new
                    // state.
                    val onSwitch = remember(app, fp, group) { {
                        setGroupShown(app, fp, group.id, !group.shown)
                    }
                    }
                    ManageRow(title, subtitle, grp, false, null, onSwitch) {
                        val onUp = remember(lineup, group, app, fp) { {
                            // moved gives a new id order, or null, in which case nothing is
                            // stored.
                            moved(lineup.map { it.id }, group.id, -1)
                                ?.let { app.marks.orderGroups(fp, it) }
                        }
                    }
                        // Enabled only past the first position; with three groups, those at index
                        // 1 and 2 can move up.
                        SmallButton("↑", lineup.indexOf(group) > 0, onUp)
                        val onDown = remember(lineup, group, app, fp) { {
                            moved(lineup.map { it.id }, group.id, 1)
                                ?.let { app.marks.orderGroups(fp, it) }
                        }
                    }
                        SmallButton("↓", lineup.indexOf(group) < lineup.lastIndex, onDown)
                        val grp1 = group.shown
                        // Renaming a group is offered only for shown groups and only outside guest
                        // mode.
                        if (grp1 && !guest) {
                            val rename = w.common.rename
                            val onRename = remember(group, app, fp) { {
                                initial = group.title
                                renaming = w.common.renameThing(group.title) to { name: String ->
                                    app.marks.group(fp, group.id) {
                                        // A blank name trims to empty and is stored as a null
                                        // title, which drops the override.
                                        it.copy(title = name.trim().ifEmpty { null })
                                    }
                                }
                            }
                    }
                            SmallButton(rename, true, onRename)
                        }
                        val grp2 = group.shown
                        if (guest && grp2) {
                            val hide = w.common.hideForOnly(who)
                            val onHide = remember(group, app, fp, who, limits) { {
                                // The group is hidden under the profile name and also assigned to
                                // the fingerprint before the profile groups are synced in the
                                // background.
                                val ident = ManageLineup.groupIdentity(group)
                                app.library.hideGroupForProfile(ident, who)
                                app.library.assignGroupToProfile(ident, fp)
                                scope.launch { runCatching { syncProfileGroups(app) } }
                            }
                    }
                            SmallButton(hide, true, onHide)
                        }
                    }

                    if (group.shown) {
                        // Ordering uses the ids of all channels in the group, while the list below
                        // is filtered for the profile, so the arrows move ids within the full
                        // order.
                        val ids = remember(group) { ManageLineup.channels(group).map { it.id } }
                        Column(Modifier.padding(start = 24.dp)) {
                            // A channel hidden for this profile is keyed as "live/<group id>/<channel id>".
                            val list = remember(group, who, app, fp, marks) {
                                // A fingerprint with no hidden set is treated as hiding nothing.
                                ManageLineup.channels(group, who) {
                                    (limits.hidden[fp] ?: emptySet()).contains("live/${group.id}/$it")
                                }
                            }
                            SettingsCard {
                                list.forEachIndexed { i, c ->
                                    ManageRow(c.title, ManageLineup.channelLine(c, who), c.shown, false, c.number, {
                                        // Toggles the channel's shown state from its current
                                        // value; group.id is passed with it.
                                        setChannelShown(app, fp, group.id, c, !c.shown)
                                    }) {
                                        SmallButton(w.common.rename) {
                                            initial = c.title
                                            renaming = w.common.renameThing(c.title) to { name: String ->
                                                app.marks.channel(fp, c.id) {
                                                    // Same blank-to-null rule as group renames, stored
                                                    // in the channel marks by channel id.
                                                    it.copy(title = name.trim().ifEmpty { null })
                                                }
                                            }
                                        }
                                        SmallButton("↑", i > 0) {
                                            moved(ids, c.id, -1)?.let { app.marks.orderChannels(fp, it) }
                                        }
                                        // The down arrow checks the row index against the full id
                                        // list, not the filtered list.
                                        SmallButton("↓", i < ids.lastIndex) {
                                            moved(ids, c.id, 1)?.let { app.marks.orderChannels(fp, it) }
                                        }
                                        if (guest && c.shown) {
                                            SmallButton(w.common.hideForOnly(who ?: "")) {
                                                // The channel is hidden only for this fingerprint,
                                                // and its title goes with it.
                                                app.library.hideChannelForProfile(group.id, c.id, c.title, fp)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}
