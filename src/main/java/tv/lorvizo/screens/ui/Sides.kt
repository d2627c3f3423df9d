package tv.lorvizo.screens.ui

import tv.lorvizo.screens.compat.withArrowSwapped
import tv.lorvizo.words.w

/**
 * A directional glyph as laid out for the current language: under right-to-left it is
 * swapped for its mirrored arrow when one exists, otherwise it is returned unchanged.
 */
fun Any.asLaidOut(): Any = if (w.rightToLeft) withArrowSwapped() ?: this else this
