/*
 * Draws a modal dialog: a dimmed full-screen layer calls onDismiss on an outside click or an
 * Escape key press, and a fixed-width panel centred on it holds the caller's content. Before
 * drawing, it either calls BlockHints or, when hints is true, runs modalHintEffect with the
 * current LocalHint value.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Modal: a full-screen scrim that dismisses on click or Escape, with a
// centred panel holding the content.
@Composable
fun Modal(
    onDismiss: () -> Unit,
    width: Dp = 440.dp,
    hints: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Hints are blocked unless the modal opts in to them.
    if (!hints) BlockHints()
    else {
        val host = LocalHint.current
        // Keyed on host, so the effect is disposed and run again if the provided value changes;
        // modalHintEffect must return the onDispose result.
        DisposableEffect(host) { modalHintEffect(host) }
    }
    // A 0x99 alpha gives a translucent black; null indication shows no ripple when the scrim is
    // clicked.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onDismiss)
            .onPreviewKeyEvent {
                // Only KeyDown is consumed, so the matching KeyUp passes on and onDismiss fires
                // once per press.
                if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onDismiss(); true } else false
            },
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable absorbs clicks on the panel, including its padding, so they never
        // reach the scrim's onDismiss.
        Column(
            Modifier
                .width(width)
                .shadow(32.dp, Hq.Shapes.panel)
                .background(Hq.Colors.surfaceRaised, Hq.Shapes.panel)
                .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
                .clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = {})
                .padding(20.dp),
        ) { content() }
    }
}
