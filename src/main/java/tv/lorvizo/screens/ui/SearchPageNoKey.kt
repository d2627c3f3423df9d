/*
 * A key function that returns null for every item, whatever its value.
 */
package tv.lorvizo.screens.ui

internal object SearchPageNoKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
