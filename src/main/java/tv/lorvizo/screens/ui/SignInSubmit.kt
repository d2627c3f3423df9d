package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.words.w

internal suspend fun signInSubmit(
    start: DeviceStart?, note: MutableState<String?>, step: MutableState<String?>, app: AppState,
    sentTo: String?, email: String, code: String,
) {
    // With no device start left, the code can no longer be used.
    val held = start ?: run {
        note.value = w.account.signInCodeRanOut; step.value = null; return
    }
    // Each legal document maps to the version that was read; an unread one still appears, with an
    // empty version.
    val agreed = listOf("disclaimer", "terms").associateWith { Legal.read(it)?.version.orEmpty() }
    runCatching {
        // The address the code was sent to wins over the typed email, and both inputs are trimmed.
        app.account.emailSignIn(held, sentTo ?: email.trim(), code.trim(), agreed)
    }.onSuccess { app.signedIn() }.onFailure {
        // A Plus-only refusal gets its own note; anything else shows the error's message.
        val plus = (it as? AccountException)?.plusRequired == true
        note.value = if (plus) w.account.screensFullSendAgain else it.message
        step.value = null
    }
}
