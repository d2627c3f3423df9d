/*
 * Draws the side menu and the passing note. SideMenu lists app.pages, each with a mark from
 * Page.icon, in a column 200 dp wide, or 64 dp when shut. A shut menu shows marks only and puts
 * each label in a tip. While a channel plays and another page is open, a 16:9 picture of the
 * player sits above the profiles tile at the bottom. NoteToast shows app.note, with Undo while
 * app.undo is set.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

/** The page's mark in the side menu. */
private val Page.icon: ImageVector
    get() = when (this) {
        // The when has no else, so a new Page entry will not compile until it is given a mark
        // here.
        Page.Search -> Icons.Rounded.Search
        Page.Home -> Icons.Rounded.Home
        Page.LiveTv -> Icons.Rounded.LiveTv
        Page.Movies -> Icons.Rounded.Movie
        Page.Series -> Icons.Rounded.VideoLibrary
        Page.Sports -> Icons.Rounded.SportsSoccer
        Page.Adult -> Icons.Rounded.NightsStay
        Page.Settings -> Icons.Rounded.Settings
    }

/**
 * The side menu: the pages the app lists ([AppState.pages]), the picture playing while another
 * page is open, and the profiles tile. Shut (toggleSidebar), only the marks show.
 */
@Composable
fun SideMenu(app: AppState) {
    val shut = app.layout.sidebarShut
    Column(
        Modifier.width(if (shut) 64.dp else 200.dp).fillMaxHeight().background(Hq.Colors.sidebar)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (p in app.pages) {
            // The Adult page is labelled with the hub's chosen name rather than its page label.
            val label = if (p == Page.Adult) app.hubName else p.label
            val row = @Composable {
                ListRow(
                    selected = app.page == p,
                    onClick = { if (p == Page.Adult) app.openHub() else app.startFrom(p) },
                    modifier = Modifier.testTag("page-${p.name}"),
                ) {
                    Icon(p.icon, 18.dp, if (app.page == p) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
                    if (!shut) Txt(label, Hq.Type.body)
                }
            }
            // When the menu is shut the label is hidden, so Tip carries it instead; when open, the
            // row is drawn as it is.
            if (shut) Tip(label, row) else row()
        }
        // The weighted spacer pushes the picture and the profiles tile to the bottom.
        Spacer(Modifier.weight(1f))
        // What plays stays in sight on the other pages; a click fills the window with it.
        if (app.page != Page.LiveTv && (app.live.channel != null)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(Hq.Shapes.card)) {
                PlayerView(app, Modifier.fillMaxSize())
                // This empty Box is drawn after PlayerView and fills the same area, so it sits on
                // top and takes the click.
                Box(Modifier.fillMaxSize().clickable(onClick = app::sidebarPictureClicked))
            }
            Spacer(Modifier.padding(4.dp))
        }
        ProfileDiscovery(app, sidebar = true, collapsed = shut)
    }
}

/** The app's passing note ([AppState.note]), with Undo while the last change can be undone. */
@Composable
fun NoteToast(app: AppState, modifier: Modifier = Modifier) {
    // With no note, nothing is drawn.
    val note = app.note ?: return
    Row(
        modifier.clip(Hq.Shapes.panel).background(Hq.Colors.surfaceRaised).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(note, Hq.Type.body, lines = 2)
        // Undo is offered only while app.undo is non-null.
        if (app.undo != null) PillButton(w.app.undo, app::undoNow, primary = false)
    }
}
