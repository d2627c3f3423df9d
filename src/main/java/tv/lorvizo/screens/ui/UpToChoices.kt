package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

// Lists the choices from a result, or shows a loading or failure message.
@Composable
internal fun <T> UpToChoices(
    list: Result<List<T>>?,
    loading: String,
    failed: (String) -> String,
    label: (T) -> String,
    pick: (T) -> Unit,
) {
    when {
        list == null ->
            Txt(loading, Hq.Type.callout)
        // A failure without a message gives failed an empty string.
        list.isFailure ->
            Txt(failed(list.exceptionOrNull()?.message.orEmpty()), Hq.Type.callout,
                color = Hq.Colors.danger, maxLines = 2)
        else ->
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                list.getOrThrow().forEach { item ->
                    val name = label(item)
                    // Keyed on pick and item so each row keeps one click lambda across
                    // recompositions.
                    MenuItem(name, onClick = remember(pick, item) { { pick(item) } })
                }
            }
    }
}

/** Marks an episode watched by saving its full length as the position. */
internal fun markWatched(app: AppState, series: VodItem, season: VodSeason?, e: VodEpisode) {
    // Unknown length counts as one minute; 45 minutes gives 2,700,000 ms, saved as both position
    // and length.
    val total = (e.minutes ?: 1) * 60_000L
    app.library.savePlace(series, total, total, watched = true, season = season, episode = e)
    // What comes after it is queued, as [AppState.markWatched] does.
    app.library.doneAt(series, season, e)?.let { app.queueAfter(app.catalog.sourceFp, series, it) }
}

// A title that only restates the episode number falls back to the localized label.
fun episodeLabel(e: VodEpisode): String {
    // Blank titles, or whole titles like "Ep. 03" or "e3" for episode 3, in any case, use the
    // localized label.
    val named = e.title.isNotBlank() &&
        !Regex("(?i)(episode|ep\\.?|e)\\s*0*${e.number}").matches(e.title)
    return if (named) "${e.number}. ${e.title}" else w.library.episodeNumber(e.number)
}
