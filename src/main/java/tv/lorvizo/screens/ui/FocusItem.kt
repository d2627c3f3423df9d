package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.source.VodItem

// A plain card sets focus with no second line.
internal class FocusItem(
    private val focused: MutableState<Pair<VodItem, String?>?>,
    ) : (VodItem) -> Unit {
    override fun invoke(item: VodItem) {
        // Unlike FocusPlace, a null second line leaves the card without cwLine text.
        focused.value = item to null
    }
}
