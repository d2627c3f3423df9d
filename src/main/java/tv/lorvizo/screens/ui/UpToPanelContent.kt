/*
 * Renders a three-step "up to" panel whose current step is held in the caller's stepState. From
 * the Choice step the user can restart the series, mark it up to date, or move on to pick a
 * season. A picked season is written to seasonState, and the Episode step then lists episodes and
 * passes the season and episode to app.setUpTo. A shared bottom button steps back one stage, or
 * closes the panel from the first stage. A large-title helper and a continue-card key function sit
 * alongside.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

/**
 * "Where are you up to?" — choose "started from the beginning", "up to date", or step
 * by step to a season's episode you've just watched.
 */
@Composable
internal fun ColumnScope.upToPanelContent(series: VodItem, app: AppState, onClose: () -> Unit,
                                 stepState: MutableState<UpToStep>, seasons: State<Result<List<VodSeason>>?>,
                                 seasonState: MutableState<VodSeason?>, episodes: State<Result<List<VodEpisode>>?>) {
    // Because the step lives in caller-owned state, this function only draws the current step and
    // keeps no step state of its own.
    when (stepState.value) {
        UpToStep.Choice -> {
            Txt(w.library.whereAreYouUpTo, style = Hq.Type.title)
            Txt(series.title, style = Hq.Type.callout)
            Spacer(Modifier.height(12.dp))
            MenuItem(w.library.startFromBeginning, Icons.Rounded.Replay) { app.startFromBeginning(series); onClose() }
            // Passing null for both season and episode is how the "up to date" choice reaches
            // setUpTo.
            MenuItem(w.library.imUpToDate, Icons.Rounded.DoneAll) { app.setUpTo(series, null, null); onClose() }
            MenuItem(w.library.imUpTo, Icons.Rounded.FormatListNumbered) { stepState.value = UpToStep.Season }
        }
        UpToStep.Season -> {
            Txt(w.library.whichSeason, style = Hq.Type.title)
            Txt(series.title, style = Hq.Type.callout)
            Spacer(Modifier.height(12.dp))
            UpToChoices(seasons.value, w.library.loadingTheSeasons, { it }, { it.title }) {
                // The season is stored before the step changes, so the Episode step finds it
                // already set when it draws.
                seasonState.value = it; stepState.value = UpToStep.Episode
            }
        }
        UpToStep.Episode -> {
            // With no season set, this returns from the whole function, so the spacer and back
            // button below are skipped as well.
            val season = seasonState.value ?: return
            Txt(w.library.lastOneSeen, style = Hq.Type.title)
            Txt("${series.title} · ${season.title}", style = Hq.Type.callout)
            Spacer(Modifier.height(12.dp))
            UpToChoices(episodes.value, w.library.loadingTheEpisodes, { it }, ::episodeLabel) {
                app.setUpTo(series, season, it); onClose()
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // The label follows the same rule as the click handler: Cancel on the first step, Back on the
    // others.
    PillButton(if (stepState.value == UpToStep.Choice) w.common.cancel else w.common.back,
        {
            // Back one step; from the first step the panel closes.
            when (stepState.value) {
                UpToStep.Choice -> onClose()
                UpToStep.Season -> stepState.value = UpToStep.Choice
                UpToStep.Episode -> stepState.value = UpToStep.Season
            }
        }, false)
}

/**
 * Shows the item title in large type, limited to two lines.
 */
@Composable private fun ShowcaseTitle(item: VodItem) {
    Txt(item.title, style = Hq.Type.largeTitle, maxLines = 2)
}

// Episodes are keyed by "feed/episode id"; other places get no key.
private fun continueCardKey(p: Library.Place): String? =
    if (p.type == "episode") "${p.fp}/${p.item.id}" else null
