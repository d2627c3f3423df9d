package tv.lorvizo.screens.ui

import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.SourceChannel

// A reminder whose start has passed plays its channel; a future one opens the
// matching programme from the guide, if there is one.
internal class ReminderTrigger(
    private val byId: Map<String, SourceChannel>,
    private val r: Library.Reminder,
    private val app: AppState,
) : () -> Unit {
    override fun invoke() {
        // A reminder whose channel is missing from byId does nothing.
        val ch = byId[r.channelId] ?: return
        // A start equal to now counts as passed. Guide starts are seconds, so start 1700 matches
        // startMs 1700000; no match changes nothing.
        if (r.startMs <= nowMillis()) {
            app.watchReminded(ch)
        } else app.catalog.guide.value[ch.id]
            ?.firstOrNull { it.start * 1000 == r.startMs }
            ?.let { app.programme = ch to it }
    }
}
