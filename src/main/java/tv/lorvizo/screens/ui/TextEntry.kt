package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * How many text fields on screen are currently open.
 */
object TextEntry {
    /**
     * Held in Compose state, so composables reading it recompose whenever it changes.
     */
    var open by mutableStateOf(0)
}
