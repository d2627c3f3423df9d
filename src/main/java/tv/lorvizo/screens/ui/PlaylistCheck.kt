/*
 * Checks a playlist and shows the result as a column of steps, each with a status mark, title,
 * optional detail and an optional fix button. A LaunchedEffect calls app.checkPlaylist and stores
 * the report; while the report is null, a pending message shows instead. Bumping round reruns the
 * effect. Both the fix buttons and the check-again button do this, and a fix that returns no
 * message calls onEdit instead.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.account.CheckReport
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.words.w

/**
 * Runs a check of a playlist and lists its steps, each with an optional
 * button that applies a fix for that step.
 */
@Composable
fun PlaylistCheckPanel(
    app: AppState,
    entry: PlaylistEntry,
    onEdit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed by entry.id, so switching playlists discards the old report; null means a check is
    // running.
    var report by remember(entry.id) { mutableStateOf<CheckReport?>(null) }
    // Used only as an effect key: incrementing it forces a new check even when the id and config
    // are unchanged.
    var round by remember { mutableIntStateOf(0) }
    // What the last applied fix reported, shown above the steps.
    var fixOutcome by remember(entry.id) { mutableStateOf<String?>(null) }

    // Re-check whenever the playlist's id, its config or the round changes.
    LaunchedEffect(entry.id, entry.config, round) {
        // Clearing first makes the pending message replace the stale steps while the new check
        // runs.
        report = null
        report = app.checkPlaylist(entry.config, entry)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val r = report
        if (r == null) {
            // Shown on the first check and again on every rerun, because the effect resets report
            // to null.
            Txt(w.playlists.tryingCheck, Hq.Type.callout, maxLines = 2)
        } else {
            fixOutcome?.let {
                Txt(it, Hq.Type.callout, Modifier.padding(bottom = 6.dp), maxLines = 2)
            }
            // States map to marks: "warn" gives "!", and any unrecognised string, such as
            // "skipped", falls through to "–".
            r.steps.forEach { s ->
                val mark = when (s.state) {
                    "ok" -> "✓"
                    "fail" -> "✕"
                    "warn" -> "!"
                    else -> "–"
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only "fail" gets the danger colour; every other state keeps the default
                    // colour.
                    Txt(
                        mark,
                        Hq.Type.body,
                        Modifier.width(22.dp),
                        color = if (s.state == "fail") Hq.Colors.danger else Color.Unspecified,
                    )
                    // The weight lets the text take the remaining width, so the fix button keeps
                    // its place at the row's end.
                    Column(Modifier.weight(1f)) {
                        Txt(s.title, Hq.Type.body, maxLines = 2)
                        // An empty detail leaves just the title in the row.
                        if (s.detail.isNotEmpty()) {
                            Txt(s.detail, Hq.Type.callout, maxLines = 4)
                        }
                    }
                    s.fix?.let { fix ->
                        Spacer(Modifier.width(8.dp))
                        PillButton(
                            fix.label,
                            onClick = {
                                scope.launch {
                                    // A null outcome hands the playlist over to the editor.
                                    val message = app.applyCheckFix(entry, fix)
                                    if (message == null) {
                                        onEdit()
                                    } else {
                                        // The message survives the rerun because fixOutcome is
                                        // keyed only by entry.id, so it appears above the fresh
                                        // steps.
                                        fixOutcome = message
                                        round += 1
                                    }
                                }
                            },
                            false,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Clears any earlier fix message before rerunning, so only the new report shows.
                PillButton(
                    w.playlists.checkAgain,
                    onClick = {
                        fixOutcome = null
                        round += 1
                    },
                    false,
                )
                // Only offered when the check failed.
                if (!r.ok) {
                    // r.ok is false as soon as one step is "fail"; steps that only warn do not
                    // bring this up.
                    FamilyHelpFailure(app)
                }
            }
        }
    }
}

/** A check passed when none of its steps failed. */
private val CheckReport.ok: Boolean get() = steps.none { it.state == "fail" }
