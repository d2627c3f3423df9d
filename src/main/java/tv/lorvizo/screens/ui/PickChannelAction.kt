/*
 * Click callback that passes its group and channel to onPicked, with the opposite of the checked
 * value captured at construction.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel

/** Toggles the channel's picked state. */
internal class PickChannelAction(
    private val onPicked: (HomeChannelGroup, SourceChannel, Boolean) -> Unit,
    private val g: HomeChannelGroup,
    private val c: SourceChannel,
    private val checked: Boolean,
) : () -> Unit {

    override operator fun invoke() {
        // For example, checked = true sends false.
        onPicked(g, c, !checked)
    }
}
