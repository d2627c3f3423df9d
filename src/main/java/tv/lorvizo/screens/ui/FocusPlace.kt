package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem

// The focused card sets the focus to its item and its cwLine text.
internal class FocusPlace(
    private val place: Library.Place,
    private val cwLine: (Library.Place) -> String,
    private val focused: MutableState<Pair<VodItem, String?>?>,
    ) : () -> Unit {
    override fun invoke() {
        // cwLine runs on each focus, so the text comes from the place at that moment.
        focused.value = place.item to cwLine(place)
    }
}
