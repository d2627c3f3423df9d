/*
 * Draws one selectable option row, built for D-pad and keyboard use as well as touch or pointer.
 * Focus and hover both light the row's background, and a row that gains focus scrolls itself into
 * view. Keys are handled in the preview pass, before the clickable modifier sees them: Enter runs
 * the action, and Up or Down moves focus in traversal order. Other keys pass through unchanged.
 * The label fills the spare width, while an optional value sits at the right with a capped width.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// A focusable, clickable row with a label, an optional value and D-pad / Enter handling.
@Composable
private fun OptionRow(
    label: String,
    value: String? = null,
    checked: Boolean = false,
    dim: Boolean = false,
    requester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // The clickable modifier and hovered share this interaction source, so both read the same
    // pointer interactions on this row.
    val interactionSource = remember { MutableInteractionSource() }
    // Only onFocusChanged writes this. It is remembered so the highlight survives recomposition.
    var focused by remember { mutableStateOf(false) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val hover = hovered(interactionSource)
    val focusManager = LocalFocusManager.current

    // Modifier order matters here. clip comes before background, so the highlight takes the
    // control shape. padding comes last, so the padded area is still highlighted and clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { state ->
                focused = state.isFocused
                // Only a row that gains focus, for example by D-pad, is scrolled into view.
                if (state.isFocused) scope.launch { bringIntoViewRequester.bringIntoView() }
            }
            .clip(Hq.Shapes.control)
            .background(
                if (focused || hover) Hq.Colors.accent.copy(alpha = 0.8f) else Color.Transparent,
            )
            .onPreviewKeyEvent { keyEvent ->
                when {
                    // With meta held, this branch does not match and the event is not consumed.
                    // Both key down and key up return true, so clickable never sees the Enter key
                    // and cannot run the action a second time.
                    keyEvent.key in listOf(Key.Enter, Key.NumPadEnter) && !keyEvent.isMetaPressed -> {
                        // The action fires on key up; the key down is consumed as well
                        if (keyEvent.type == KeyEventType.KeyUp) action()
                        true
                    }
                    // Next and Previous follow focus traversal order rather than on-screen
                    // geometry. The result of moveFocus is ignored.
                    keyEvent.key in listOf(Key.DirectionDown, Key.DirectionUp) -> {
                        when (keyEvent.type) {
                            KeyEventType.KeyDown -> focusManager.moveFocus(
                                if (keyEvent.key == Key.DirectionDown) {
                                    FocusDirection.Next
                                } else {
                                    FocusDirection.Previous
                                },
                            )
                            else -> Unit
                        }
                        // Up and Down are consumed even when moveFocus cannot move, so no other
                        // handler acts on these keys.
                        true
                    }
                    else -> false
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClickLabel = label,
                onClick = action,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the label all the width the value does not take. For example, checked
        // with label "Auto" shows as a check mark followed by "Auto". dim switches the text to the
        // tertiary color.
        Txt(
            text = if (checked) "\u2713 $label" else label,
            style = Hq.Type.body,
            modifier = Modifier.weight(1f),
            color = if (dim) Hq.Colors.textTertiary else Hq.Colors.textPrimary,
            maxLines = 2,
        )
        // A null value drops the second text entirely. A long value wraps to at most two lines
        // within 175dp instead of squeezing the label.
        if (value != null) {
            Txt(
                text = value,
                style = Hq.Type.caption,
                modifier = Modifier.widthIn(max = 175.dp),
                color = Hq.Colors.textSecondary,
                maxLines = 2,
            )
        }
    }
}
