package tv.lorvizo.screens.ui

import java.io.File

// Loads a subtitle file into the player with the given delay.
internal class SubtitleReload(
    private val state: AppState,
    private val file: File,
    private val delay: Long,
) : Runnable {
    /**
     * Each run reloads the same file with the delay captured at construction.
     */
    override fun run() {
        state.player.loadSubtitles(file, delay)
    }
}
