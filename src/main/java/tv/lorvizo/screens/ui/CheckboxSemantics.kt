/*
 * Sets the semantics of a node from the checked flag fixed when the instance is built.
 */
package tv.lorvizo.screens.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

/**
 * Accessibility: announce each channel as a checkbox + its state.
 */
internal class CheckboxSemantics(
    private val checked: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {

    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.role = Role.Checkbox
        // Only On or Off is ever set; Indeterminate is never produced, because checked is a plain
        // Boolean.
        semantics.toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
    }
}
