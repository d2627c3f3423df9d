package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * A focusable popup panel placed at [at] (the parent's corner when not given). Hints are blocked
 * while it is shown.
 */
@Composable
fun HqMenu(
    at: IntOffset = IntOffset.Zero,
    onDismiss: () -> Unit,
    /** Optional key handler through which the menu handles keys itself. */
    keyOwner: ((KeyEvent) -> Boolean)? = null,
    maxWidth: Dp = 320.dp,
    /** Whether the body scrolls. */
    scroll: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // Called inside this composable, so hints stay blocked only while the menu is in composition.
    BlockHints()
    // Focusable so the popup takes key input away from the screen beneath; a back press or a click
    // outside then calls onDismiss.
    Popup(offset = at, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        HqMenuContent(keyOwner ?: { false }, maxWidth, scroll, content)
    }
}

@Composable
fun MenuHeader(title: String, subtitle: String? = null) {
    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Txt(title, Hq.Type.headline)
        // A null subtitle adds no caption row.
        if (subtitle != null) Txt(subtitle, Hq.Type.caption)
    }
}

/**
 * Takes 9dp in all: a 1dp hairline with 4dp above and below, spanning the menu width.
 */
@Composable
fun MenuDivider() =
    Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(1.dp).background(Hq.Colors.hairline))
