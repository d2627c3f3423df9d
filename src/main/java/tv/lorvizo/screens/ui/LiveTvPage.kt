package tv.lorvizo.screens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.clockText
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Room
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w
import androidx.compose.foundation.layout.Column as Stack

/** The clock in seconds, ticking every [everyMs]. */
@Composable
private fun rememberNow(everyMs: Long = 30_000) = remember { mutableLongStateOf(nowMillis() / 1000) }.also { now ->
    LaunchedEffect(now) { while (true) { delay(everyMs); now.longValue = nowMillis() / 1000 } }
}

/**
 * The Live TV page: the groups column and the channel list beside the picture, with the mini
 * guide of the highlighted channel under it; or, when Live TV shows as a guide
 * ([AppState.guideShown]), the picture on a band over the groups and the guide. Keys (arrows, page
 * keys, digits and Return) reach it through [AppState.onKey].
 */
@Composable
fun LiveTvPage(app: AppState) {
    val state by app.catalog.state.collectAsState()
    when {
        app.config == null && app.playlists.isEmpty() -> Stack(
            Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally,
        ) {
            Txt(w.library.noPlaylistYet, Hq.Type.title)
            Txt(w.library.addOneInSettings, Hq.Type.callout)
            SettingsLink(app)
        }
        state is Catalog.State.Failed -> Stack(
            Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally,
        ) {
            Txt((state as Catalog.State.Failed).message, Hq.Type.title, lines = 3)
            SettingsLink(app)
        }
        state !is Catalog.State.Ready -> Box(Modifier.fillMaxSize(), Alignment.Center) { LoadingMark(28.dp) }
        else -> BoxWithConstraints(Modifier.fillMaxSize().testTag("live-tv")) {
            // A group that drops out of the list (hidden, locked out) falls back to All; while the
            // playlist reloads there is no list (not even All) and the group stays.
            val entries = app.groupEntries()
            LaunchedEffect(entries, app.groupId) { if (entries.isNotEmpty() && entries.none { it.id == app.groupId }) app.groupId = "@all" }
            if (app.guideShown) GuideRoom(app, maxWidth.value, maxHeight.value) else ListRoom(app, maxWidth.value, maxHeight.value)
            if (app.typedNumber.isNotEmpty()) {
                Txt(app.typedNumber, Hq.Type.largeTitle,
                    Modifier.align(Alignment.TopEnd).padding(24.dp).background(Hq.Colors.glass, Hq.Shapes.card).padding(horizontal = 16.dp, vertical = 8.dp))
            }
        }
    }
}

/** Groups, channels, and the picture with the mini guide beside them. */
@Composable
private fun ListRoom(app: AppState, width: Float, height: Float) {
    val l = app.layout
    val strip = if (l.liveGroupsShut) Room.STRIP else 0f
    val wanted = if (l.liveGroupsShut) listOf(l.liveChannels) else listOf(l.liveGroups, l.liveChannels)
    val least = if (l.liveGroupsShut) listOf(Room.CHANNELS_LEAST) else listOf(Room.GROUPS_LEAST, Room.CHANNELS_LEAST)
    val panes = Room.fit(width - strip - Room.PICTURE_LEAST, wanted, least)
    val rest = width - strip - panes.sum() - 32f
    Row(Modifier.fillMaxSize()) {
        if (l.liveGroupsShut) GroupsStrip(app.groupTitle(app.groupId).ifEmpty { w.library.groups }) { app.toggleGroups() }
        else Box(Modifier.width(panes[0].dp).fillMaxHeight()) {
            GroupsColumn(app)
            PaneEdge(app, Modifier.align(Alignment.TopEnd), panes[0], { l.liveGroups = Room.liveGroups(it) }, { l.liveGroupsShut = true }) { l.liveGroups = Room.LIVE_GROUPS }
        }
        Box(Modifier.width(panes.last().dp).fillMaxHeight()) {
            ChannelsColumn(app)
            PaneEdge(app, Modifier.align(Alignment.TopEnd), panes.last(), { l.liveChannels = Room.liveChannels(it) }) { l.liveChannels = Room.LIVE_CHANNELS }
        }
        if (rest >= Room.PICTURE_LEAST) Stack(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
            val picture = Room.pictureWidth(l.picture, rest, height / 2)
            BandPicture(app, (picture * 9f / 16f).dp, rest * 9f / 16f)
            Spacer(Modifier.height(12.dp))
            MiniGuide(app)
        }
    }
}

/**
 * A pane's right edge: drags its width from the [shown] one, shuts it when dragged narrower than
 * [Room.SHUT_AT]; the layout is saved when the drag ends.
 */
@Composable
private fun PaneEdge(app: AppState, modifier: Modifier, shown: Float, set: (Float) -> Unit, shut: (() -> Unit)? = null, reset: () -> Unit) {
    var raw by remember { mutableFloatStateOf(0f) }
    DragEdge(
        modifier,
        onStart = { raw = shown },
        onDrag = { raw += it; if (shut != null && raw < Room.SHUT_AT) shut() else set(raw) },
        onStop = { app.layout.save() },
        onReset = { reset(); app.layout.save() },
    )
}

/** The groups of the playlist on show: All, favourites, recent, sports, then its own groups. */
@Composable
private fun GroupsColumn(app: AppState) {
    val entries = app.groupEntries()
    val list = rememberLazyListState()
    val chosen = entries.indexOfFirst { it.id == app.groupId }
    LaunchedEffect(chosen) { if (chosen >= 0) list.animateScrollToItemIfHidden(chosen) }
    Stack(Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp, top = 12.dp)) {
        PaneTitle(w.library.groups, onHide = { app.toggleGroups() })
        LazyColumn(Modifier.fillMaxSize().testTag("live-groups"), list) {
            items(entries.size, key = { entries[it].id }) { i ->
                GroupRow(app, entries[i])
            }
        }
    }
}

@Composable
private fun GroupRow(app: AppState, entry: LineupEntry) {
    val selected = entry.id == app.groupId
    ListRow(
        selected = selected,
        active = selected && app.column == Column.Groups,
        onClick = { app.chooseGroup(entry) },
        trailing = {
            if (entry.locked && !entry.open) Icon(Icons.Rounded.Lock, 14.dp, Hq.Colors.textTertiary)
            else Txt(entry.count.toString(), Hq.Type.caption, color = Hq.Colors.textTertiary)
        },
    ) { Txt(entry.title, Hq.Type.callout, lines = 2) }
}

/** The channels of the chosen group, kept scrolled to the highlighted one. */
@Composable
private fun ChannelsColumn(app: AppState) {
    val rows = app.liveRows()
    val list = rememberLazyListState()
    val highlighted = rows.indexOfFirst { app.isHighlighted(it) }
    LaunchedEffect(app.guideKeys, app.groupId, highlighted) { if (highlighted >= 0) list.animateScrollToItemIfHidden(highlighted) }
    Stack(Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp, top = 12.dp)) {
        PaneTitle(app.groupTitle(app.groupId).ifEmpty { w.common.channels }, w.library.channelsCount(rows.size))
        LazyColumn(Modifier.fillMaxSize().testTag("live-channels"), list) {
            items(rows.size, key = { rows[it].key }) { i -> ChannelRow(app, rows[i], false) }
        }
    }
}

@Composable
private fun PaneTitle(title: String, note: String? = null, onHide: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(start = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(title, Hq.Type.headline, Modifier.weight(1f))
        if (note != null) Txt(note, Hq.Type.caption, color = Hq.Colors.textTertiary)
        if (onHide != null) Tip(w.live.hideGroups) { IconButton(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, w.live.hideGroups, onHide, 28.dp) }
    }
}

/** The programmes of the highlighted channel (else the playing one), from what can still be replayed. */
@Composable
private fun MiniGuide(app: AppState) {
    val row = app.liveRows().firstOrNull { app.isHighlighted(it) } ?: app.playingRow() ?: return
    val guide by row.catalog.guide.collectAsState()
    val now by rememberNow()
    val reach = now - row.channel.archiveHours * 3_600L
    val items = guide[row.channel.id].orEmpty().filter { it.stop > minOf(reach, now) }
    if (items.isEmpty()) {
        Txt(w.common.noGuideInformation, Hq.Type.callout, color = Hq.Colors.textTertiary)
        return
    }
    val onAir = items.indexOfFirst { it.start <= now && it.stop > now }
    val list = rememberLazyListState()
    LaunchedEffect(row.key, onAir) { if (onAir >= 0) list.scrollToItem(onAir) }
    val item = MiniGuideItem(items, now, app, row.channel, row)
    LazyColumn(Modifier.fillMaxSize().testTag("mini-guide"), list) {
        items(items.size, key = { items[it].start }) { i -> item.invoke(this, i) }
    }
}

/** The picture on a band with what the guide's cursor is on, over the groups and the guide. */
@Composable
private fun GuideRoom(app: AppState, width: Float, height: Float) {
    val l = app.layout
    val chrome = 32f
    val band = Room.bandPictureHeight(l.picture, chrome, height, width)
    val hovered = remember { mutableStateOf<SourceProgramme?>(null) }
    Stack(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            BandPicture(app, band.dp, Room.bandPictureMost(chrome, height, width))
            ProgrammeFacts(app, hovered.value)
        }
        Row(Modifier.fillMaxSize()) {
            val groups = if (l.liveGroupsShut) Room.STRIP else Room.fit(width - Room.PAGE_LEAST, listOf(l.liveGroups), listOf(Room.GROUPS_LEAST)).first()
            if (l.liveGroupsShut) GroupsStrip(app.groupTitle(app.groupId).ifEmpty { w.library.groups }) { app.toggleGroups() }
            else Box(Modifier.width(groups.dp).fillMaxHeight()) {
                GroupsColumn(app)
                PaneEdge(app, Modifier.align(Alignment.TopEnd), groups, { l.liveGroups = Room.liveGroups(it) }, { l.liveGroupsShut = true }) { l.liveGroups = Room.LIVE_GROUPS }
            }
            Guide(app, width - groups, hovered)
        }
    }
}

/** The hovered programme, else the one under the guide's cursor: its channel, time, title and words. */
@Composable
private fun ProgrammeFacts(app: AppState, hovered: SourceProgramme?) {
    val rows = app.liveRows()
    // The focus row's guide is collected, so the header fills in once the guide has loaded.
    val guide by (app.guideFocusLiveRow(rows)?.catalog ?: app.catalog).guide.collectAsState()
    val focus = if (guide.isEmpty()) null else app.guideFocusRow()
    val p = hovered ?: focus?.second
    // A hovered programme is named with the channel of its own row.
    val row = if (hovered == null) focus?.first else rows.firstOrNull { hovered in it.catalog.guide.value[it.channel.id].orEmpty() }
    Stack(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        row?.let { Txt(it.channel.name, Hq.Type.callout, color = Hq.Colors.textSecondary) }
        if (p == null) {
            Txt(w.common.noGuideInformation, Hq.Type.title)
            return@Stack
        }
        Txt("${clockText(p.start)} – ${clockText(p.stop)}", Hq.Type.number, color = Hq.Colors.textSecondary)
        Txt(p.title, Hq.Type.title, lines = 2)
        p.description?.let { Txt(it, Hq.Type.callout, lines = 4) }
    }
}

/**
 * The guide: a time ruler over one lane a channel, from the half hour that holds now (or the
 * time the guide travelled to), a minute [AppState.layout]'s guideMinute wide.
 */
@Composable
private fun Guide(app: AppState, width: Float, hovered: androidx.compose.runtime.MutableState<SourceProgramme?>) {
    val l = app.layout
    val loading by app.catalog.guideLoading.collectAsState()
    val guide by app.catalog.guide.collectAsState()
    val now = rememberNow()
    val rows = app.liveRows()
    if (guide.isEmpty() && loading) { GuideLoadingMessage(); return }
    val cell = Room.guideChannels(l.guideChannels)
    val laneWidth = (width - cell - 16f).coerceAtLeast(Room.PICTURE_LEAST)
    val perMin = Room.guideMinute(l.guideMinute)
    val from = app.guideFrom ?: (now.longValue - Math.floorMod(now.longValue, 1_800L))
    val span = (laneWidth / perMin * 60).toLong()
    val glide = remember { Animatable(0f) }
    val list = rememberLazyListState()
    val highlighted = rows.indexOfFirst { app.isHighlighted(it) }
    LaunchedEffect(app.guideKeys, app.groupId, highlighted) { if (highlighted >= 0) list.animateScrollToItemIfHidden(highlighted) }
    Stack(Modifier.fillMaxSize().padding(end = 16.dp)) {
        Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.width(cell.dp), verticalAlignment = Alignment.CenterVertically) {
                Tip(w.window.earlier) { IconButton(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, w.window.earlier, { app.travel(-1) }, 28.dp) }
                Tip(w.common.later) { IconButton(Icons.AutoMirrored.Rounded.KeyboardArrowRight, w.common.later, { app.travel(1) }, 28.dp) }
                if (app.timeTravel) SmallButton(w.common.onNow) { app.leaveTimeTravel() }
                Spacer(Modifier.weight(1f))
                Tip(w.window.zoomOut) { IconButton(Icons.Rounded.ZoomOut, w.window.zoomOut, { app.zoomGuide(-1) }, 28.dp) }
                Tip(w.window.zoomIn) { IconButton(Icons.Rounded.ZoomIn, w.window.zoomIn, { app.zoomGuide(1) }, 28.dp) }
            }
            TimeRuler(from, span, perMin, now.longValue)
        }
        val item = GuideRowItem(rows, cell.dp, app, from, span, laneWidth, perMin, app.guideFocusRow(), glide, now, hovered)
        LazyColumn(Modifier.fillMaxSize().testTag("guide"), list) {
            items(rows.size, key = { rows[it].key }) { i -> item.invoke(this, i) }
        }
    }
}

/** The half hours across the lanes, and a mark at now. */
@Composable
private fun TimeRuler(from: Long, span: Long, perMin: Float, now: Long) {
    fun at(t: Long): Dp = ((t - from) / 60f * perMin).dp
    Box(Modifier.fillMaxWidth().fillMaxHeight()) {
        var t = from - Math.floorMod(from, 1_800L)
        while (t < from + span) {
            if (t >= from) Txt(clockText(t), Hq.Type.caption, Modifier.offset(x = at(t)).padding(start = 4.dp), Hq.Colors.textSecondary)
            t += 1_800L
        }
        if (now in from until from + span) Box(Modifier.offset(x = at(now)).width(2.dp).fillMaxHeight().background(Hq.Colors.accent))
    }
}

/** Scrolls so item [index] shows, moving only when it is out of sight. */
private suspend fun androidx.compose.foundation.lazy.LazyListState.animateScrollToItemIfHidden(index: Int) {
    val shown = layoutInfo.visibleItemsInfo
    val inSight = shown.any { it.index == index } &&
        shown.first { it.index == index }.let { it.offset >= 0 && it.offset + it.size <= layoutInfo.viewportEndOffset }
    if (!inSight) animateScrollToItem((index - 2).coerceAtLeast(0))
}
