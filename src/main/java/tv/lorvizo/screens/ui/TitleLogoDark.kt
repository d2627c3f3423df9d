package tv.lorvizo.screens.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import tv.lorvizo.tmdb.Logos

// Whether a loaded title logo is dark, judged from its pixel buffer.
internal fun isDarkLogo(img: ImageBitmap): Boolean =
    Logos.isDark(img.toPixelMap().buffer) ?: false
