/*
 * Value record tying a holding state to an account, profile and settings generation.
 */
package tv.lorvizo.screens.ui.kids

data class KidsHoldingOwner(
    val accountId: String,
    val profileId: String,
    val settingsGeneration: Long,
) {
    init {
        // Blank ids or a negative generation throw IllegalArgumentException.
        require(accountId.isNotBlank() && profileId.isNotBlank() && settingsGeneration >= 0L)
    }
}
