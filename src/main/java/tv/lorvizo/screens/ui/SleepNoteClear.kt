package tv.lorvizo.screens.ui

import kotlinx.coroutines.delay

// The sleep timer's warning note, cleared only if nothing has replaced it
// since.
internal class SleepNoteClear(
    private val state: AppState,
    private val text: String,
) {
    suspend fun run() {
        delay(8_000)
        // The check compares text, so a later note with identical text is cleared too.
        if (state.note == text) state.note = null
    }
}
