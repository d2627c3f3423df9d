/*
 * Three states: not yet resolved, or resolved to off or on.
 */
package tv.lorvizo.screens.ui.kids

enum class KidsHoldingCapability {
    Unresolved,
    Off,
    On,
}
