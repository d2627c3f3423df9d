package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.screens.data.Library

// Opens the menu for the card's place at the given offset.
internal class ShowMenuAt(
    private val place: Library.Place,
    private val menu: MutableState<Pair<Library.Place, IntOffset>?>,
    ) : (IntOffset) -> Unit {
    override fun invoke(offset: IntOffset) {
        // One state holds one menu, so this replaces any menu already open.
        menu.value = place to offset
    }
}
