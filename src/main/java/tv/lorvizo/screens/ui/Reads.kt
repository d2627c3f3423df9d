package tv.lorvizo.screens.ui

/** Documents the state a composable reads (and so recomposes on), by name; nothing acts on it. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class Reads(vararg val names: String)
