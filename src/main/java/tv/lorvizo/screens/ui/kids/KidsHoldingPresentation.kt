/*
 * Closed set of screen states, each one ordinary, resolving, or holding a key with its display
 * details.
 */
package tv.lorvizo.screens.ui.kids

sealed interface KidsHoldingPresentation {
    data object Ordinary : KidsHoldingPresentation
    data object Resolving : KidsHoldingPresentation
    /**
     * Only this variant carries data, and paletteId may be null.
     */
    data class Holding(
        val key: KidsHoldingKey,
        val name: String,
        val paletteId: String?,
        val timeOnly: Boolean = false,
    ) : KidsHoldingPresentation
}
