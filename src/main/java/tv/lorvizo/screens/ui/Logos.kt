package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import tv.lorvizo.screens.data.ImageStore

/** Process-wide logo fetcher backed by one shared [ImageStore]. */
object Logos {
    /**
     * One shared store for the whole process, so every view sees the same fetched and failed
     * logos.
     */
    val store = ImageStore()

    /** Bumped after failed logos are retried, so views that read it load them again. */
    val tick = mutableIntStateOf(0)

    suspend operator fun get(url: String): ImageBitmap? = store.get(url)

    fun retryFailed() {
        // Only retry, and bump the tick, when something actually failed.
        if (store.hasFailures()) {
            store.retryNow()
            // Bumped only after retryNow, so views that re-read the new tick load again.
            tick.intValue++
        }
    }
}
