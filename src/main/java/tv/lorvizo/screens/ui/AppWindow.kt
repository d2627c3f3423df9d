package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.launch
import tv.lorvizo.screens.data.Room
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.screens.ui.kids.KidsHolding
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/**
 * The program's window: the pages, the player and every overlay ([AppRoot]), the menu bar of
 * shortcuts, full screen, on top, minimised and its bounds kept in the layout, and the
 * picture-in-picture window beside it. [play] is the channel number `--play` asked for.
 */
@Composable
fun ApplicationScope.AppWindow(app: AppState, play: Int? = null) {
    val state = rememberBounds(app.layout.window, DpSize(1280.dp, 800.dp))
    // Quitting through the platform (an installed update) only closes; the close box quits first.
    remember { (app.platform.window as? DesktopPlatform.Window)?.onQuit = ::exitApplication }
    Window(
        onCloseRequest = { app.quit(); exitApplication() },
        state = state,
        title = DesktopPlatform.PRODUCT,
        alwaysOnTop = app.onTop,
        onPreviewKeyEvent = { app.onKey(it) },
    ) {
        AppMenuBar(app)
        InFrontAndAway(app)
        // The app's full screen and the window's placement follow each other.
        LaunchedEffect(app.fullScreen) {
            if (app.fullScreen) state.placement = WindowPlacement.Fullscreen
            else if (state.placement == WindowPlacement.Fullscreen) state.placement = WindowPlacement.Floating
        }
        LaunchedEffect(state) {
            snapshotFlow { state.placement }.collect { if (it != WindowPlacement.Fullscreen) app.fullScreen = false }
        }
        LaunchedEffect(state) { snapshotFlow { state.isMinimized }.collect { app.windowMinimized = it } }
        KeepBounds(state) { app.layout.window = it; app.layout.save() }
        AppRoot(app)
    }
    if (app.pip) {
        val pip = rememberBounds(app.layout.pip, DpSize(400.dp, 225.dp), WindowPosition(Alignment.BottomEnd))
        Window(
            onCloseRequest = { app.pip = false },
            state = pip,
            title = w.common.pictureInPicture,
            undecorated = true,
            alwaysOnTop = true,
            onPreviewKeyEvent = { app.onKey(it) },
        ) {
            KeepBounds(pip) { app.layout.pip = it; app.layout.save() }
            Locals(app) { PipContent(app, onBack = { app.pip = false }, dragArea = { WindowDraggableArea(it) }) }
        }
    }
    StartUpJobs(app, play)
}

/** A window's state at [saved] bounds fitted onto the screens, else at [size] and [position]. */
@Composable
private fun rememberBounds(
    saved: ScreenLayout.Bounds?,
    size: DpSize,
    position: WindowPosition = WindowPosition(Alignment.Center),
): WindowState {
    val fitted = remember { Room.place(saved, screens()) }
    return rememberWindowState(
        position = fitted?.let { WindowPosition(it.x.dp, it.y.dp) } ?: position,
        size = fitted?.let { DpSize(it.width.dp, it.height.dp) } ?: size,
    )
}

/** The bounds of every screen, in the window system's units (none without a display). */
private fun screens(): List<ScreenLayout.Bounds> = runCatching {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map {
        val b = it.defaultConfiguration.bounds
        ScreenLayout.Bounds(b.x.toFloat(), b.y.toFloat(), b.width.toFloat(), b.height.toFloat())
    }
}.getOrDefault(emptyList())

/** Hands [save] the window's bounds whenever it is moved or resized as an ordinary window. */
@Composable
private fun KeepBounds(state: WindowState, save: (ScreenLayout.Bounds) -> Unit) {
    LaunchedEffect(state) {
        snapshotFlow { Triple(state.placement, state.position, state.size) }.collect { (placement, at, size) ->
            if (placement == WindowPlacement.Floating && at is WindowPosition.Absolute && !state.isMinimized) {
                save(ScreenLayout.Bounds(at.x.value, at.y.value, size.width.value, size.height.value))
            }
        }
    }
}

/** The window coming to the front and going away, told to the app and its update channel. */
@Composable
private fun FrameWindowScope.InFrontAndAway(app: AppState) {
    DisposableEffect(window) {
        val listener = object : WindowFocusListener {
            override fun windowGainedFocus(e: WindowEvent) {
                app.inFront = true
                app.cameBack()
                app.scope.launch { app.updates.cameToFront() }
                app.newEpisodesCameToFront()
            }

            override fun windowLostFocus(e: WindowEvent) {
                app.inFront = false
                app.wentAway()
            }
        }
        window.addWindowFocusListener(listener)
        onDispose { window.removeWindowFocusListener(listener) }
    }
}

/**
 * The jobs nothing else starts: the sports scores, and landing on the start place (or on the
 * channel `--play` named, once) whenever a landing is due or the media lease changes.
 */
@Composable
internal fun StartUpJobs(app: AppState, play: Int?) {
    LaunchedEffect(app) { SportsPollingJob(app).run() }
    var number by remember { mutableStateOf(play) }
    LaunchedEffect(app.landings, app.mediaLease()) {
        // Without a lease nothing lands, and the number waits for one.
        val leased = app.mediaLease() != null
        app.startOn(number)
        if (leased) number = null
    }
}

/** The shortcuts the screens name, each in the menu bar (the app's own keys leave chords alone). */
@Composable
private fun FrameWindowScope.AppMenuBar(app: AppState) {
    val mac = System.getProperty("os.name").orEmpty().startsWith("Mac")
    fun key(key: Key, shift: Boolean = false, alt: Boolean = false) =
        KeyShortcut(key, ctrl = !mac, meta = mac, shift = shift, alt = alt)
    MenuBar {
        Menu(w.window.file) {
            Item(w.window.newPlaylist, shortcut = key(Key.N), onClick = app::newPlaylist)
            Item(w.window.reload, shortcut = key(Key.R), onClick = app::reload)
            Item(w.window.updateGuides, shortcut = key(Key.R, shift = true)) { app.updateGuides("menu") }
            Separator()
            Item(w.window.quit, shortcut = key(Key.Q)) { app.quit(); app.platform.window.quit() }
        }
        Menu(w.window.view) {
            CheckboxItem(w.window.sideMenu, !app.layout.sidebarShut, shortcut = key(Key.S, alt = true)) { app.toggleSidebar() }
            CheckboxItem(w.library.groups, !app.layout.liveGroupsShut, shortcut = key(Key.G, alt = true)) { app.toggleGroups() }
            Separator()
            Item(w.window.zoomIn, shortcut = key(Key.Equals)) { app.zoomGuide(1) }
            Item(w.window.zoomOut, shortcut = key(Key.Minus)) { app.zoomGuide(-1) }
            Item(w.window.zoomReset, shortcut = key(Key.Zero)) { app.zoomGuide(0) }
            Separator()
            CheckboxItem(w.common.fullScreen, app.fullScreen, shortcut = key(Key.F, shift = true)) { app.toggleFullScreen() }
            CheckboxItem(w.player.keepOnTop, app.onTop, shortcut = key(Key.T, alt = true)) { app.onTop = it }
        }
        Menu(w.window.help) {
            Item(w.controls.whatKeysDo, shortcut = key(Key.Slash), onClick = app::openControlsHelp)
            Item(w.common.sendFeedback) { app.openFeedback() }
            Item(w.window.checkForUpdates) { app.scope.launch { checkForUpdates(app) } }
        }
    }
}

/** The app's locals: the hint bar, the ratings, the platform's input style and the title art. */
@Composable
internal fun Locals(app: AppState, content: @Composable () -> Unit) {
    val art = remember(app) { TmdbArt { item, _ -> app.account.art(item)?.backdrop } }
    CompositionLocalProvider(
        LocalHint provides app.hint,
        LocalRatings provides RatingsHost(app.ratings, app.prefs.showRatings),
        LocalInputStyle provides app.platform.input,
        Tmdb.local provides art,
        content = content,
    )
}

/**
 * Everything the window shows: the side menu and the open page, or the picture filling the
 * window, or multi-view; over them the toasts, the update offer, the panels and dialogs, the
 * hint bar, the kids holding and the splash.
 */
@Composable
fun AppRoot(app: AppState) = Locals(app) {
    Box(Modifier.fillMaxSize().background(Hq.Colors.background)) {
        when {
            app.multi != null -> MultiViewPage(app, Modifier.fillMaxSize())
            app.watching != null -> VodPlayerView(app, Modifier.fillMaxSize())
            app.filled || app.fullScreen -> PlayerView(app, Modifier.fillMaxSize(), big = true)
            else -> Row(Modifier.fillMaxSize()) {
                SideMenu(app)
                Box(Modifier.weight(1f).fillMaxSize()) { PageBody(app) }
            }
        }
        SportsToast(app)
        NoteToast(app, Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp))
        if (app.mayOfferUpdate) UpdateCard(app, Modifier.align(Alignment.BottomEnd).padding(24.dp))
        WatchingDeadline(app)
        ControlsUpdateNews(app)
        FeedbackPanel(app)
        AiHelpPanel(app)
        if (app.profilePreviewOpen) ProfilePreview(app)
        ControlsSurfaces(app)
        app.togetherAsk?.let { TogetherAskDialog(app, it) }
        app.togetherFor?.let { TogetherPanel(app, it) { app.togetherFor = null } }
        app.account.historyOffers.firstOrNull()?.let { HistoryOfferDialog(app, it) }
        app.askUpTo?.let { UpToPanel(app, it) { app.askUpTo = null } }
        WindowHintBar(app.hint, Modifier.align(Alignment.BottomCenter))
        KidsHolding(app.kidsHolding, app::chooseFromHolding, Modifier.fillMaxSize())
        // Over the kids holding: its "choose a profile" asks who's watching, and maybe a PIN.
        Dialogs(app)
        Splash(app)
    }
}

/** The open page; a title opened on a page other than Movies and Series shows its details there. */
@Composable
internal fun PageBody(app: AppState) {
    val route = app.routeOf(app.page)
    if (route is VodRoute.Details && app.page != Page.Movies && app.page != Page.Series) return DetailsPage(app, route.item)
    when (app.page) {
        Page.Search -> SearchPage(app)
        Page.Home -> Home(app)
        Page.LiveTv -> LiveTvPage(app)
        Page.Movies -> VodPage(app, VodKind.Movie)
        Page.Series -> VodPage(app, VodKind.Series)
        Page.Sports -> SportsPage(app)
        Page.Adult -> AdultHubPage(app)
        Page.Settings -> SettingsPage(app)
    }
}
