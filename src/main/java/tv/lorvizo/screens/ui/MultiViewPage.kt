/*
 * Shows several live channels at once (at most four screens) and keeps their players, sound and
 * layout in step. The shared state is one MultiView held in AppState.multi. Screen 0 wraps the
 * primary live session and player (own = false), and each added screen owns a muted engine and
 * session of its own. The picker and tile menu call addScreen, playOn, soundTo, makeBig,
 * removeScreen and leaveMultiView, which edit that state. MultiViewPage reads it back and draws
 * each tile at the rectangle layoutRects gives for its index. dropScreen keeps the big and sound
 * indices valid as screens are removed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.ViewQuilt
import androidx.compose.material.icons.rounded.VolumeUp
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.controls.Hints
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.screens.player.ContainedPlayer
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.PictureMode
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

/** What the screens other than [except] are showing, as connection-and-channel keys — a channel
 *  id alone is not unique when several connections are in play. */
private fun channelKeysBut(mv: MultiView, app: AppState, except: Int): Set<String> =
    mv.screens.withIndex().mapNotNull { (i, s) ->
        if (i == except) return@mapNotNull null
        // Screens with no channel add no key; a key is the screen's own catalog fingerprint for
        // added screens, or the app's playing fingerprint for the primary, falling back to
        // catalog.sourceFp, followed by "/" and the channel id.
        val channel = s.session.channel ?: return@mapNotNull null
        "${if (s.own) s.sourceCatalog?.sourceFp ?: app.catalog.sourceFp else app.playingSourceFp ?: app.catalog.sourceFp}/${channel.id}"
    }.toSet()

/** Add a screen playing [channel], opening Multi-view if it is not open yet. */
internal fun AppState.addScreen(channel: SourceChannel, layout: MultiView.Layout? = null) =
    addScreen(liveRowOf(channel), layout)

internal fun AppState.addScreen(row: AppState.LiveRow, layout: MultiView.Layout? = null) {
    if (!ordinaryAllowed) return
    val channel = row.channel
    // With nothing playing there is no primary to pair with, so no MultiView is created.
    if (live.channel == null) {
        // Nothing is playing yet — just watch it.
        watchLive(row)
        return
    }
    // The first call wraps the current live session and player as screen 0 with own = false, so
    // the later checks and removals treat it as the primary rather than as a contained screen.
    val mv = multi ?: MultiView(MultiView.Screen(live, player, own = false,
        sourceCatalog = playingCatalog())).also { multi = it }
    // The layout is applied before the duplicate and size checks, so an add that is then refused
    // still changes the layout.
    if (layout != null) mv.layout = layout
    // Refuse a channel that is already on a screen.
    if (row.key in channelKeysBut(mv, this, -1)) { say(w.live.alreadyOnAScreen(channel.name)); return }
    if (mv.screens.size >= 4) { say(w.live.fourScreensAtMost); return }
    val engine = ContainedPlayer(platform.newEngine()) { ordinaryAllowed }
    // A new session starts muted, so only the screen chosen by soundTo is heard.
    val session = LiveSession(engine, log, scope) { mediaLease() }.apply { setMuted(true) }
    // The first free slot rather than the count of screens ever made, so removing a screen and
    // adding another never gives two screens the same slot.
    val slot = (1..8).first { n -> mv.screens.none { it.slot == n } }
    mv.screens += MultiView.Screen(session, engine, own = true, slot = slot, sourceCatalog = row.catalog)
    // The new screen is the last one, so its index is lastIndex.
    playOn(mv.screens.lastIndex, row)
    filled = true
    log.add("multi-view: ${mv.screens.size} screens, ${channel.name} added (${mv.layout.label})")
    // The hint is given only once, when the count reaches exactly three.
    if (mv.screens.size == 3)
        say(w.live.eachScreenIsAConnection)
}

internal fun AppState.startMultiView() {
    if (!ordinaryAllowed) return
    if (live.channel == null) return
    val mv = multi ?: MultiView(MultiView.Screen(live, player, own = false,
        sourceCatalog = playingCatalog())).also { multi = it }
    filled = true
    // Setting choosing to the screen count puts ChannelPicker in adding mode, because it treats
    // any index past the last screen as a new one.
    mv.choosing = mv.screens.size // open the picker
}

internal fun AppState.playOn(i: Int, channel: SourceChannel) = playOn(i, liveRowOf(channel))

internal fun AppState.playOn(i: Int, row: AppState.LiveRow) {
    if (!ordinaryAllowed) return
    // Outside Multi-view this is ordinary playback.
    val mv = multi ?: return play(row)
    val screen = mv.screens.getOrNull(i) ?: return
    val channel = row.channel
    // The primary is retuned through play, so it keeps the primary player's own path.
    if (!screen.own) {
        screen.sourceCatalog = row.catalog
        play(row) // slot 0 plays the primary
        return
    }
    // With no source, the screen's catalog and settings are left as they were.
    val source = row.catalog.source ?: return // nothing to tune with
    screen.sourceCatalog = row.catalog
    // The extra screens get the same buffering, freeze recovery and player options as the primary.
    screen.session.bufferMs = prefs.bufferMs
    screen.session.recovery = prefs.freezeRecovery
    screen.session.options = playerOptions()
    screen.session.play(
        channel,
        resolve = { source.resolveStream(channel.stream) },
        archive = if (channel.archiveHours > 0) { at ->
            source.resolveArchive(channel.id, channel.stream, at, nowMillis() / 1000 - at)
        } else null,
        connection = PictureConnection(screen.slot) { row.catalog.source },
    )
    // Each tune on an added screen is recorded in the library as watched.
    library.watched(channel.id, channel.name, row.fp)
}

internal fun AppState.soundTo(i: Int) {
    if (!ordinaryAllowed) return
    val mv = multi ?: return
    if (i !in mv.screens.indices) return
    mv.sound = i
    // Every screen but i is muted, and i is muted too when the app is muted. Example: i = 1 with
    // muted false leaves only screen 1 audible.
    mv.screens.forEachIndexed { n, s -> s.session.setMuted(n != i || muted) }
}

internal fun AppState.removeScreen(i: Int) {
    val mv = multi ?: return
    // The last screen is never removed here; returning to one screen goes through leaveMultiView.
    if (mv.screens.size <= 1) return
    if (i !in mv.screens.indices) return
    if (!mv.screens[i].own) {
        // Slot 0 is the primary player — rather than tearing it down, the next screen's channel
        // moves into it and that screen goes.
        val other = mv.screens[1]
        val channel = other.session.channel
        if (channel != null) play(channel, sourceCatalog = other.sourceCatalog ?: catalog)
        dropScreen(1)
    } else dropScreen(i)
    // With one screen left, Multi-view closes; otherwise the sound is reapplied so the mute flags
    // match the shifted indices.
    if (mv.screens.size == 1) leaveMultiView() else soundTo(mv.sound.coerceAtMost(mv.screens.lastIndex))
}

/** Remove a screen, stopping and releasing its session so its engine is not leaked. */
private fun AppState.dropScreen(i: Int) {
    val mv = multi ?: return
    val removed = mv.screens.removeAt(i)
    removed.session.stop(); removed.session.release()
    // Removal shifts later screens down one, so a big index above i follows its screen. Example:
    // four screens with big = 3; removing 1 gives big = 2, while removing 3 leaves three screens
    // and resets big to 0.
    if (mv.big > i) mv.big-- else if (mv.big >= mv.screens.size) mv.big = 0
    // The sound index follows the same rule as big.
    if (mv.sound > i) mv.sound-- else if (mv.sound >= mv.screens.size) mv.sound = 0
    log.add("multi-view: a screen removed, ${mv.screens.size} left")
}

internal fun AppState.leaveMultiView() {
    val mv = multi ?: return
    // The screen with the sound moves to the primary player; the contained screens go.
    val primary = mv.screens.getOrNull(mv.sound)
    // Only an added screen needs moving. If the sound was already on screen 0, the primary keeps
    // playing what it has.
    if (primary?.own == true) {
        val channel = primary.session.channel
        if (channel != null) play(channel, sourceCatalog = primary.sourceCatalog ?: catalog)
    }
    // Screens are dropped from the end, so the primary at index 0 is never released.
    while (mv.screens.size > 1) dropScreen(mv.screens.lastIndex)
    multi = null
    // soundTo may have muted the primary, so its mute state is set back to the app's.
    live.setMuted(muted)
    log.add("multi-view: left")
}

/** Zapping changes the channel on the screen that has the sound. */
internal fun AppState.zapScreen(delta: Int) {
    if (!ordinaryAllowed) return
    val mv = multi ?: return
    val screen = mv.screens.getOrNull(mv.sound) ?: return
    val channel = screen.session.channel ?: return
    // The fingerprint is chosen the same way as in channelKeysBut, so the key matches the list
    // rows.
    val curFp = if (screen.own) screen.sourceCatalog?.sourceFp ?: catalog.sourceFp
        else playingSourceFp ?: catalog.sourceFp
    // An empty group falls back to the "@all" list.
    val list = liveRows(groupId).ifEmpty { liveRows("@all") }
    // Skip what is already on another screen.
    val taken = channelKeysBut(mv, this, mv.sound)
    // If the current channel is not in the list, stepping starts from the first row.
    val start = list.indexOfFirst { it.key == "$curFp/${channel.id}" }.coerceAtLeast(0)
    // Each other row is tried at most once, and mod keeps the index in range for negative deltas.
    // Example: five rows, start 0, delta -1 gives index 4. An empty list skips the loop entirely.
    for (step in 1..list.size) {
        val next = list[(start + delta * step).mod(list.size)]
        if (next.key !in taken) { playOn(mv.sound, next); return }
    }
}

/** The screens of Multi-view placed by the chosen layout, with the tile menu and the channel
 *  picker over them. */
@Composable
fun MultiViewPage(app: AppState, modifier: Modifier = Modifier) {
    val mv = app.multi ?: return
    BoxWithConstraints(modifier.background(Color.Black)) {
        // Rectangles are indexed by screen index, not by drawing order.
        val rects = layoutRects(mv, maxWidth, maxHeight)
        // The big one first, so the smaller ones are drawn over it.
        val order = listOf(mv.big) + mv.screens.indices.filter { it != mv.big }
        order.forEach { i ->
            val screen = mv.screens.getOrNull(i) ?: return@forEach
            val r = rects.getOrNull(i) ?: return@forEach
            val hover = remember { MutableInteractionSource() }
            Box(Modifier
                .offset(r.x, r.y).size(r.w, r.h).padding(2.dp)
                .hinted(Hints.soundHere(), mv.focused == i) { mv.menuFor = i }
                .border(2.dp, if (i == mv.focused && mv.screens.size > 1) Hq.Colors.accent else Color.Transparent)
                .onPointerEvent(PointerEventType.Move) { mv.focused = i }
                .hoverable(hover)
                .onPointerEvent(PointerEventType.Press) { e ->
                    if (e.buttons.isSecondaryPressed) {
                        e.changes.first().position
                        mv.menuFor = i
                    }
                }
                .then(if (LocalInputStyle.current == InputStyle.Touch) Modifier.menuClick { mv.menuFor = i } else Modifier)
                .combinedClickable(
                    interactionSource = hover, indication = null,
                    onDoubleClick = { app.makeBig(i) },
                    onClick = { app.soundTo(i) },
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the primary follows the app's picture mode; added screens always use Fit.
                screen.player.Picture(Modifier.fillMaxSize(),
                    mode = if (i == 0) app.pictureMode else PictureMode.Fit)
                TileLabel(mv, i, Modifier.align(Alignment.TopStart).padding(8.dp))
            }
        }
        mv.menuFor?.let { TileMenu(app, mv, it, IntOffset(24, 70)) { mv.menuFor = null } }
        // A negative choosing means the picker is closed.
        if (mv.choosing >= 0) ChannelPicker(app, mv)
    }
}

@Composable
private fun TileLabel(mv: MultiView, i: Int, modifier: Modifier) {
    val screen = mv.screens.getOrNull(i) ?: return
    val status by screen.session.status.collectAsState()
    val channel = screen.session.channel ?: return
    // Recovering reasons with these prefixes show the freeze text and any other reason the retry
    // text; statuses not listed add no suffix.
    val state = when (val s = status) {
        is LiveSession.Status.Tuning -> w.player.tuning
        is LiveSession.Status.Recovering ->
            if (s.reason.startsWith("picture froze") || s.reason.startsWith("stream stalled")) w.live.fixingAFreeze else w.live.tryingAgain
        is LiveSession.Status.Failed -> w.live.couldntPlayIt; else -> null
    }
    Row(modifier.clip(Hq.Shapes.pill).background(Color(0xAA000000))
        .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The speaker icon marks the screen that has the sound.
        if (i == mv.sound) Icon(Icons.Rounded.VolumeUp, null, Modifier.size(14.dp), Color.White)
        // listOfNotNull drops a null state, giving "number name" or "number name · state".
        Txt(listOfNotNull("${channel.number} ${channel.name}", state).joinToString(" · "),
            Hq.Type.caption, color = Color.White)
    }
}

internal fun AppState.makeBig(i: Int) {
    if (!ordinaryAllowed) return
    val mv = multi ?: return
    // The grid has no big screen, so promoting one switches to the big-and-small layout.
    if (mv.layout == MultiView.Layout.Grid) mv.layout = MultiView.Layout.BigAndSmall
    mv.big = i
    // The promoted screen also takes the sound.
    soundTo(i)
}

@Composable
private fun TileMenu(app: AppState, mv: MultiView, i: Int, at: IntOffset, onDismiss: () -> Unit) {
    val channel = mv.screens.getOrNull(i)?.session?.channel
    HqMenu(at, onDismiss, app::watchingMenuKey) {
        MenuHeader(w.live.screenNumber(i + 1), channel?.let { "${it.number} ${it.name}" })
        MenuDivider()
        if (i != mv.sound) MenuItem(w.live.soundFromThisScreen, Icons.Rounded.VolumeUp) { app.soundTo(i); onDismiss() }
        MenuItem(w.live.changeChannelMenu, Icons.Rounded.SwapHoriz) { mv.choosing = i; onDismiss() }
        // The add item disappears at four screens, matching the cap in addScreen.
        if (mv.screens.size < 4) MenuItem(w.live.addAScreenMenu, Icons.Rounded.Add) { mv.choosing = mv.screens.size; onDismiss() }
        if (mv.layout != MultiView.Layout.Grid && i != mv.big) MenuItem(w.live.makeItTheBigOne, Icons.Rounded.OpenInFull) { app.makeBig(i); onDismiss() }
        // Sound moves first, because leaveMultiView carries the sound screen's channel into the
        // primary.
        MenuItem(w.live.fillTheWindowWithIt, Icons.Rounded.Fullscreen) { app.soundTo(i); app.leaveMultiView(); onDismiss() }
        MenuItem(w.live.removeThisScreen, Icons.Rounded.Close) { app.removeScreen(i); onDismiss() }
        MenuDivider()
        MenuHeader(w.live.layout)
        MultiView.Layout.entries.forEach { l ->
            val icon = when (l) {
                MultiView.Layout.BigAndSmall -> Icons.Rounded.ViewQuilt
                MultiView.Layout.Grid -> Icons.Rounded.GridView
                MultiView.Layout.Corner -> Icons.Rounded.PictureInPictureAlt
            }
            MenuItem(l.label, icon, selected = mv.layout == l) { mv.layout = l; onDismiss() }
        }
        // Corner choices are offered only while the corner layout is active.
        if (mv.layout == MultiView.Layout.Corner) {
            listOf(w.live.topLeft to Alignment.TopStart, w.live.topRight to Alignment.TopEnd,
                w.live.bottomLeft to Alignment.BottomStart, w.live.bottomRight to Alignment.BottomEnd
            ).forEach { (label, a) -> MenuItem(w.live.smallOnes(label), selected = mv.corner == a) { mv.corner = a; onDismiss() } }
        }
    }
}

/** Add a screen or change the channel on one — a filterable list that leaves out what the other
 *  screens are already showing. */
@Composable
private fun ChannelPicker(app: AppState, mv: MultiView) {
    // Adding mode is when choosing points past the last screen.
    val adding = mv.choosing >= mv.screens.size
    var filter by remember { mutableStateOf("") }
    // Excluding the screen being changed keeps its current channel listed; when adding, no screen
    // is excluded.
    val taken = channelKeysBut(mv, app, mv.choosing)
    // A row matches when its name contains the filter, ignoring case, or its number equals the
    // trimmed filter. Example: " 12 " matches channel 12.
    val list = app.liveRows(app.groupId).ifEmpty { app.liveRows("@all") }.filter { row ->
        row.key !in taken
            && (filter.isBlank() || row.channel.name.contains(filter, true)
                || row.channel.number.toString() == filter.trim())
    }
    // The counter is raised while the picker is shown and lowered when it leaves composition, so
    // the two always pair.
    DisposableEffect(Unit) { TextEntry.open++; onDispose { TextEntry.open-- } }
    val focus = remember { FocusRequester() }
    // runCatching absorbs the exception requestFocus throws if the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Dismissing closes the picker. If startMultiView opened it and nothing was added, the lone
    // screen ends Multi-view.
    Modal({ mv.choosing = -1; if (mv.screens.size == 1) app.leaveMultiView() }, width = 420.dp) {
        Txt(if (adding) w.live.addAScreen else w.live.changeChannelOnScreen(mv.choosing + 1),
            Hq.Type.title)
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().clip(Hq.Shapes.control)
            .background(Hq.Colors.surface)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
            .padding(horizontal = 10.dp, vertical = 9.dp), contentAlignment = Alignment.TopStart
        ) {
            if (filter.isEmpty()) Txt(w.live.channelNameOrNumber, Hq.Type.body, color = Hq.Colors.textTertiary)
            BasicTextField(filter, { filter = it }, Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = Hq.Type.body, singleLine = true,
                cursorBrush = SolidColor(Hq.Colors.accent))
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.height(360.dp)) {
            // At most 500 rows are listed, keyed by the connection-and-channel key, which is
            // unique across connections.
            items(list.take(500), key = { it.key }) { row ->
                Row(Modifier.fillMaxWidth().clickable {
                        if (adding) app.addScreen(row) else app.playOn(mv.choosing, row)
                        // Resetting choosing to -1 closes the picker after either action.
                        mv.choosing = -1
                    }
                    .padding(vertical = 7.dp, horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Txt("${row.channel.number}", Hq.Type.caption, Modifier.width(46.dp), Hq.Colors.textTertiary)
                    Txt(row.channel.name, Hq.Type.body, Modifier.weight(1f))
                }
            }
        }
    }
}

/** Where each screen sits, as offsets from the top-left. */
private fun layoutRects(mv: MultiView, width: Dp, height: Dp): List<Rect> {
    val n = mv.screens.size
    // A single screen fills the whole area in every layout.
    if (n == 1) return listOf(Rect(0.dp, 0.dp, width, height))
    return when (mv.layout) {
        MultiView.Layout.BigAndSmall -> {
            // The small ones share the width equally, with a height of 16:9 capped at a third.
            // Example: 1600×900 with three screens gives smalls of 800×300 at y = 600 and a big of
            // 1600×600.
            val smallW = width / (n - 1)
            val smallH = minOf(smallW * 9f / 16f, height / 3)
            val out = MutableList(n) { Rect(0.dp, 0.dp, 0.dp, 0.dp) }
            out[mv.big] = Rect(0.dp, 0.dp, width, height - smallH)
            var slot = 0
            for (i in 0 until n) if (i != mv.big) {
                out[i] = Rect(smallW * slot, height - smallH, smallW, smallH); slot++
            }
            out
        }
        MultiView.Layout.Grid -> {
            val cols = 2
            // There are always two columns. Example: 1600×900 with two screens gives 800×450 tiles
            // at top 225; with three, 800×450 tiles with the bottom-right empty.
            val rows = if (n <= 2) 1 else 2
            val w = width / cols
            val h = if (n == 2) minOf(height, w * 9f / 16f) else height / rows
            val top = if (n == 2) (height - h) / 2 else 0.dp
            List(n) { Rect(w * (it % cols), top + h * (it / cols), w, h) }
        }
        MultiView.Layout.Corner -> {
            // Small tiles are a quarter of the width but at most 360 dp, at 16:9. Example: width
            // 1600 gives 360×202.5.
            val w = minOf(width / 4, 360.dp)
            val h = w * 9f / 16f
            val pad = 16.dp
            // Every entry starts full size, so the big screen, which the loop skips, fills the
            // area.
            val out = MutableList(n) { Rect(0.dp, 0.dp, width, height) }
            var slot = 0
            for (i in 0 until n) if (i != mv.big) {
                val left = mv.corner == Alignment.TopStart || mv.corner == Alignment.BottomStart
                val top = mv.corner == Alignment.TopStart || mv.corner == Alignment.TopEnd
                out[i] = Rect(
                    if (left) pad else width - w - pad,
                    if (top) pad + (h + 8.dp) * slot else height - pad - h - (h + 8.dp) * slot,
                    w, h,
                )
                slot++
            }
            out
        }
    }
}
