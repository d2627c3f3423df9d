package tv.lorvizo.screens.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Moves key focus to the help body. */
internal class BodyFocusRequester(private val bodyFocus: FocusRequester) {
    suspend fun CoroutineScope.invoke() {
        // requestFocus needs the requester attached to a composed node first.
        bodyFocus.requestFocus()
    }
}
