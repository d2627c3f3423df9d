package tv.lorvizo.screens.ui

/**
 * Content type of the item at an index, taken from [contentType].
 */
internal fun <T> itemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index -> contentType(items[index]) }
