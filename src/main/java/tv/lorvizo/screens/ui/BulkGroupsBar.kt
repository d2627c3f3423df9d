/*
 * Renders a bulk show, hide or invert strip for one section's groups, with a text filter and a
 * timed Undo. The composable holds three pieces of local state: a status message, a pending undo
 * pair and whether the filter prompt is open. Each action button passes the filtered list to
 * runAction. runAction builds a plan, applies it through the caller's callback, and stores the
 * section with the plan's undo so that the Undo button can replay it. Each new message starts a
 * 20-second timer that clears both the message and the undo.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.lineup.BulkGroups
import tv.lorvizo.lineup.BulkSection
import tv.lorvizo.words.w

/**
 * The bulk-select strip: a section picker (Live · Movies · Series), a
 * group-name filter that narrows what the actions touch, Show all · Hide all ·
 * Invert with a 20 s Undo, and the visible-groups caption that shows the scope.
 *
 * [groups] are the section's groups; [onApply] applies a plan for the given
 * section. [scopeOf] receives the visible count and the section's label;
 * [note] is an optional line under the strip.
 */
@Composable
fun BulkGroupsBar(
    section: BulkSection,
    onSection: (BulkSection) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    groups: List<BulkGroups.Item>,
    onApply: (BulkSection, BulkGroups.Plan) -> Unit,
    scopeOf: (visible: Int, section: String) -> String,
    note: String? = null,
) {
    var message by remember { mutableStateOf<String?>(null) }
    var undo by remember { mutableStateOf<Pair<BulkSection, BulkGroups.Plan>?>(null) }
    var filtering by remember { mutableStateOf(false) }
    // Keying on message cancels the running timer and starts a new one whenever the text changes.
    // After 20 000 ms the Undo button goes away together with the message. Setting the same text
    // again leaves the key unchanged, so the timer keeps its old deadline.
    LaunchedEffect(message) {
        if (message != null) {
            delay(20_000)
            message = null
            undo = null
        }
    }
    // This list is recomputed on every recomposition from groups and query. The caption count and
    // all three actions use it, so an action changes exactly the groups the caption counts.
    val shown = BulkGroups.narrowed(groups, query)
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Switching section clears the message and the pending undo, so no Undo from another
            // section stays on screen.
            for (s in BulkSection.entries) {
                PillButton(
                    label = label(s),
                    onClick = {
                        onSection(s)
                        message = null
                        undo = null
                    },
                    primary = s == section,
                )
            }
            // While a query is set, this pill shows it and still reopens the prompt to edit it.
            PillButton(
                label = if (query.isBlank()) w.playlists.filterGroups else w.playlists.filterIs(query),
                onClick = { filtering = true },
            )
            if (query.isNotBlank()) {
                PillButton(
                    label = w.playlists.clearFilter,
                    onClick = { onQuery("") },
                )
            }
        }
        Txt(
            text = scopeOf(shown.size, label(section)),
            style = Hq.Type.callout,
            color = Hq.Colors.textSecondary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PillButton(
                label = w.playlists.showAllGroups,
                onClick = { runAction(shown, onApply, section, { message = it }, { undo = it }, BulkGroups.Action.ShowAll) },
            )
            PillButton(
                label = w.playlists.hideAllGroups,
                onClick = { runAction(shown, onApply, section, { message = it }, { undo = it }, BulkGroups.Action.HideAll) },
            )
            PillButton(
                label = w.playlists.invertGroups,
                onClick = { runAction(shown, onApply, section, { message = it }, { undo = it }, BulkGroups.Action.Invert) },
            )
            // Copying the delegated state into a local value lets the null check smart-cast it.
            val u = undo
            if (u != null) {
                val (usec, uplan) = u
                // Undo replays the plan on the section it was recorded for, which may differ from
                // the section now selected. It sets a new message, which restarts the timer, and
                // it clears undo so the plan cannot be applied twice.
                PillButton(
                    label = w.app.undo,
                    onClick = {
                        onApply(usec, uplan)
                        message = w.playlists.bulkUndone
                        undo = null
                    },
                )
            }
        }
        message?.let { Txt(it, Hq.Type.callout) }
        note?.let { Txt(it, Hq.Type.callout, color = Hq.Colors.textSecondary, maxLines = 3) }
    }
    // Dismissing the prompt keeps the old query. Done trims the text before passing it up, so
    // input that is only spaces becomes an empty filter.
    if (filtering) {
        TextPrompt(
            label = w.playlists.filterGroups,
            hint = w.playlists.filterGroupsHint,
            initial = query,
            onDismiss = { filtering = false },
            onDone = {
                filtering = false
                onQuery(it.trim())
            },
        )
    }
}

private fun label(section: BulkSection): String = when (section) {
    BulkSection.Live -> w.playlists.bulkLiveTv
    BulkSection.Movies -> w.playlists.bulkMovies
    BulkSection.Series -> w.playlists.bulkSeries
}

/** Build a plan over the shown groups and apply it to the section. */
private fun runAction(
    shown: List<BulkGroups.Item>,
    apply: (BulkSection, BulkGroups.Plan) -> Unit,
    section: BulkSection,
    setMessage: (String) -> Unit,
    setUndo: (Pair<BulkSection, BulkGroups.Plan>?) -> Unit,
    action: BulkGroups.Action,
) {
    // For an empty plan nothing is applied. The old undo is also dropped, so Undo cannot replay an
    // earlier action under the "nothing to change" message.
    val plan = BulkGroups.plan(action, shown)
    if (plan.isEmpty) {
        setMessage(w.playlists.nothingToChange)
        setUndo(null)
    } else {
        apply(section, plan)
        setMessage(
            when (action) {
                BulkGroups.Action.ShowAll -> w.playlists.showedGroups(plan.changed)
                BulkGroups.Action.HideAll -> w.playlists.hidGroups(plan.changed)
                BulkGroups.Action.Invert -> w.playlists.invertedGroups(plan.changed)
            },
        )
        // What is stored is the plan's reverse, paired with the section the action ran on.
        setUndo(section to plan.undo())
    }
}
