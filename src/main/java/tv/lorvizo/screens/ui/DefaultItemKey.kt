package tv.lorvizo.screens.ui

// Default per-item lookup: yields no value for any item.
object DefaultItemKey : (Any) -> Any? { override fun invoke(it: Any): Any? = null }
