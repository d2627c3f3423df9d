/*
 * Renders a fixed-width search box whose text is read from and written to app.hubQuery, so the
 * query lives in shared app state rather than in the field. A placeholder shows while the query is
 * empty; a clear button and the Escape key both reset it to an empty string.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.W

@Composable
internal fun HubSearchField(app: AppState) {
    val fieldFocused = remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose {
            fieldFocused.value = false
        }
    }
    // The row has a fixed width of 280dp, with padding inside the clipped, bordered background.
    Row(
        Modifier
            .width(280.dp)
            .clip(Hq.Shapes.control)
            .background(
                Hq.Colors.surface
            )
            .border(
                1.dp,
                Hq.Colors.hairline,
                Hq.Shapes.control
            )
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With weight 1f, the text area takes whatever width the optional clear button leaves, so
        // the row keeps its width when the button appears.
        Box(Modifier.weight(1f)) {
            // BasicTextField draws no hint of its own, so the placeholder text sits underneath it
            // in the same Box.
            if (app.hubQuery.isEmpty()) {
                Txt(W.common.search, style = Hq.Type.body, color = Hq.Colors.textTertiary)
            }
            // Every edit goes straight to app.hubQuery, and the field then shows that value back.
            BasicTextField(
                value = app.hubQuery,
                onValueChange = { app.hubQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .hinted(null)
                    .onFocusChanged { s ->
                        fieldFocused.value = s.isFocused
                    }
                    .onPreviewKeyEvent { event ->
                        // Escape clears a non-empty query and is consumed on both key down and key up
                        if (event.key == Key.Escape && app.hubQuery.isNotEmpty()) {
                            if (event.type == KeyEventType.KeyDown) app.hubQuery = ""
                            true
                        } else {
                            // Other keys, or Escape on an empty query, return false, so the event
                            // carries on to the field and to outer handlers.
                            false
                        }
                    },
                textStyle = Hq.Type.body,
                singleLine = true,
                cursorBrush = SolidColor(Hq.Colors.accent)
            )
        }
        // Clicking clears the query, which removes this button and brings back the placeholder.
        if (app.hubQuery.isNotEmpty()) {
            IconButton(Icons.Rounded.Close, W.library.clear, { app.hubQuery = "" }, size = 20.dp)
        }
    }
}
