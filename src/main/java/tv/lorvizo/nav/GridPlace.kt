package tv.lorvizo.nav

/** Where a grid was scrolled to: the [key] of the item in view, its [index] and the pixel [offset] past it. */
data class GridPlace(val key: String, val index: Int, val offset: Int)
