/*
 * Renders an update card and a one-line update status from the app's update state. UpdateCard
 * reads app.updates.state and app.updates.offer and picks which release to show. It then lists
 * that release's first four lines and adds a progress bar, the install step, or buttons that call
 * app.installUpdate or app.updates.later. updateText maps every UpdateState to a short string.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.platform.UpdateState
import tv.lorvizo.words.w

@Composable
fun UpdateCard(app: AppState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val state = app.updates.state
    val offer = app.updates.offer
    // Downloading and Installing are the two in-progress states, and neither shows any buttons.
    val busy = state is UpdateState.Downloading || state is UpdateState.Installing
    // A failure counts only if it carries a release; a Failed state without one falls through to
    // the offer, so no error or Try again is shown.
    val failed = (state as? UpdateState.Failed)?.takeIf { it.release != null }
    // The release in progress or the failed release wins over the offer, even if the offer has
    // changed since; with no such release and no offer, the card draws nothing.
    val release = when {
        busy || failed != null ->
            (state as? UpdateState.Downloading)?.release
                ?: (state as? UpdateState.Installing)?.release
                ?: failed?.release
        else -> offer
    } ?: return

    // With `--accept-update`, install the offered release without waiting for the user.
    if (app.acceptUpdates && offer != null && !busy && failed == null) {
        // Keyed on the offer, so the install starts once per offered release rather than on each
        // recomposition; it is skipped while busy or after a failure, so a failed install is not
        // retried automatically.
        LaunchedEffect(offer) {
            app.log.add("update: --accept-update, so Update now")
            app.installUpdate(offer, scope)
        }
    }

    Column(
        modifier
            .width(360.dp)
            .shadow(24.dp, Hq.Shapes.panel)
            .background(Hq.Colors.surfaceRaised, Hq.Shapes.panel)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
            .padding(18.dp)
    ) {
        Txt(w.account.macUpdateReady(release.release, app.platform.device.release), Hq.Type.headline, maxLines = 2)
        for (line in release.lines.take(4)) {
            Txt(("· $line"), Hq.Type.callout, maxLines = 2)
        }
        Spacer(Modifier.height(12.dp))
        when (state) {
            is UpdateState.Downloading -> {
                val s = state as UpdateState.Downloading
                // Integer percent, with the total floored at 1 so an unknown total of 0 cannot
                // divide by zero; for example, done 512 of 2048 gives 25.
                Txt(w.account.downloadingWithPercent(s.done * 100 / s.total.coerceAtLeast(1)), Hq.Type.callout)
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier.fillMaxWidth().height(4.dp)
                        .clip(Hq.Shapes.pill).background(Hq.Colors.surface)
                ) {
                    // Floating-point fraction of the track width; done 0 with total 0 gives an
                    // empty bar.
                    Box(
                        Modifier.fillMaxWidth(s.done.toFloat() / s.total.coerceAtLeast(1))
                            .fillMaxHeight()
                            .background(Hq.Colors.accent)
                    )
                }
            }
            is UpdateState.Installing -> Txt((state as UpdateState.Installing).step, Hq.Type.callout, maxLines = 2)
            else -> {
                if (failed != null) {
                    Txt(failed.message, Hq.Type.callout, color = Hq.Colors.danger, maxLines = 3)
                    Spacer(Modifier.height(10.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Retries call the same installUpdate path as the first attempt; only the
                    // label differs.
                    PillButton(if (failed != null) w.common.tryAgain else w.common.updateNow, { app.installUpdate(release, scope) })
                    // A required release offers no Later, so the card stays until it is installed.
                    if (!release.required) {
                        PillButton(w.common.later, { app.updates.later() }, false)
                    }
                }
                if (release.required) {
                    Spacer(Modifier.height(8.dp))
                    Txt(w.account.updateNeededMac, Hq.Type.caption)
                }
            }
        }
    }
}

/**
 * The release argument is used only for UpToDate; Available and Downloading take the version from
 * the state's own release.
 */
fun updateText(state: UpdateState, release: String): String = when (state) {
    UpdateState.Idle -> w.account.checksByItself
    UpdateState.Checking -> w.account.checking
    is UpdateState.UpToDate -> w.account.upToDate(release)
    is UpdateState.Available -> w.account.versionReady(state.release.release)
    is UpdateState.Downloading -> w.account.downloadingVersion(state.release.release)
    is UpdateState.Installing -> state.step
    is UpdateState.Failed -> state.message
}
