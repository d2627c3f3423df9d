package tv.lorvizo.screens.ui

/**
 * Key of the item at an index, taken from [key].
 */
internal fun <T> itemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
