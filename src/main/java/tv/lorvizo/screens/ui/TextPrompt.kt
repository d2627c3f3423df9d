/*
 * TextPrompt shows a modal with a title, an optional note, one text field and Cancel and Done
 * buttons, and SectionHeader draws a caption-styled, uppercased title. The prompt keeps its text
 * in local state seeded from initial, asks for focus once it enters composition, and passes the
 * trimmed text to onDone only when it is not blank, from either the Done button or the Enter key.
 * Dismissal goes straight to onDismiss without reading the text.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** The feedback a TV remote gives (sound, vibration); a desktop has none, so playing it does nothing. */
internal enum class RemoteFeedback { Move, Vibration, Select; fun play() = Unit }

/** Text-entry dialog. */
@Composable
fun TextPrompt(label: String, hint: String = "", initial: String = "",
               secret: Boolean = false, note: String? = null,
               onDismiss: () -> Unit, onDone: (String) -> Unit) {
    DisposableEffect(Unit) { onDispose { } }
    // Remembered without a key, so a later change to initial does not reset text the user has
    // typed.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Runs once per entry into composition; runCatching swallows the exception requestFocus throws
    // if the requester is not yet attached to a node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Shared by the Done button and the Enter key so both apply the same rule: "  abc " reaches
    // onDone as "abc", while "   " does nothing at all.
    val done = {
        if (text.trim().isNotEmpty()) {
            RemoteFeedback.Select.play()
            onDone(text.trim())
        }
    }
    Modal(onDismiss) {
        Txt(label, Hq.Type.title)
        // An empty note still adds the spacer and an empty caption; only null hides them.
        if (note != null) {
            Spacer(Modifier.height(6.dp))
            Txt(note, Hq.Type.caption, color = Hq.Colors.danger)
        }
        Spacer(Modifier.height(12.dp))
        BasicTextField(
            value = text, onValueChange = { text = it },
            textStyle = Hq.Type.body,
            visualTransformation = if (secret) PasswordVisualTransformation()
                                   else VisualTransformation.None,
            cursorBrush = SolidColor(Hq.Colors.accent),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().height(36.dp).background(Hq.Colors.surface, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.CenterStart) {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
                        // The hint is drawn in the same Box beneath the field's content and
                        // disappears as soon as any character, even a space, is typed.
                        if (text.isEmpty() && hint.isNotEmpty()) {
                            Txt(hint, Hq.Type.body,
                                color = Hq.Colors.textTertiary)
                        }
                        inner()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .focusRequester(focus)
                .onPreviewKeyEvent { ev ->
                    if (ev.type == KeyEventType.KeyDown &&
                        (ev.key == Key.DirectionDown || ev.key == Key.DirectionRight)
                    ) { RemoteFeedback.Move.play(); RemoteFeedback.Vibration.play(); true }
                    // Return saves as Done does instead of adding a line.
                    else if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter) { done(); true } else false
                }
        )
        Spacer(Modifier.height(12.dp))
        PillButton("Cancel", onDismiss, primary = false)
        Spacer(Modifier.height(8.dp))
        // The enabled flag repeats done's blank check, so the button state and the action always
        // agree.
        PillButton("Done", onClick = done, enabled = text.trim().isNotEmpty())
    }
}

/** Small uppercase section header. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() is locale-independent, so the header reads the same on every device
    // locale.
    Txt(
        title.uppercase(),
        Hq.Type.caption,
        modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp)
    )
}
