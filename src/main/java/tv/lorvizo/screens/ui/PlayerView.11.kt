/*
 * Lays out the live playback screen as one full-size stack: the video player at the bottom, then a
 * pause label, an edge vignette, the fading control bar, a dimming layer, one right-rail surface,
 * the recent strip, the dialogs and several small overlays. Compose draws a Box's children in
 * declaration order, so each later child sits above the earlier ones. Every part reads and changes
 * the shared AppState, and the bar, the dimming layer and the recent strip all follow the same
 * barFade value. PlayerBar builds the bar's channel line, buttons and programme timeline, and
 * formats the lag behind live with behindTextShort. AdjustFeedback briefly shows the brightness
 * level after it changes.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.Brightness6
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlinx.coroutines.delay
import tv.lorvizo.controls.Watching
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

/**
 * The player's chrome: a subtle video vignette, a compact control bar that fades out, the guide
 * panel, and a recently-watched strip.
 */
@Composable
fun PlayerView(app: AppState) {
    val channels = app.liveChannels()
    // getOrNull keeps an out-of-range live index from throwing: the whole view returns and draws
    // nothing until the index points at a channel again.
    val current = channels.getOrNull(app.live.index) ?: return
    val row = app.liveRow()
    // Busy covers both a channel still loading and a stream still resolving. The quiet value below
    // narrows it to a running player, so a paused stream never counts as quiet.
    val busy = app.live.loading || app.resolving
    val paused = app.isPaused
    // Any non-null browse speed counts as browsing, whatever its value.
    val browsed = app.browseSpeed != null
    val nowS = rememberLongTick(500)
    // Only show the caption's programme and position while the caption belongs to the live view.
    val owns = app.caption.first == ":live"
    val quiet = busy && !paused
    // Both backend values are null-safe: with no backend, features is null, so the captions ==
    // false test below fails and captions are kept, and online is false.
    val features = LocalBackend.current?.features
    val online = LocalBackend.current?.ping != null

    // The caption is only dropped for a channel that the portal is known not to carry captions for.
    val withoutCaption = features?.captions == false &&
        row.entry == null && !row.mine && row.channel == null

    Box(Modifier.fillMaxSize()) {
        // Only on macOS does the player get a pointer hook that registers movement. Other
        // platforms pass a plain full-size modifier.
        Player(
            app = app,
            url = current.url,
            headers = current.headers,
            archiveHours = current.archiveHours,
            withoutCaption = withoutCaption,
            onError = { message ->
                if (message != null && online && !app.live.loading) {
                    app.retry.failed(current.url, PlaybackIssue.Unavailable(channel = true))
                } else {
                    app.moveChannel(1)
                }
            },
            modifier = if (macOS) Modifier.fillMaxSize().onPointer { app.registerMovement() } else Modifier.fillMaxSize(),
        )

        // The same label serves both states; archived is true only while browsing.
        if (paused || browsed) PauseLabel(archived = browsed, modifier = Modifier.align(Alignment.Center))

        // Light darkening at the video's edges, so the bar reads against bright pixels.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color(0x24000000), Color.Transparent, Color(0x38000000))),
            ),
        )

        // The bar fades out while the UI is hidden.
        val barFade by animateFloatAsState(if (app.showUi) 1f else 0f, label = "barFade")
        // When the caption belongs to another view, the bar gets no programme, and its position
        // falls back to the tick value times 1000 in place of app.position.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .graphicsLayer { alpha = barFade }
                .recurseFocus(on = !app.showUi) {
                    ControlBar(
                        on = if (owns) app.caption.second else null,
                        position = if (owns) app.position else ((nowS * 1000f) ?: 0f),
                        nowS = nowS,
                        app = app,
                        paused = paused,
                        browsed = browsed,
                        channelName = current.name,
                        programmeLoading = app.guide.loading && channels.isNotEmpty(),
                    )
                },
        )

        // This black layer fades with the bar at half its opacity. With the UI fully shown, 0x99
        // is about 0.6 alpha, times 0.5 gives about 0.3, and it is drawn over the bar declared
        // before it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = 0.5f * barFade }
                .background(Color(0x99000000)),
        )

        // One of the right rail's surfaces at a time: previous programmes at the top, the
        // following ones at the bottom, otherwise the guide panel.
        Box(
            Modifier.fillMaxSize().recurseFocus(on = !app.showUi || !app.guideOpen),
        ) {
            // Focus for the rail is passed on = true when the UI is hidden or the guide is closed.
            // The two wings show programmes for the same browsed position, and a null wing falls
            // back to the guide panel.
            when (app.guideWing) {
                GuideWing.Recent -> RecentProgrammes(
                    on = app.programmeAt(channels, app.browsed),
                    modifier = Modifier.align(Alignment.TopEnd),
                )
                GuideWing.After -> FollowingProgrammes(
                    on = app.programmeAt(channels, app.browsed),
                    modifier = Modifier.align(Alignment.BottomEnd),
                )
                null -> GuidePanel(
                    channels = channels,
                    index = app.live.index,
                    positionSeconds = nowS.toLong(),
                    loading = app.guide.loading,
                    captions = features?.captions == true,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
        }

        // The strip shares the bar's bottom-centre slot and fade. It gets quiet rather than busy,
        // so it is not busy while paused.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .graphicsLayer { alpha = barFade }
                .recurseFocus(on = !app.showUi) {
                    RecentStrip(
                        app = app,
                        currentKey = row.favouriteKey,
                        busy = quiet,
                        positionSeconds = nowS.toLong(),
                    )
                },
        )

        // Each dialog is declared after the rails and strip, so it stacks above them.
        ChannelSettingsDialog(app = app, row = row)
        ChannelHistory(app = app, row = row)
        ProgrammeDialog(app = app)
        ArchiveDialog(app = app)
        StreamDialog(app = app, row = row)
        CaptionDialog(app = app)
        PlaylistDialog(app = app)

        AdjustFeedback(app = app, modifier = Modifier.align(Alignment.Center).recurseFocus(on = !app.showUi))

        // Dividing by 100.0 keeps the fraction exact: a brightness of 50 gives 0.5, not the 0 that
        // integer division would give.
        CSSProperties(brightness = app.brightness / 100.0)

        // Art is drawn when showArt is set and either the backend reports image support or HDR is
        // off. With HDR on and no backend, it stays hidden.
        if (app.showArt && (LocalBackend.current?.images == true || !app.settings.hdr)) {
            ArtView(url = app.caption.third, modifier = Modifier.fillMaxSize())
        }

        if (browsed) BrowseHint(Modifier.align(Alignment.TopCenter))
        StandbyWarning(app = app, modifier = Modifier.align(Alignment.BottomEnd))
        VolumeHint(app = app, modifier = Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * The control bar under the video: channel and programme, playback buttons and, when there is
 * room, a timeline of the programme window.
 */
@Composable
internal fun PlayerBar(
    app: AppState,
    channel: SourceChannel,
    row: AppState.LiveRow,
    on: SourceProgramme?,
    next: SourceProgramme?,
    position: Long,
    live: Boolean,
    paused: Boolean,
    browsed: Boolean,
    windowStart: Long,
    windowEnd: Long,
    modifier: Modifier = Modifier,
) {
    // The bar keeps its own seconds-since-epoch clock, refreshed once a second.
    // LaunchedEffect(Unit) starts the loop once and cancels it when the bar leaves composition.
    var nowS by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowS = System.currentTimeMillis() / 1000
        }
    }
    // The window length in seconds as a float. The timeline turns seconds into 0..1 fractions with
    // it and back again.
    val span = (windowEnd - windowStart).toFloat()
    BoxWithConstraints(modifier) {
        // Above 560dp the bar adds the logo, the favourite, channel-list, recent and keep-on-top
        // buttons, the timeline and the watching hint.
        val wide = maxWidth > 560.dp
        Column {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (wide) ChannelLogo(channel, 30.dp)
                Column(Modifier.weight(1f)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A channel number is shown only when numberOf returns a positive value.
                        app.numberOf(channel, row.catalog).let {
                            if (it > 0) Txt(it.toString(), Hq.Type.number)
                        }
                        // Channels with any archive hours get a trailing marker after the name.
                        Txt(channel.name + if (channel.archiveHours > 0) "  \u21ba" else "", Hq.Type.callout)
                        // The playlist badge only tells playlists apart, so it appears only with
                        // more than one playlist and when the row has an entry.
                        if (app.playlists.size > 1) {
                            row.entry?.let { Badge(it.name) }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Txt(on?.title ?: w.common.noGuideInformation, Hq.Type.headline)
                        if (!live) Badge(w.player.replay)
                        // Paused wins over live. Otherwise the lag is the bar clock minus
                        // position: 100 seconds behind reads "1m40s". The accent colour is kept
                        // for a live, playing stream.
                        Txt(
                            when {
                                paused -> w.common.paused
                                live -> w.player.liveTag
                                else -> w.player.behindLive(behindTextShort(nowS - position))
                            },
                            Hq.Type.caption,
                            color = if (live && !paused) Hq.Colors.accent else Hq.Colors.textSecondary,
                        )
                    }
                }
                // While browsing, the bar shows the place within the browse list as "at / total".
                if (browsed) {
                    val (at, total) = app.browsePlace()
                    Txt("$at / $total", Hq.Type.caption)
                }
                // Jumping back to live is offered only when not browsing, the stream is behind
                // live and the live controller can rewind.
                if (!browsed && !live && app.live.canRewind) {
                    PillButton(w.common.live, { app.live.goLive() }, false)
                }
                // Play/pause is hidden while browsing, and the key goes through watchingKey like a
                // keyboard press.
                if (!browsed) {
                    IconButton(
                        if (paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                        if (paused) w.common.play else w.player.pause,
                        { app.watchingKey(Watching.Key.PlayPause) },
                    )
                }
                IconButton(
                    if (app.muted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
                    w.player.mute,
                    { app.toggleMute() },
                    selected = app.muted,
                )
                val touch = LocalInputStyle.current == InputStyle.Touch
                if (wide) {
                    val fav = app.isFavourite(row)
                    IconButton(
                        if (fav) Icons.Rounded.Star else Icons.Rounded.StarOutline,
                        w.player.favourites,
                        { app.toggleFavourite(row) },
                        selected = fav,
                    )
                    // The channel-list and recent buttons appear only when the player fills the
                    // view or is full screen. Recent shows selected while recentAt is non-null.
                    if (app.filled || app.fullScreen) {
                        IconButton(
                            Icons.AutoMirrored.Rounded.FormatListBulleted,
                            w.common.channels,
                            { app.channelList = !app.channelList },
                            selected = app.channelList,
                        )
                    }
                    if (app.filled || app.fullScreen) {
                        IconButton(
                            Icons.Rounded.History,
                            w.player.recentChannelsKey("R"),
                            { app.toggleRecent() },
                            selected = app.recentAt != null,
                        )
                    }
                    // Keep-on-top is left out for touch input.
                    if (!touch) {
                        IconButton(
                            Icons.Rounded.PushPin,
                            w.player.keepOnTop,
                            { app.onTop = !app.onTop },
                            selected = app.onTop,
                        )
                    }
                }
                IconButton(
                    Icons.Rounded.MoreVert,
                    w.common.options,
                    {
                        // While browsing, the options button opens the browsed channel's menu
                        // instead of the general watching options.
                        if (browsed) app.openWatchingChannelMenu(row) else app.openWatchingOptions()
                    },
                )
                // With touch input the button fills the view; otherwise it toggles full screen.
                val expanded = if (touch) app.filled || app.fullScreen else app.fullScreen
                // The icon shows the exit state when expanded. For touch, a player that neither
                // fills the view nor is full screen calls fill(); any other state calls
                // leaveFromPicture().
                IconButton(
                    if (expanded) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                    w.common.fullScreen,
                    {
                        if (touch) {
                            if (!app.filled && !app.fullScreen) app.fill() else app.leaveFromPicture()
                        } else {
                            app.toggleFullScreen()
                        }
                    },
                )
            }
            if (wide && on != null) {
                Spacer(Modifier.height(8.dp))
                // With a window from 1000 to 4600 (span 3600) and position 2800, played is 0.5.
                // The live edge is dropped when it falls outside 0..1, and seeking only works when
                // rewinding is possible: fraction 0.25 seeks to 1000 + 900 = 1900.
                Timeline(
                    ((position - windowStart) / span).coerceIn(0f, 1f),
                    ((nowS - windowStart) / span).takeIf { it in 0f..1f },
                    if (app.live.canRewind) { fraction -> app.seekTo(windowStart + (fraction * span).toLong()) } else null,
                    Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                // Two weighted spacers push the start and end times to the edges and centre the
                // optional next-programme line between them.
                Row {
                    Txt(time(windowStart), Hq.Type.number)
                    Spacer(Modifier.weight(1f))
                    next?.let { Txt(w.live.next(time(it.start), it.title), Hq.Type.caption) }
                    Spacer(Modifier.weight(1f))
                    Txt(time(windowEnd), Hq.Type.number)
                }
            }
            if (wide) {
                Spacer(Modifier.height(8.dp))
                WatchingHint(app, paused, browsed, Modifier.align(Alignment.End))
            }
        }
    }
}

/**
 * Shows the brightness percentage in a small dark box while brightnessHintTick is positive, but
 * only in player mode or the mini player.
 */
@Composable
private fun AdjustFeedback(app: AppState, modifier: Modifier) {
    val show = app.brightnessHintTick > 0 && (app.playerMode || LocalMiniPlayer.current)
    val tick by rememberUpdatedState(app.brightnessHintTick)
    // Keying the effect on the tick restarts the wait for every new adjustment. The hint is
    // cleared after 1400 ms only if no newer tick arrived, so a tick going from 3 to 4 mid-wait
    // cancels the clear for 3.
    LaunchedEffect(tick) {
        if (app.brightnessHintTick > 0) {
            delay(1400)
            if (app.brightnessHintTick == tick) app.clearBrightnessHint()
        }
    }
    if (!show) return
    Box(
        modifier
            .clip(LorvizoTheme.Shapes.small)
            .background(Color(0x55000000))
            .padding(LorvizoTheme.Space.l),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(LorvizoTheme.Space.xxs),
        ) {
            Icon(Icons.Rounded.Brightness6, null, tint = Color.White, modifier = Modifier.size(24.dp))
            Txt(
                w.player.brightnessPercent(app.brightness),
                LorvizoTheme.Type.captionBold,
                color = Color.White,
            )
        }
    }
}

/** How far behind the live edge the stream plays, compactly. */
fun behindTextShort(seconds: Long): String {
    // Negative lags are clamped to zero. 5 gives the just-now text, 45 gives "45s", 65 gives
    // "1m05s" with the seconds zero-padded, and 3725 gives "1:02", which is hours and minutes with
    // no seconds.
    val s = max(seconds, 0L)
    return when {
        s < 10 -> w.player.justNow
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m${if (s % 60 < 10) "0" else ""}${s % 60}s"
        else -> "${s / 3600}:${"%02d".format((s % 3600) / 60)}"
    }
}

/** A horizontal rule within a programme, marking the played part and the live edge. */
@Composable
private fun Timeline(played: Float, liveEdge: Float?, onJump: ((Float) -> Unit)?, modifier: Modifier) {
    val accent = LorvizoTheme.Colors.accent
    val secondary = LorvizoTheme.Colors.textSecondary
    // Accessibility is attached only when jumping is possible. The state reads the played fraction
    // as a truncated percent, and setProgress clamps the requested value before seeking, then
    // reports success.
    androidx.compose.foundation.Canvas(modifier.height(4.dp).then(
        if (onJump != null) Modifier.semantics(mergeDescendants = true) {
            stateDescription = "${(played * 100).toInt()}%"
            setProgress { onJump(it.coerceIn(0f, 1f)); true }
        } else Modifier,
    )) {
        // Inside the drawing block, w is the canvas width in pixels and hides the imported strings
        // object w.
        val w = size.width
        // Three layers are drawn in order: a faint full-width track, the played part in the
        // secondary colour, then a 3dp accent mark starting at the live-edge fraction.
        drawRect(Color(0x33FFFFFF), size = size)
        val passed = w * played.coerceIn(0f, 1f)
        drawRect(secondary, size = androidx.compose.ui.geometry.Size(passed, size.height))
        liveEdge?.let { drawRect(accent, topLeft = androidx.compose.ui.geometry.Offset(w * it, 0f),
            size = androidx.compose.ui.geometry.Size(3.dp.toPx(), size.height)) }
    }
}
