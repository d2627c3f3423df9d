package tv.lorvizo.screens.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.words.W

/**
 * Asks for a PIN typed with the digit keys (or six arrow presses), Backspace to erase, Enter to
 * send. [verify] answers null when the PIN is right, otherwise the message to show; on a right
 * PIN [onSuccess] gets it. Escape or a click outside calls [onClose].
 */
@Composable
fun PinEntry(
    title: String,
    subtitle: String?,
    verify: suspend (String) -> String?,
    onClose: () -> Unit,
    onSuccess: (String) -> Unit,
) = PinSheet(title, subtitle, onClose) { pin -> verify(pin).also { if (it == null) onSuccess(pin) } }

/** Asks for a new PIN and hands it to [save], which answers null once it is kept; then [onDone]. */
@Composable
fun NewPinEntry(title: String, onClose: () -> Unit, save: suspend (String) -> String?, onDone: () -> Unit) =
    PinSheet(title, null, onClose) { pin -> save(pin).also { if (it == null) onDone() } }

/** The parental PIN gate in front of group management: a right PIN opens it ([AppState.managePinIn]). */
@Composable
fun PinGate(app: AppState, who: String?) {
    var asking by remember { mutableStateOf(false) }
    Txt(if (who != null) W.live.managePinFor(who) else W.live.managePin, Hq.Type.headline)
    Spacer(Modifier.height(10.dp))
    PillButton(W.playlists.enterParentalPin, { asking = true })
    if (asking) PinEntry(W.common.parentalPin, W.live.manageLockedSub, { ManageGroupsVerifyPin(app, it) }, { asking = false }) {
        asking = false
    }
}

/** The sheet both entries share: [check] answers null when done, else the message to show. */
@Composable
private fun PinSheet(title: String, subtitle: String?, onClose: () -> Unit, check: suspend (String) -> String?) {
    val pin = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // The requester may not be attached on the first frame; the sheet then opens unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val keys = remember(onClose) {
        PinPromptKeyHandler(
            onDone = { typed ->
                if (!busy) {
                    busy = true
                    scope.launch { error = check(typed); busy = false }
                }
            },
            onDismiss = onClose,
            pin = pin,
        )
    }
    Modal(onClose, width = 360.dp) {
        Txt(title, Hq.Type.title)
        if (subtitle != null) Txt(subtitle, Hq.Type.callout, lines = 2)
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.focusRequester(focus).focusable().onKeyEvent { keys(it) }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One dot for each character typed, four places at least.
            val typed = pin.value.length
            repeat(maxOf(4, typed)) { i -> Txt(if (i < typed) "●" else "○", Hq.Type.title) }
        }
        error?.let { Txt(it, Hq.Type.callout, color = Hq.Colors.danger, lines = 2) }
        Spacer(Modifier.height(14.dp))
        PillButton(W.common.cancel, onClose, primary = false)
    }
}
