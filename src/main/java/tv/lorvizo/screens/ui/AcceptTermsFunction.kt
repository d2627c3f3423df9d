/*
 * Wraps an AppState as a no-argument function that calls acceptTerms.
 */
package tv.lorvizo.screens.ui

private class AcceptTermsFunction(private val receiver: AppState) : () -> Unit {
    override fun invoke() = receiver.acceptTerms()
}
