/*
 * Immutable record of one key's holding capability, profile flags, name and palette.
 */
package tv.lorvizo.screens.ui.kids

/**
 * Omitted paletteId becomes null, and omitted timeConstrained becomes false.
 */
data class KidsHoldingSettings(
    val key: KidsHoldingKey,
    val capability: KidsHoldingCapability,
    val kidsProfile: Boolean,
    val worldOn: Boolean,
    val profileName: String,
    val paletteId: String? = null,
    val timeConstrained: Boolean = false,
)
