package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.KeyEvent
import tv.lorvizo.screens.compat.withArrowSwapped
import tv.lorvizo.words.w

/**
 * A key as laid out for the current language: under right-to-left the left and right arrows
 * swap, otherwise (or when the event can't be rebuilt) it is returned unchanged.
 */
fun KeyEvent.asLaidOut(): KeyEvent = if (w.rightToLeft) withArrowSwapped() ?: this else this
