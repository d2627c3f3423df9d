package tv.lorvizo.screens.data

import java.util.concurrent.CancellationException
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.PlaylistProblems
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel

/** Reload the lineup, publish it as the ready state, then load the guide for its channels. */
internal suspend fun Catalog.update(
    source: Source,
    why: String,
) {
    val started = nowMillis()
    try {
        val lineup = source.loadLineup(progress = {})
        // Sort by number, unnumbered channels last; ties by name.
        val channels =
            lineup.channels.sortedWith(
                compareBy<SourceChannel> { it.number == 0 }
                    .thenBy { it.number }
                    .thenBy { it.name.lowercase() },
            )
        // Published before the logo and guide work, so channels show without waiting for them.
        _state.value = Catalog.State.Ready(lineup.groups, channels, lineup.accountInfo)
        onLineup(lineup)
        keepLogos(channels)
        loadedAt = nowMillis()
        log.add("update ($why): ${channels.size} channels in ${nowMillis() - started} ms")
        // Load the guide for the new channels
        loadGuide(source, channels)
    } catch (e: Exception) {
        // Cancellation is rethrown so the caller's scope stops; only other failures are logged.
        if (e is CancellationException) throw e
        // Set on failure too, so a failed update still records when it was attempted.
        loadedAt = nowMillis()
        log.add("update ($why) failed: ${PlaylistProblems.reason(e)}")
    }
}
