package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.DeviceStart
import tv.lorvizo.account.Plain
import tv.lorvizo.words.w

/**
 * Signing this screen in: a device code to approve from a phone (its QR code and address), and,
 * where the service offers it, a code sent to an e-mail address. The device code is polled until
 * it is approved, and a new one is asked for once it runs out.
 */
@Composable
internal fun SignInSheet(app: AppState) {
    val scope = rememberCoroutineScope()
    val close = { app.signingIn = false }
    // The fields below take the keys while the sheet is open.
    DisposableEffect(Unit) { TextEntry.open++; SignInDispose() }

    var start by remember { mutableStateOf<DeviceStart?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var round by remember { mutableIntStateOf(0) }
    LaunchedEffect(round) {
        val s = try { app.account.start() } catch (e: CancellationException) { throw e } catch (e: Exception) {
            problem = Plain.reach(e, true)
            return@LaunchedEffect
        }
        start = s
        problem = null
        while (true) {
            delay(s.interval.coerceAtLeast(1) * 1000L)
            var approved = false
            var ranOut = false
            // The poll and the sign-in run in the app's scope: signing in closes this sheet, which
            // must not cancel the sign-in's sync or keep signedIn() from running.
            app.background {
                approved = try { app.account.poll(s) } catch (e: CancellationException) { throw e } catch (e: AccountException) {
                    // A code that ran out is replaced; anything else is tried again on the next poll.
                    ranOut = e.status == 410; false
                } catch (e: Exception) { false }
                if (approved) app.signedIn()
            }.join()
            if (ranOut) break
            if (approved) return@LaunchedEffect
        }
        round++
    }

    val email = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val devCode = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val step = remember { mutableStateOf("") }
    var emailOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { emailOpen = runCatching { app.account.emailSignInOpen() }.getOrDefault(false) }
    // A development service hands the code back: it goes in the field, ready to send.
    LaunchedEffect(devCode.value) { if (devCode.value.isNotEmpty()) code.value = devCode.value }
    LaunchedEffect(step.value) {
        if (step.value != "submit") return@LaunchedEffect
        val submitNote = mutableStateOf<String?>(null)
        val submitStep = mutableStateOf<String?>(step.value)
        // In the app's scope, like the poll, so the sheet closing doesn't cancel the sign-in.
        app.background { signInSubmit(app.account.pending, submitNote, submitStep, app, sentTo.value.ifEmpty { null }, email.value, code.value) }.join()
        note.value = submitNote.value.orEmpty()
        step.value = submitStep.value.orEmpty()
    }

    Modal(close, 560.dp) {
        Txt(w.dialogs.signIn, Hq.Type.title)
        Spacer(Modifier.height(12.dp))
        val s = start
        if (s == null) Txt(problem ?: w.common.loading, Hq.Type.callout, color = if (problem != null) Hq.Colors.danger else Hq.Colors.textSecondary, lines = 2)
        else Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            QrCode(s.verifyUrl, 140.dp)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Txt(w.common.scanWithPhone, Hq.Type.headline)
                Txt(w.dialogs.goToAndEnter(s.verifyUrl.substringBefore('?').substringAfter("://")), Hq.Type.callout, lines = 2)
                Txt(s.userCode, Hq.Type.largeTitle, Modifier.testTag("signin-user-code"))
            }
        }
        if (emailOpen) {
            Spacer(Modifier.height(18.dp))
            Txt(w.dialogs.withEmail, Hq.Type.headline)
            Spacer(Modifier.height(8.dp))
            if (sentTo.value.isEmpty()) {
                DialogField(email.value, { email.value = it }, w.dialogs.emailAddress, Modifier.testTag("signin-email"))
                Spacer(Modifier.height(10.dp))
                PillButton(w.dialogs.sendCode, SignInSendAction(scope, email, note, sending, app, devCode, sentTo, code), enabled = !sending.value)
            } else {
                Txt(w.dialogs.codeSentTo(sentTo.value), Hq.Type.callout, lines = 2)
                Spacer(Modifier.height(8.dp))
                DialogField(code.value, { code.value = it }, w.dialogs.code, Modifier.testTag("signin-code"))
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PillButton(w.dialogs.signIn, SignInNextAction(code, note, step), enabled = step.value != "submit")
                    PillButton(w.dialogs.sendAgain, SignInResendAction(scope, email, note, sending, app, devCode, sentTo, code), primary = false, enabled = !sending.value)
                }
            }
            DialogNote(note.value)
        }
        Spacer(Modifier.height(16.dp))
        PillButton(w.common.close, close, primary = false)
    }
}
