package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.screens.data.Library

// Opens the place's menu at the given screen offset.
private class PlaceMenuOffset(
    private val p: Library.Place,
    private val menu: MutableState<Pair<Library.Place, androidx.compose.ui.unit.IntOffset>?>,
) : (androidx.compose.ui.unit.IntOffset) -> Unit {
    /**
     * The single state slot replaces any open menu, so only one place's menu shows.
     */
    override fun invoke(offset: androidx.compose.ui.unit.IntOffset) { menu.value = p to offset }
}
