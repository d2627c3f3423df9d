/*
 * Renders a one-line text prompt inside a column, keeping its text in the caller-owned textState,
 * which every edit overwrites. The IME action, an Enter key release and the done button each pass
 * the current textState.value to onDone, while cancel only calls onDismiss. The focus requester is
 * attached to the field, so the caller can move focus there once it has been composed.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

// Body of the text prompt dialog: the title, the input field with its
// placeholder, an optional note, and the done and cancel buttons.
@Composable
private fun ColumnScope.textPromptBody(
    label: String,
    hint: String,
    note: String?,
    secret: Boolean,
    focus: FocusRequester,
    textState: MutableState<String>,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The title sits 12dp above the input frame.
    Txt(label, Hq.Type.title)
    Spacer(Modifier.height(12.dp))
    // Box draws its children in order, so the placeholder and the field share the same padded
    // frame and the field is drawn over the placeholder.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(Hq.Shapes.control)
            .background(Hq.Colors.surface)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        // Placeholder shown under the field while nothing is typed
        if (textState.value.isEmpty() && hint.isNotEmpty()) {
            // With hint "Name" this shows while textState is empty. After typing "a", the next
            // recomposition hides it, and an empty hint never shows.
            Txt(hint, Hq.Type.body, color = Hq.Colors.textTertiary)
        }
        // The password transformation only masks what is drawn, so textState and onDone still get
        // the real text. KeyboardActions onAny submits on every IME action, not only Done.
        BasicTextField(
            value = textState.value,
            onValueChange = { textState.value = it },
            singleLine = true,
            textStyle = Hq.Type.body,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardActions = KeyboardActions(onAny = { onDone(textState.value) }),
            cursorBrush = SolidColor(Hq.Colors.accent),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onPreviewKeyEvent(
                    remember(onDone) {
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyUp && event.key == Key.Enter) {
                                // remember(onDone) rebuilds the handler only when onDone changes.
                                // textState is read when the event fires, so the latest text is
                                // submitted, and only a key-up Enter is consumed here.
                                onDone(textState.value)
                                true
                            } else {
                                // Other keys and key-down events are not consumed, so typing and
                                // navigation still reach the field.
                                false
                            }
                        }
                    }
                ),
        )
    }
    if (note != null) {
        Spacer(Modifier.height(8.dp))
        Txt(note, Hq.Type.callout, lines = 3)
    }
    Spacer(Modifier.height(16.dp))
    // Done submits the current text, while cancel calls onDismiss with no text.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PillButton(w.common.done, { onDone(textState.value) })
        PillButton(w.common.cancel, onDismiss, primary = false)
    }
}
