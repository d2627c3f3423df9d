package tv.lorvizo.screens.ui

/**
 * Maps a position to its item's key; out-of-range indices throw. Generic, so every list a lazy
 * row keys (places, rows, any items) gets its own typing.
 */
class ItemKeyAt<T, K>(private val key: (T) -> K, private val items: List<T>) :
    (Int) -> K {
    override fun invoke(index: Int): K = key(items[index])
}
