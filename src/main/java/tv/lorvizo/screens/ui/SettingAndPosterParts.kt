package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

// Lambda bodies used by the setting rows, the poster card and the switch row.
// Txt and MenuItem are declared in other parts of this file.
private fun settingRowNoChoice(index: Int) {
}

private fun settingRowClick(
    choices: List<String>,
    onClick: (() -> Unit)?,
    open: MutableState<Boolean>
) {
    // Choices take precedence over onClick; with no choices and no onClick, a click does nothing.
    when {
        // With choices, clicking the row opens the menu; otherwise it runs onClick.
        choices.isNotEmpty() -> {
            open.value = true
        }
        onClick != null -> {
            onClick()
        }
    }
}

@Composable()
private fun ColumnScope.settingRowMenu(
    choices: List<String>,
    value: String?,
    onChoose: (Int) -> Unit,
    open: MutableState<Boolean>
) {
    // Popup menu listing every choice; the current one is marked.
    choices.forEachIndexed { i, c ->
        val checked = c == value

        // Keyed on onChoose and i so a new callback or index rebuilds the lambda; open needs no
        // key because the same state object is read when the item is clicked.
        val onClick = remember(onChoose, i) {
            {
                // The menu is closed before onChoose runs, so it stays closed even if onChoose
                // throws.
                open.value = false
                onChoose(i)
            }
        }

        MenuItem(
            label = c, checked = checked, onClick = onClick
        )
    }
}

// Long-press on the row runs onHold.
private fun switchRowHold(onHold: () -> Unit, offset: IntOffset) {
    onHold()
}

private fun posterCardSemantics(
    semantics: SemanticsPropertyReceiver,
    ok: String,
    onClick: () -> Unit
) {
    // Returning true tells accessibility services the click action was handled.
    semantics.onClick(label = ok) { onClick(); true }
}

private fun posterCardPointer(
    pointer: MutableState<Offset>,
    offset: androidx.compose.ui.geometry.Offset
) {
    // Each call overwrites the last stored pointer position.
    pointer.value = offset
}

@Composable()
private fun posterCardTitle(
    title: String,
    boxScope: BoxScope,
    rating: String?
) {
    // Leave room at the bottom for the rating when there is one.
    val bottomPad = if (rating != null) 32.dp else 10.dp
    Txt(
        title,
        Hq.Type.headline,
        boxScope.run {
            Modifier
                .align(Alignment.BottomStart)
                .padding(
                    start = 10.dp,
                    end = 10.dp,
                    top = 10.dp,
                    bottom = bottomPad
                )
        },
        lines = 3
    )
}
