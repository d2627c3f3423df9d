package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

/** Autofocus the feedback box (runs once when Feedback opens). A failed focus request is ignored. */
@Composable
internal fun feedbackForm(feedbackFocus: FocusRequester) {
    // Keyed on Unit, so this runs once on entering composition, not on every recomposition.
    LaunchedEffect(Unit) {
        runCatching { feedbackFocus.requestFocus() }
    }
}
