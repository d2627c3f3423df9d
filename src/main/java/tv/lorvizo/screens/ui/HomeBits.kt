package tv.lorvizo.screens.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.words.w

/** The way to Home's editor from the empty Home. */
@Composable
internal fun HomeEditLink(app: AppState) = PillButton(w.common.editHome, app::editHome, primary = false)

/**
 * After a family helper's visit that changed something, one line says so for a day; it opens the
 * family-help sheet, where the changes can be seen and undone.
 */
@Composable
internal fun FamilyHelpAfterVisit(app: AppState) {
    if (!app.familyHelpAvailable) return
    val now = nowMillis()
    val visit = app.familyHelp.visits.value
        .filter { it.until in (now - 86_400_000L)..now && it.changes.isNotEmpty() }
        .maxByOrNull { it.until } ?: return
    Txt(
        w.home.helpedHere(visit.helper, visit.changes.size), Hq.Type.callout,
        Modifier.padding(start = 2.dp, bottom = 4.dp).clickable { app.openFamilyHelp() },
        Hq.Colors.accent,
    )
}

/**
 * One Home row as a focus zone named [zone]: moving back into the row puts the focus on the tile it
 * last had, rather than the first.
 */
@Composable
internal fun ZoneRestore(app: AppState, zone: String, content: @Composable () -> Unit) {
    Column(Modifier.testTag(zone).focusRestorer().focusGroup()) { content() }
}
