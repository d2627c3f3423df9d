package tv.lorvizo.screens.ui

// All items share the default (null) content type; the lookup still checks the index.
internal class HomeItemContentType(
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null matches the Compose default, so every item counts as one type.
        return null
    }
}
