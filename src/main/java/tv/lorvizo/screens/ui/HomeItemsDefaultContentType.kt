/*
 * Maps every place to null, giving no content type.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

object HomeItemsDefaultContentType : (Library.Place) -> Any? {
    override fun invoke(p: Library.Place): Any? = null
}
