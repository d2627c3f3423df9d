/*
 * Shows a pill-shaped bar that names the keys for an element's ok and hold actions. Elements opt
 * in with hinted, which reports pointer enter, move and exit and focus changes to the
 * HintController from LocalHint. WindowHintBar reads that controller's request and shown state: it
 * settles a pending request once it is due, then draws the shown hint. BlockHints hides the bar
 * while it is composed, and keyClick gives Enter a press-then-release click. With no controller
 * provided, hinted and BlockHints do nothing.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.controls.Hint
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.words.W

/**
 * Defaults to null, so hints stay off unless a window provides a controller.
 */
internal val LocalHint =
    staticCompositionLocalOf<HintController?> { null }

/** How the user points at the screen; the window provides the platform's style (the desktop's is Pointer). */
internal val LocalInputStyle = staticCompositionLocalOf { InputStyle.Pointer }

// Runs the action when Enter is released, but only if the press also started on this element.
@Composable
internal fun Modifier.keyClick(action: () -> Unit): Modifier {
    // Set only by a KeyDown received here and cleared when focus leaves. If Enter was pressed
    // before focus arrived, its KeyUp finds held false and does not fire.
    var held by remember { mutableStateOf(false) }
    val latest = rememberUpdatedState(action)
    return onFocusChanged { if (!it.isFocused) held = false }
        .onKeyEvent {
            // Other keys return false so they reach ancestor handlers.
            if (it.key != Key.Enter && it.key != Key.NumPadEnter) return@onKeyEvent false
            when (it.type) {
                KeyEventType.KeyDown -> {
                    // Consuming the KeyDown keeps ancestors from acting on the same press.
                    held = true
                    true
                }

                // A KeyUp with no matching KeyDown is left unconsumed. After a matched one, the
                // newest action from rememberUpdatedState runs.
                KeyEventType.KeyUp ->
                    if (held) {
                        held = false
                        latest.value()
                        true
                    } else false

                else -> false
            }
        }
}

/**
 * Registers the element under an identity key, with one hint for the pointer and one for keyboard
 * focus. The keyboard hint defaults to the pointer hint. onHold backs the accessibility long
 * click.
 */
@Composable
internal fun Modifier.hinted(
    hint: Hint?,
    keyed: Boolean = false,
    keyboardHint: Hint? = hint,
    onHold: (() -> Unit)? = null,
): Modifier {
    val host = LocalHint.current ?: return this
    // A fresh object for each composed instance, so the controller tells elements apart by
    // identity.
    val key = remember { Any() }
    val focus = remember { FocusRequester() }
    // Event lambdas read these at event time, so they see hints passed in later recompositions.
    val pointer = rememberUpdatedState(hint)
    val keyboard = rememberUpdatedState(keyboardHint)
    // Runs after every successful composition, keeping the controller's copy of both hints and the
    // keyed flag current.
    SideEffect {
        host.updated(key, hint, keyboardHint)
        host.keyed(key, keyboardHint, keyed)
    }
    // Removes the element from the controller when it leaves composition or the host changes.
    DisposableEffect(host, key) {
        onDispose { host.forget(key) }
    }
    return focusRequester(focus)
        .onPointerEvent(PointerEventType.Enter) { host.pointer(key, pointer.value) }
        .onPointerEvent(PointerEventType.Move) { host.pointer(key, pointer.value) }
        .onPointerEvent(PointerEventType.Exit) { host.pointerLeft(key) }
        .onFocusChanged { host.focused(key, keyboard.value, it.isFocused, focus) }
        .semantics {
            // Only labels the click for accessibility and passes no action. Blank text adds
            // nothing.
            hint?.ok?.takeIf { it.isNotBlank() }?.let {
                onClick(it, null)
            }
            // The label is added even when onHold is null. In that case there is no action to run.
            hint?.hold?.takeIf { it.isNotBlank() }?.let { label ->
                onLongClick(
                    label,
                    onHold?.let { action ->
                        {
                            action()
                            true
                        }
                    },
                )
            }
        }
}

/**
 * block runs on entering composition and unblock on leaving, and the bar hides while host.blocks
 * is nonzero.
 */
@Composable
internal fun BlockHints() {
    val host = LocalHint.current ?: return
    DisposableEffect(host) {
        host.block()
        onDispose { host.unblock() }
    }
}

@Composable
internal fun WindowHintBar(
    host: HintController,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Touch input returns before any effect starts, so requests are never settled here.
    if (LocalInputStyle.current == InputStyle.Touch) return
    val request = host.request
    // A new request cancels the wait for the previous one.
    LaunchedEffect(request) {
        val waiting = request ?: return@LaunchedEffect
        // Wait until the pending request becomes due before settling it.
        while (waiting.readyAt > nowMillis()) delay(waiting.readyAt - nowMillis())
        // Loops because the clock is re-read after each delay. A request due in 300 ms waits about
        // 300 ms, then the loop checks again before settling.
        host.settle(waiting.serial)
    }
    LaunchedEffect(enabled) {
        // Disabling clears the shown hint. Enabling again does not restore it.
        if (!enabled) host.clearShown()
    }
    // Null when disabled, blocked, or while any text entry is open, so the bar fades out.
    val displayed =
        host.shown.takeIf { enabled && host.blocks == 0 && TextEntry.open == 0 }
    BoxWithConstraints(
        modifier,
        contentAlignment = Alignment.BottomEnd,
    ) {
        // A 120 ms fade between the old and new displayed value, including to and from null.
        Crossfade(displayed, animationSpec = tween(120)) { value ->
            if (value != null) {
                // Capped at 45% of the available width, so 1000 dp allows 450 dp. Texts with fill
                // = false shrink before the key labels do.
                Row(
                    Modifier.widthIn(max = maxWidth * 0.45f)
                        .alpha(
                            if (host.moving) {
                                0.6f
                            } else {
                                1f
                            },
                        )
                        .background(
                            Hq.Colors.surfaceRaised,
                            Hq.Shapes.pill,
                        )
                        .border(
                            1.dp,
                            Hq.Colors.hairline,
                            Hq.Shapes.pill,
                        )
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keyboard input names the return key, and any other input names the click.
                    value.hint.ok?.takeIf { it.isNotBlank() }?.let { action ->
                        HintKey(
                            if (value.input == HintController.Input.Keyboard) {
                                W.controls.returnKey
                            } else {
                                W.controls.click
                            },
                        )
                        Txt(
                            action,
                            Hq.Type.callout,
                            Modifier.weight(1f, fill = false),
                            Hq.Colors.textPrimary,
                        )
                    }
                    // The dot separator appears only when an ok action is also shown.
                    value.hint.hold?.takeIf { it.isNotBlank() }?.let { action ->
                        if (!value.hint.ok.isNullOrBlank()) {
                            Txt(
                                "·",
                                Hq.Type.callout,
                                color = Hq.Colors.textSecondary,
                            )
                        }
                        HintKey(W.controls.rightClick)
                        Txt(
                            action,
                            Hq.Type.callout,
                            Modifier.weight(1f, fill = false),
                            Hq.Colors.textPrimary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * No wrapping and visible overflow, so a key label is never cut off or split.
 */
@Composable
internal fun HintKey(text: String) {
    BasicText(
        text,
        style =
            Hq.Type.callout.copy(
                color = Hq.Colors.textSecondary,
            ),
        softWrap = false,
        maxLines = 1,
        overflow = TextOverflow.Visible,
    )
}
