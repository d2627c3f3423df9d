/*
 * Builds the profiles entry tile and the modal profile preview, both driven by AppState. Clicking
 * the tile calls app.previewProfiles with the tile's own focus requester. The preview closes only
 * by clearing app.profilePreviewOpen, which happens on dismiss, on Close, and in the
 * AccountSettings callback. That callback also sets app.signingIn. Whether the user is signed in
 * changes which heading and plan text the preview shows.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

// The entry tile for profiles; clicking it hands the tile's focus requester to app.previewProfiles.
// In the sidebar it is wrapped in a tip showing the title and plan detail.
@Composable fun ProfileDiscovery(app: AppState, sidebar: Boolean = false, collapsed: Boolean = false) {
    // The same requester is attached to the tile row and passed to previewProfiles, so the caller
    // receives a handle to this exact tile.
    val first = remember { FocusRequester() }
    val interactions = remember { MutableInteractionSource() }
    // Drives the accent border. The clickable below gets this interaction source with a null
    // indication, so the border is the only visual cue for focus.
    val focused by interactions.collectIsFocusedAsState()
    val title = if (sidebar) w.account.profiles else w.account.whosWatchingTitle
    val content: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth().testTag(if (sidebar) "profile-discovery-sidebar" else "profile-discovery-card")
            .focusRequester(first)
            .clip(Hq.Shapes.card)
            .background(if (sidebar) Hq.Colors.sidebar else Hq.Colors.surfaceRaised)
            .then(if (focused) Modifier.border(2.dp, Hq.Colors.accent, Hq.Shapes.card) else Modifier)
            .clickable(interactions, null, onClickLabel = title) { app.previewProfiles(first) }
            .padding(if (sidebar) 6.dp else 16.dp),
            horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Group, if (sidebar) 26.dp else 36.dp)
            // When collapsed, only the icon is shown and it is centred; the text column is omitted
            // entirely.
            if (!collapsed) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Int.MAX_VALUE lets long titles wrap instead of being cut off.
                    Txt(title, if (sidebar) Hq.Type.headline else Hq.Type.title, maxLines = Int.MAX_VALUE)
                    Txt(w.account.freePlanDetail, if (sidebar) Hq.Type.caption else Hq.Type.callout, maxLines = Int.MAX_VALUE)
                }
            }
        }
    }
    // The tip joins the title and plan detail with a middle dot, which keeps the text reachable
    // when the collapsed tile shows only the icon.
    if (sidebar) Tip("$title · ${w.account.freePlanDetail}") { content() } else content()
}
@Composable fun ProfilePreview(app: AppState) {
    val first = remember { FocusRequester() }
    // Unit as the key runs this once per entry into composition, moving focus into the preview
    // column.
    LaunchedEffect(Unit) { first.requestFocus() }
    Modal({ app.profilePreviewOpen = false }, width = 640.dp) {
        // The column is capped 40dp below the available height and scrolls inside that cap; for
        // example, 600dp available gives a 560dp column.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Focus may not leave the preview while it is open.
            Column(Modifier.fillMaxWidth().heightIn(max = maxHeight - 40.dp).testTag("profile-preview").focusRequester(first).focusProperties { onExit = { cancelFocusChange() } }.focusGroup()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Signed-in users see the profiles heading. Everyone else sees the who's-watching
                // heading plus the free plan detail.
                Txt(if (app.account.signedIn) w.account.profiles else w.account.whosWatchingTitle, Hq.Type.title, maxLines = Int.MAX_VALUE)
                if (!app.account.signedIn) Txt(w.account.freePlanDetail, Hq.Type.body, maxLines = Int.MAX_VALUE)
                // Both state changes happen in one callback: the preview closes and the sign-in
                // flow is flagged.
                AccountSettings(app) { app.profilePreviewOpen = false; app.signingIn = true }
                PillButton(w.common.close, { app.profilePreviewOpen = false }, false)
            }
        }
    }
}
