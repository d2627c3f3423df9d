/*
 * Runs onOpen first, then opens the captured item's title through the app state.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

class OpenPosterTitle(private val onOpen: () -> Unit, private val app: AppState, private val item: VodItem) :
    () -> Unit {
    override fun invoke() {
        onOpen()
        app.openTitle(item)
    }
}
