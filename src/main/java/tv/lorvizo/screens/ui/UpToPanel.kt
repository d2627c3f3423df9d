package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment

// Modal that lets the user pick a season and an episode; the lists are loaded from the source.
@Composable
fun UpToPanel(app: AppState, series: VodItem, onClose: () -> Unit) {
    val step = remember { mutableStateOf(UpToStep.Choice) }
    val season = remember { mutableStateOf<VodSeason?>(null) }
    // Seasons are only loaded once the season step is shown.
    val seasons = produceState<Result<List<VodSeason>>?>(null, step.value == UpToStep.Season) {
        // Leaving this step flips the key back to false and restarts the producer; this guard
        // stops that restart from loading again, and the loaded result stays in value.
        if (step.value == UpToStep.Season) value = runCatching { app.catalog.source!!.seasons(series) }.onFailure { if (it is CancellationException) throw it }
    }
    // Keyed on the season id, so picking a season with the same id does not reload; while no
    // season is picked, value stays null and shows as loading.
    val eps = produceState<Result<List<VodEpisode>>?>(null, season.value?.id) {
        val s = season.value ?: return@produceState; value = runCatching { app.catalog.source!!.episodes(series, s) }.onFailure { if (it is CancellationException) throw it }
    }
    Modal(onClose) { upToPanelContent(series, app, onClose, step, seasons, season, eps) }
}

/** The step's title at the top of the panel. */
@Composable
private fun BackTitleRow(title: String) = Txt(title, Hq.Type.caption, Modifier.padding(bottom = 4.dp))

/** A loading or failure line in the middle of the panel. */
@Composable
private fun CenterState(text: String) = Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
    Txt(text, Hq.Type.callout, lines = 3)
}
