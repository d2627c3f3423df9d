package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

/** Moves focus to the Done button once it is composed. */
@Composable
fun requestDoneFocus(done: FocusRequester) {
    // Keyed on the requester, so focus is requested again only when a different requester is
    // passed.
    LaunchedEffect(done) { done.requestFocus() }
}
