package tv.lorvizo.screens.ui

import kotlinx.coroutines.delay
import tv.lorvizo.nav.PagedGrid

// Asks for more every 250 ms unless the section's tail has failed.
internal suspend fun hubSectionLoop(tail: PagedGrid.Tail, more: () -> Unit) {
    // tail never changes here, so an unfailed loop ends only on cancellation.
    while (tail != PagedGrid.Tail.Failed) {
        more()
        delay(250L)
    }
}
