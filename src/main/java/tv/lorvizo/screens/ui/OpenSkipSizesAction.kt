/*
 * Wraps opening the skip sizes on an AppState as a no-argument callable.
 */
package tv.lorvizo.screens.ui

internal class OpenSkipSizesAction(private val receiver: AppState) : () -> Unit {
    override operator fun invoke() = receiver.openSkipSizes()
}
