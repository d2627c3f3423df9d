/*
 * Builds the screen for managing live groups and channels, plus hidden VOD categories, for one
 * playlist at a time. It returns early for a kids PIN gate, for no playlists, and until the
 * playlist's catalog is ready with a fingerprint. After that it shows either the group list or,
 * once a group is opened, that group's channels. Hiding and showing go through setGroupShown and
 * setChannelShown, which write local marks or clear profile hides keyed by the fingerprint.
 * Renaming in any list stores a title and a save callback that drive one shared popup prompt.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.lineup.ManageLineup
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.titleCase
import tv.lorvizo.words.W

private const val MANAGE_PAGE = 150

@Composable
fun ManageGroups(app: AppState, onBack: () -> Unit) {
    val playlists = app.playlists
    // Starts on the current playlist; if that id is gone or null, the next line falls back to the
    // first playlist.
    var playlistId by remember { mutableStateOf(app.current?.id) }
    val playlist = playlists.firstOrNull { it.id == playlistId } ?: playlists.firstOrNull()
    
    // The opened group is kept on the app state.
    var groupId: String? by app::manageGroup
    // The title shown in the prompt and the callback that stores the new name; null means no
    // prompt is open.
    var renaming by remember { mutableStateOf<Pair<String, (String?) -> Unit>?>(null) }
    var renameText by remember { mutableStateOf("") }
    
    val profile = app.account.profile
    // Only a signed-in profile is named.
    val signedInProfile = profile?.name?.takeIf { app.account.signedIn }
    val scope = rememberCoroutineScope()

    // Kids with a parental PIN must unlock before managing groups.
    val locked = app.kids && app.parental.state.hasPin

    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // With a group open, Back closes the group and stays on this screen; otherwise it leaves
        // through onBack.
        Back(label = if (groupId != null) {
            W.playlists.groups
        } else {
            W.common.liveTv
        }) { if (groupId != null) groupId = null else onBack() }
    }
    
    // The gate holds until app.managePinIn is set, and the return skips everything below,
    // including the Back row's target content.
    if (locked && !app.managePinIn) {
        SettingsCard(
            note = W.playlists.kidsGroupsNeedPin
        ) {
            PinGate(
                app = app,
                who = signedInProfile
            )
        }
        return
    }
    
    if (playlist == null) {
        SettingsCard(
            note = W.playlists.noPlaylistsYetDetailMac
        ) { EmptyHint("📃", W.playlists.addPlaylistsForYourPrivateTv) }
        return
    }
    
    val catalog = app.catalogOf(playlist)
    val ready = catalog?.state?.value as? Catalog.State.Ready
    // With no catalog the fingerprint is empty, so the check below keeps the loading card up.
    val fingerprint = catalog?.sourceFp ?: ""
    
    // Switching playlists also clears the open group, since group ids belong to one playlist.
    if (playlists.size > 1 && groupId == null) {
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            playlists.forEach { item ->
                PillButton(
                    label = item.name,
                    onClick = {
                        playlistId = item.id
                        groupId = null
                    },
                    primary = item.id == playlist.id
                )
            }
        }
    }
    
    if (ready == null || fingerprint.isEmpty()) {
        SettingsCard(
            note = W.playlists.groupsShowOnceLoaded(playlist.name)
        ) { LoadingMark() }
        return
    }
    
    val limits = app.limits
    // Adult groups and channels are worked out afresh, minus those the library marks not adult for
    // this fingerprint, and copied into the lists below.
    val adultSet = AdultContent.of(
        ready.groups,
        ready.channels,
        app.library.notAdult(fingerprint)
    )
    val allGroups = ready.groups.map { group -> group.copy(adult = group.id in adultSet.groups) }
    val allChannels = ready.channels.map { channel -> channel.copy(adult = channel.id in adultSet.channels) }
    
    val items = app.store.items
    val groupMarks = app.marks.groups(fingerprint)
    val channelMarks = app.marks.channels(fingerprint)
    // The predicate tells whether a group is hidden for the profile by key "live/<group id>" in
    // this fingerprint's hidden set. It is remembered on limits and fingerprint so it is rebuilt
    // only when one of them changes.
    val managed = ManageLineup.groups(
        allGroups, allChannels, groupMarks, channelMarks, limits.adult,
        remember(limits, fingerprint) {
            { id: String -> "live/$id" in limits.hidden[fingerprint].orEmpty() }
        }
    )
    // Hiding for a profile needs both the permission and a signed-in profile.
    val canHide = app.canHideForProfile && signedInProfile != null
    // A stale or null groupId finds no match, so the group list is shown instead.
    val group = managed.firstOrNull { it.id == groupId }
    
    // Keyed on the playlist, so switching playlists resets the section to Live and clears the
    // search.
    var bulkSection by remember(playlist.id) { mutableStateOf(BulkSection.Live) }
    var bulkQuery by remember(playlist.id) { mutableStateOf("") }
    
    if (group == null) {
        // The bulk manager is never shown in kids mode or when no groups are managed.
        if (!app.kids && managed.isNotEmpty()) {
            SettingsCard {
                BulkManager(
                    groups = managed,
                    catalog = catalog,
                    limits = limits,
                    app = app,
                    fingerprint = fingerprint,
                    bulkSection = bulkSection,
                    bulkQuery = bulkQuery,
                    bulkSectionChange = {
                        bulkSection = it
                        bulkQuery = ""
                    },
                    searchChange = { bulkQuery = it },
                    scope = scope
                )
            }
        }
        SettingsCard(
            W.common.manageGroupsAndChannels,
            W.playlists.manageGroupsHelpMac
        ) {
            val kind = bulkSection.kind
            // A section with a VOD kind lists VOD categories; the Live section has none and lists
            // live groups.
            if (kind != null) VodGroupList(kind, catalog, app, fingerprint, bulkQuery) { group ->
                renaming = group.title to { name -> app.markVodGroupOf(fingerprint, kind, group.id) { it.copy(name = name) } }
                renameText = group.title
            } else GroupList(
                groups = managed,
                playlist = playlist,
                bulkSection = bulkSection,
                bulkQuery = bulkQuery,
                who = signedInProfile,
                app = app,
                fingerprint = fingerprint,
                canHide = canHide,
                open = { openGroup(app, app, it) },
                rename = { group ->
                    renaming = group.title to { name -> app.marks.group(fingerprint, group.id) {
                        it.copy(name = name)
                    } }
                    renameText = group.title
                },
                setShown = { group: ManageLineup.Group, shown: Boolean ->
                    setGroupShown(app, fingerprint, group, shown)
                }
            )
        }
        // Hidden VOD categories; ids no longer in the catalog are skipped.
        val vodTitles = catalog.vodCategories.value.associate { it.id to it.title.titleCase() }
        // For each kind, local hides from the VOD marks are merged with server hides whose key
        // starts with the kind's section and a slash. For example "<section>/12" becomes "12".
        // Only ids with a title in the catalog are kept, each flagged by where it was hidden.
        val vodHidden: List<HiddenVod> = listOf(VodKind.Movie, VodKind.Series).flatMap { kind ->
            val local = VodGroups.hiddenIds(app.vodMarksOf(fingerprint, kind))
            val server = limits.hidden[fingerprint].orEmpty()
                .filter { it.startsWith("${VodGroups.section(kind)}/") }
                .map { it.substringAfter('/') }
                .toSet()
            (local + server).filter { it in vodTitles }.map { id ->
                HiddenVod(kind, id, vodTitles.getValue(id), local.contains(id), server.contains(id))
            }
        }
        if (vodHidden.isNotEmpty()) {
            SettingsCard(W.live.hiddenGroups) {
                HiddenGroupsList(
                    vod = vodHidden,
                    app = app,
                    fingerprint = fingerprint,
                    scope = scope
                )
            }
        }
    } else {
        // Channel keys add the group, as "live/<group id>/<channel id>", and the predicate is
        // rebuilt when the group changes.
        val channels = ManageLineup.channels(
            group.id, allChannels, channelMarks, limits.adult,
            remember(limits, fingerprint, group) {
                { id: String -> "live/${group.id}/$id" in limits.hidden[fingerprint].orEmpty() }
            }
        )
        // The channel ids are passed on in the order ManageLineup returned them.
        val ids = channels.map { it.id }
        SettingsCard(title = group.title, note = W.playlists.manageChannelsHelpMac) {
            ChannelList(
                channels = channels,
                groupID = group.id,
                who = signedInProfile,
                app = app,
                fingerprint = fingerprint,
                group = group,
                channelOrder = ids,
                canHide = canHide,
                renaming = {
                    renaming = it.title to { name -> app.marks.channel(fingerprint, it.id) {
                        progress -> progress.copy(name = name)
                    } }
                    renameText = it.title
                },
                setShown = { channel: ManageLineup.Channel, shown: Boolean ->
                    setChannelShown(app, fingerprint, group.id, channel, shown)
                }
            )
        }
    }

    // Over the window: in the page it would sit under the list, out of sight.
    renaming?.let { (title, save) ->
        Popup(popupPositionProvider = OverWindow, properties = PopupProperties(focusable = true)) {
            // Done saves and closes; an empty entry saves null, which the hint describes as going
            // back to the original name.
            TextPrompt(
                label = title,
                hint = W.common.leaveEmptyForOriginalName,
                initial = renameText,
                onDone = { name ->
                    save(name.ifEmpty { null })
                    renaming = null
                },
                onDismiss = { renaming = null }
            )
        }
    }
}

/** A popup at the window's top left, so one filling its room covers the window. */
private object OverWindow : PopupPositionProvider {
    /**
     * Zero offset ignores the anchor, so the popup's top left sits at the window's top left.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/**
 * Hiding only writes a local mark. Showing clears whichever hides apply: the local mark if set,
 * and the profile hide keyed "<fp>/live/<group id>".
 */
fun setGroupShown(app: AppState, fp: String, g: ManageLineup.Group, shown: Boolean) {
    if (!shown) {
        app.marks.group(fp, g.id) { it.copy(hidden = true) }
        return
    }
    // Each mark is written only when that hide is actually set.
    if (g.hidden) {
        app.marks.group(fp, g.id) { it.copy(hidden = false) }
    }
    if (g.hiddenForProfile) {
        app.library.unhideForProfile("$fp/live/${g.id}")
    }
}

/**
 * Works like setGroupShown, except the profile key also holds the group, as "<fp>/live/<group
 * id>/<channel id>".
 */
private fun setChannelShown(
    app: AppState,
    fp: String,
    groupId: String,
    c: ManageLineup.Channel,
    shown: Boolean
) {
    if (!shown) {
        app.marks.channel(fp, c.id) { it.copy(hidden = true) }
        return
    }
    if (c.hidden) {
        app.marks.channel(fp, c.id) { it.copy(hidden = false) }
    }
    if (c.hiddenForProfile) {
        app.library.unhideForProfile("$fp/live/$groupId/${c.id}")
    }
}
