package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Tracks the on-screen spot a picture zoom grows from. The source rectangle is measured off
 * the live layout.
 */
class PictureZoom {
    /** Where the source picture sits in window coordinates, by measurement. */
    var spot by mutableStateOf<Rect?>(null)

    /** The [previewSpot] that measured [spot] last. */
    internal var spotOwner: Any? = null

    /** Whether the owner of [spot] is still in composition. */
    internal var onScreen by mutableStateOf(false)

    /** Counts how often a spot has been measured. */
    internal var measured by mutableStateOf(0)
}

@Composable
internal fun Modifier.previewSpot(zoom: PictureZoom): Modifier {
    // A fresh token per call site, kept across recompositions and compared by identity to tell
    // which spot owns the claim.
    val me = remember { Any() }

    DisposableEffect(zoom) {
        onDispose {
            // Only the spot that measured last gives up its claim.
            if (zoom.spotOwner === me) {
                zoom.onScreen = false
                zoom.spotOwner = null
            }
        }
    }

    return onGloballyPositioned {
        zoom.spot = it.boundsInWindow()
        // Whichever spot was positioned most recently owns the claim; this runs on every layout
        // move, so measured counts moves too, not only first placements.
        zoom.spotOwner = me
        zoom.onScreen = true
        zoom.measured++
    }
}
