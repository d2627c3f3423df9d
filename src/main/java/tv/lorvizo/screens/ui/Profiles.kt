package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.words.w

/** Accent colours you can give a profile, in display order. */
val PROFILE_COLOURS = listOf("violet", "coral", "teal", "amber", "sky", "lime", "rose", "slate")

/** Names a [PROFILE_COLOURS] key in your language (falls back to capitalising an unknown key). */
fun colourName(colour: String): String = when (colour.lowercase()) {
    "violet" -> w.settings.violet
    "coral" -> w.settings.coral
    "teal" -> w.settings.teal
    "amber" -> w.settings.amber
    "sky" -> w.settings.sky
    "lime" -> w.settings.lime
    "rose" -> w.settings.rose
    "slate" -> w.settings.slate
    else -> colour.replaceFirstChar { it.uppercase() }
}

/** Remembers one [ProfileEditor] for the host, wired to the shared app, a scope and the note callback. */
@Composable
fun rememberProfileEditor(app: AppState, onNote: (String) -> Unit): ProfileEditor {
    // remember has no keys, so the editor keeps the first app and onNote it saw for as long as the
    // host stays composed.
    val scope = rememberCoroutineScope()
    return remember { ProfileEditor(app, scope, onNote) }
}

/** Applies new limits to [p] locally, then syncs the account in the background. */
private fun save(app: AppState, p: tv.lorvizo.account.Profile, scope: CoroutineScope,
                 adult: Boolean, lockedOut: Boolean, leave: Boolean) {
    // Local limits change first so the sheet updates at once; the account sync runs afterwards in
    // the caller's scope and is not awaited.
    app.library.setLimits(adult, lockedOut, leave, p.id)
    scope.launch { app.account.sync() }
}

/**
 * The limits sheet for one profile [p]: adult content, locked groups, the leave PIN, bulk hide/show
 * and the groups hidden just for them. Kids profiles are shown read-only.
 */
@Composable
fun WhatTheyCanSee(app: AppState, p: tv.lorvizo.account.Profile, scope: CoroutineScope, onClose: () -> Unit) {
    var note by remember { mutableStateOf<String?>(null) }
    app.store.items // read, so a limits change recomposes this sheet
    val kids = p.kids
    // The rows show these limits, read with the profile's kids flag; the controls below flip
    // rawLimits instead, so only the grown-up values are ever written back by save.
    val limits = app.library.limits(kids, p.id)
    // The profile's limits read as a grown-up's; these are the values the controls change.
    val rawLimits = app.library.limits(false, p.id)

    Modal(onDismiss = onClose, width = 520.dp) {
        Txt(w.account.whatNameCanSee(p.name), style = Hq.Type.title)
        Txt(note ?: if (kids) w.account.kidsStrictest else w.account.limitsMacNote,
            style = Hq.Type.callout, lines = 2)
        Spacer(Modifier.height(10.dp))
        // The body is capped and scrolls on its own, so the Done button below stays in view.
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
        SettingsCard {
            val showAdult = limits.adult
            SettingRow(w.common.adultContent,
                detail = if (kids) w.account.neverOnKids else w.account.adultFlagged,
                value = if (showAdult) w.account.shown else w.account.hidden,
                onClick = {
                    // Turning adult on needs a parental PIN set up first.
                    if (!kids) {
                        // Only switching adult on is gated: rawLimits.adult false means this click
                        // would turn it on. Switching it off never needs a PIN.
                        if (!rawLimits.adult && !app.parental.state.hasPin)
                            note = w.account.setParentalPinFirst
                        else save(app, p, scope, !rawLimits.adult, rawLimits.lockedOut,
                            rawLimits.leaveNeedsPin)
                    }
                })
            SettingRow(w.account.lockedGroups,
                value = if (limits.lockedOut) w.account.leftOut else w.account.pinOpensThem,
                onClick = {
                    if (!kids) save(app, p, scope, rawLimits.adult, !rawLimits.lockedOut, rawLimits.leaveNeedsPin)
                })
            SwitchRow(w.account.leavingNeedsPin, w.account.leavingNeedsPinDetail,
                limits.leaveNeedsPin, onChange = { on ->
                    if (!kids) save(app, p, scope, rawLimits.adult, rawLimits.lockedOut, on)
                })
        }
        // Bulk hide/show for this profile; not offered on kids profiles.
        val bulkHides = app.library.profileHides(p.id)
        val playlists = app.playlists
        // Which playlist's catalog to load. Keyed by the profile so switching profiles resets.
        var bulkPid by remember(p.id) { mutableStateOf<String?>(null) }
        // Section and query also reset per profile, starting on Live with an empty search.
        val bulkSection = remember(p.id) { mutableStateOf(BulkSection.Live) }
        val bulkQuery = remember(p.id) { mutableStateOf("") }
        // Falls back to the first playlist when none is picked yet or the picked id is no longer
        // in the list; null only when there are no playlists.
        val bulkEntry = playlists.firstOrNull { it.id == bulkPid } ?: playlists.firstOrNull()
        val bulkCatDs = bulkEntry?.let { app.catalogOf(it) }
        val bulkCat = bulkCatDs?.state?.value as? Catalog.State.Ready
        val bulkFp = bulkCatDs?.sourceFp
        // Nothing bulk is shown until the catalog is Ready and has a fingerprint, because every
        // own-hide key is prefixed with it.
        if (!kids && bulkEntry != null && bulkCat != null && bulkCatDs != null && !bulkFp.isNullOrEmpty()) {
            SettingsCard {
                // A picker only when there's more than one playlist to choose between.
                if (playlists.size > 1) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top,
                    ) {
                        for (pl in playlists) {
                            // Compares against bulkEntry, not bulkPid, so the fallback playlist
                            // shows as selected before any pick.
                            PillButton(pl.name, { bulkPid = pl.id }, primary = pl.id == bulkEntry.id)
                        }
                    }
                }
                // This profile's own-hide keys under this playlist's fingerprint, section + group id.
                val ownHidden = bulkHides.keys.asSequence()
                    .filter { it.startsWith("$bulkFp/") }
                    .map { it.removePrefix("$bulkFp/") }
                    .toSet()
                val bulkItems = if (bulkSection.value == BulkSection.Live) {
                    val adult = tv.lorvizo.lineup.AdultContent.of(
                        bulkCat.groups, bulkCat.channels, app.library.notAdult(bulkFp))
                    // Adult flags are recomputed here so this profile's notAdult overrides apply
                    // before grouping.
                    val adultGroups = bulkCat.groups.map { it.copy(adult = it.id in adult.groups) }
                    val adultChannels = bulkCat.channels.map { it.copy(adult = it.id in adult.channels) }
                    val groups = tv.lorvizo.lineup.ManageLineup.groups(
                        adultGroups, adultChannels, app.marks.groups(bulkFp), emptyMap(), rawLimits.adult)
                    groups.map { tv.lorvizo.lineup.BulkGroups.Item(it.id, it.title,
                        "live/${it.id}" in ownHidden, it.hidden || (rawLimits.lockedOut && it.locked)) }
                } else {
                    // Every non-Live section is expected to carry a kind; the !! throws if one
                    // doesn't.
                    val kind = bulkSection.value.kind!!
                    val groups = bulkCatDs.bulkGroups(kind, rawLimits.adult,
                        app.vodMarksOf(bulkFp, kind))
                    groups.map { tv.lorvizo.lineup.BulkGroups.Item(it.id, it.title,
                        "${bulkSection.value.key}/${it.id}" in ownHidden,
                        it.hidden || (rawLimits.lockedOut && it.locked)) }
                }
                BulkGroupsBar(
                    section = bulkSection.value,
                    onSection = { bulkSection.value = it },
                    query = bulkQuery.value,
                    onQuery = { bulkQuery.value = it },
                    groups = bulkItems,
                    onApply = { sec, plan ->
                        app.library.bulkHideForProfile(p.id,
                            plan.hide.map { "$bulkFp/${sec.key}/${it.key}" to it.name },
                            plan.show.map { "$bulkFp/${sec.key}/${it.key}" })
                        scope.launch { app.account.sync() }
                    },
                    scopeOf = { n, kind -> w.playlists.bulkScopeProfile(n, kind, p.name) },
                    note = w.playlists.bulkProfileNote,
                )
            }
        }
        // Groups and channels hidden for this profile only; each can be shown again with one click.
        SettingsCard(w.account.hiddenJustForThem) {
            if (bulkHides.isEmpty()) SettingRow(w.account.nothingHiddenForThem, w.account.rightClickToHide)
            for ((key, name) in bulkHides) {
                // A key with more than three '/'-separated parts is a channel, otherwise a group.
                val channel = key.split('/').size > 3
                // For example, "fp/live/12" splits into three parts and is a group; a fourth part
                // makes it a channel.
                SettingRow(name, if (channel) w.account.hiddenChannel else w.account.hiddenGroup,
                    w.account.showAgain, onClick = {
                        if (!kids) {
                            app.library.unhideForProfile(key, p.id)
                            scope.launch { app.account.sync() }
                        }
                    })
            }
        }

        }   // scrollable body
        Spacer(Modifier.height(12.dp))
        PillButton(w.common.done, onClick = onClose)
    }
}
