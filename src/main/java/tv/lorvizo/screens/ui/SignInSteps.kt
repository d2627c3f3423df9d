package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a sign-in code to the typed [email]: the address it went to lands in [sentTo], a code the
 * service hands back (a development service does) in [devCode], and the code field is cleared; a
 * failure becomes the [note]. Nothing is sent for a blank address or while a send is running.
 */
internal fun signInSend(
    scope: CoroutineScope,
    email: MutableState<String>,
    note: MutableState<String>,
    sending: MutableState<Boolean>,
    app: AppState,
    devCode: MutableState<String>,
    sentTo: MutableState<String>,
    code: MutableState<String>,
) {
    val address = email.value.trim()
    if (address.isEmpty() || sending.value) return
    sending.value = true
    note.value = ""
    scope.launch {
        runCatching { app.account.emailCode(address) }
            .onSuccess {
                sentTo.value = address
                devCode.value = it.orEmpty()
                code.value = ""
            }
            .onFailure { note.value = it.message.orEmpty() }
        sending.value = false
    }
}

/** With a code typed, clears the note and moves on to signing in ("submit"); a blank code stays. */
internal fun signInNext(code: MutableState<String>, note: MutableState<String>, step: MutableState<String>) {
    if (code.value.isBlank()) return
    note.value = ""
    step.value = "submit"
}
