/*
 * Binds app and item so that invoking it calls openTitle with both.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodItem

/** Opens the tapped title. */
class VodCategoryPageOpen(private val app: AppState, private val item: VodItem) : () -> Unit {
    override fun invoke() = openTitle(app, item)
}
