/*
 * A key function that ignores its item and always returns null.
 */
package tv.lorvizo.screens.ui

internal object SearchPageNoKeyInner : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
