/*
 * Shows a modal where the user picks which channels appear on home, and ties it to the app state.
 * HomeChannelPicker closes the picker when kids mode is on or the profile or channel sources
 * differ from when it opened. Otherwise it builds the groups, the current picks and the suggested
 * groups, plus callbacks that save toggles, play a channel or report how many stations were added.
 * ChannelPicker keeps only the chosen group, the query and the typing flag itself, and takes the
 * picked set from its caller. While its search field has focus, a shared TextEntry counter is
 * raised; the field also takes focus shortly after opening unless input is touch.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.W

@Composable
internal fun HomeChannelPicker(app: AppState) {
    // Captured once on first composition, so later passes compare the live profile against the one
    // the picker opened with.
    val pickerProfile = remember { app.account.profileId }
    // Each source becomes an entry id paired with its catalog's sourceFp; list equality compares
    // these pairs in order.
    val sources = app.homeChannelSources().map { (entry, catalog) -> entry.id to catalog.sourceFp }
    val pickerSources = remember { sources }
    // The picker only stays open for the profile and sources it was opened with.
    if (app.kids || pickerProfile != app.account.profileId || sources != pickerSources) {
        // Closing runs from an effect rather than during composition, and the return skips
        // everything below for this pass.
        LaunchedEffect(Unit) { app.closeHomePicker(false) }
        return
    }
    // Collecting each source's state only subscribes this composable, so any state change
    // recomposes it; the values are discarded.
    app.homeChannelSources().forEach { it.second.state.collectAsState().value }
    // A snapshot of every source's current state, used below as a remember key so groups rebuild
    // when any source changes.
    val seriesSignature = app.homeChannelSources().map { it.second.state.value }
    val groups = remember(seriesSignature, app.store.items, app.account.profileId, app.homeMixes, app.current, app.homeCopyRevision) { app.homeChannelGroups() }
    val picked = app.homePicked(groups)
    // Whether each touched station was already picked before its first toggle.
    var initialPicked by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Keyed on groups alone, so the suggestions stay fixed while the user toggles stations.
    val autoSuggested = remember(groups) {
        // The groups the on-now row takes channels from, as the picker's starting suggestions.
        val sizes = app.homeStart(groups, forPicker = true).size.perGroup
        // Sizes line up with groups by position, and a missing index counts as zero; with sizes
        // [3, 0] and three groups, only the first group's key is kept.
        groups.filterIndexed { i, _ -> sizes.getOrElse(i) { 0 } > 0 }.map { it.key }.toSet()
    }
    val toggleAndPersist: (HomeChannelGroup, SourceChannel, Boolean) -> Unit = remember(picked, app) {
        { group, channel, on ->
            val key = group.station(channel)
            // Only the first toggle of a station is recorded: a station picked at open, turned off
            // and on again, keeps true here.
            if (key !in initialPicked) initialPicked = initialPicked + (key to (key in picked))
            app.setHomePicked(group, channel, on)
        }
    }
    val watchChannel: (HomeChannelGroup, SourceChannel) -> Unit = remember(groups, app) {
        { group, channel ->
            val all = groups.flatMap { g -> g.channels.map { g.entry to it } }.distinctBy { it.first.id to it.second.id }
            // When the channel is not found, the -1 is raised to 0 below and playback starts at
            // the first pair.
            val index = all.indexOfFirst { (entry, item) -> entry.id == group.entry.id && item.id == channel.id }
            app.closeHomePicker()
            app.playFromResults(Page.Home, all, index.coerceAtLeast(0))
        }
    }
    val closePicker: () -> Unit = remember(app) { { app.closeHomePicker() } }
    val donePicker: () -> Unit = remember(app, picked) {
        {
            // Counts stations that were off before their first toggle and are on now: off then on
            // counts, on then off then on does not, off then on then off does not.
            val added = initialPicked.count { (key, was) -> !was && key in picked }
            app.say(W.home.addedToYourChannels(added))
            app.closeHomePicker()
        }
    }
    ChannelPicker(
        groups = groups,
        suggestedGroups = autoSuggested,
        selected = picked,
        onPicked = toggleAndPersist,
        onWatch = watchChannel,
        onClose = closePicker,
        onDone = donePicker,
    )
}

@Composable
internal fun ChannelPicker(
    groups: List<HomeChannelGroup>,
    suggestedGroups: Set<String>,
    selected: Set<String>,
    onPicked: (HomeChannelGroup, SourceChannel, Boolean) -> Unit,
    onWatch: (HomeChannelGroup, SourceChannel) -> Unit,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    var group by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var typing by remember { mutableStateOf(false) }
    val search = remember { FocusRequester() }
    // When groups come from more than one distinct fp, each group row also shows its entry name.
    val multiplePlaylists = remember(groups) { groups.map { it.fp }.distinct().size > 1 }
    DisposableEffect(typing) {
        // Capturing typing at effect start makes dispose decrement only when this run incremented;
        // each focus change disposes the old run and starts a new one.
        val owned = typing
        if (owned) TextEntry.open++
        onDispose { if (owned) TextEntry.open-- }
    }
    // Without a query only the chosen group is shown, or the suggested groups when none is chosen.
    val candidates = remember(groups, suggestedGroups, group, query) {
        // A non-blank query searches all groups, matching the trimmed text case-insensitively in a
        // channel name or its group title; a query of " news " matches "News 24". distinctBy keeps
        // the first pair for each station.
        groups
            .filter { g ->
                query.isNotBlank() || (if (group == null) g.key in suggestedGroups else g.key == group)
            }
            .flatMap { g ->
                g.channels
                    .filter { c ->
                        query.isBlank() || c.name.contains(query.trim(), ignoreCase = true) || g.title.contains(query.trim(), ignoreCase = true)
                    }
                    .map { g to it }
            }
            .distinctBy { (g, c) -> g.station(c) }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Leaves a 24dp margin each side, capped at 1040dp: a 800dp screen gives 752dp and a
        // 1200dp screen gives 1040dp.
        val width = (maxWidth - 48.dp).coerceAtMost(1040.dp)
        val height = (maxHeight - 100.dp).coerceAtMost(720.dp)
        Modal(onClose, width, true) {
            val keyHandler = remember(onClose) {
                { event: KeyEvent ->
                    event.type == KeyEventType.KeyDown &&
                            when (event.key) {
                                // Only key-down events are handled; other keys and key-up events
                                // return false and pass on. As a preview handler it runs before
                                // the text field sees the key.
                                Key.Back, Key.Escape, Key.Menu -> { onClose(); true }
                                else -> false
                            }
                }
            }
            Column(Modifier.height(height).onPreviewKeyEvent(keyHandler)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    Txt(W.home.pickYourChannels, Hq.Type.title, Modifier.weight(1f))
                    Txt(W.home.picked(selected.size), Hq.Type.callout)
                    PillButton(W.common.done, onDone)
                }
                Box(
                    Modifier.padding(vertical = 12.dp).fillMaxWidth()
                        .background(Hq.Colors.surface, Hq.Shapes.control)
                        .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The Box stacks this hint under the text field, so it shows only while the
                    // query is empty.
                    if (query.isEmpty()) Txt(W.common.search, Hq.Type.body)
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(search).onFocusChanged { typing = it.isFocused },
                        textStyle = Hq.Type.body,
                        singleLine = true,
                        cursorBrush = SolidColor(Hq.Colors.accent),
                    )
                }
                // A 752dp modal gets the 190dp pane; below 650dp the pane narrows to 130dp.
                val groupPane = if (width < 650.dp) 130.dp else 190.dp
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    LazyColumn(Modifier.width(groupPane), contentPadding = PaddingValues(bottom = 96.dp)) {
                        item {
                            // Picking a row also clears the query, because any non-blank query
                            // would override the group filter.
                            ListRow(group == null, false, { group = null; query = "" }) {
                                Txt(W.home.allSuggestions, Hq.Type.body)
                            }
                        }
                        items(groups, key = { it.key }) { g ->
                            ListRow(g.key == group, false, { group = g.key; query = "" }) {
                                Txt(g.title, Hq.Type.body)
                                if (multiplePlaylists) Txt(g.entryName, Hq.Type.callout)
                            }
                        }
                    }
                    if (candidates.isEmpty()) {
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            // Also shown with an empty query when the chosen group or the
                            // suggestions hold no channels.
                            Txt(W.library.nothingFoundFor(query), Hq.Type.callout)
                        }
                    } else {
                        LazyVerticalGrid(
                            GridCells.Adaptive(170.dp),
                            Modifier.weight(1f),
                            contentPadding = PaddingValues(bottom = 96.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The card reports whether the station was on; the picker's callback takes the new state.
                            val card = ChannelPickerItem(candidates, selected, { g, c, wasOn -> onPicked(g, c, !wasOn) }, onWatch, multiplePlaylists)
                            // The card is built once per grid scope and called with each index
                            // into candidates.
                            items(candidates.size, key = { i -> candidates[i].let { (g, c) -> g.channelKey(c) } }) { i ->
                                with(card) { invoke(i) }
                            }
                        }
                    }
                }
            }
        }
    }
    // Keyed on the input style, so switching between touch and other input reruns the effect.
    val touch = LocalInputStyle.current == InputStyle.Touch
    LaunchedEffect(touch) {
        if (touch) return@LaunchedEffect
        delay(100)
        // The short delay lets the field attach first, and any exception thrown by requestFocus is
        // caught and ignored.
        runCatching { search.requestFocus() }
    }
}
