package tv.lorvizo.screens.ui

import androidx.compose.ui.unit.Dp

/** Rectangle with position and size in [Dp]. */
internal data class Rect(val x: Dp, val y: Dp, val w: Dp, val h: Dp)
