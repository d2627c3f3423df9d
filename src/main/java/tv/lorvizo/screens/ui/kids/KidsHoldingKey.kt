/*
 * Pairs an owner with a configuration revision; data-class equality compares both.
 */
package tv.lorvizo.screens.ui.kids

data class KidsHoldingKey(
    val owner: KidsHoldingOwner,
    val configRevision: Long,
) {
    init {
        // A negative revision throws IllegalArgumentException at construction.
        require(configRevision >= 0L)
    }
}
