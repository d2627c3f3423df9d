/*
 * A callback that, when invoked, sends the app to one category's screen under the given kind.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.titleCase

// Pushes the category route (id + titleCased title).
internal class OpenCategory(
    private val app: AppState,
    private val kind: VodKind,
    private val category: VodCategory,
    ) : () -> Unit {
    override fun invoke() {
        // The id is passed unchanged, and only the title goes through titleCase.
        app.route(kind, VodRoute.Category(category.id, titleCase(category.title)))
    }
}
