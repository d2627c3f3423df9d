/*
 * Calls the hover callback with the item captured at construction.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

class HoverPoster(private val onHover: (VodItem) -> Unit, private val item: VodItem) : () -> Unit {
    override fun invoke() {
        onHover(item)
    }
}
