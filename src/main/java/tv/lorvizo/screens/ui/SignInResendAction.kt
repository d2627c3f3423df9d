/*
 * Wraps signInSend as a no-argument callback bound to a scope, the app state and the sign-in
 * states it holds. It makes the same call with the same arguments as SignInSendAction.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SignInResendAction(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val note: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val app: AppState,
    private val devCode: MutableState<String>,
    private val sentTo: MutableState<String>,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() = signInSend(scope, email, note, sending, app, devCode, sentTo, code)
}
