package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import tv.lorvizo.sports.CrestContrast
import tv.lorvizo.sports.CrestInkCache

/**
 * The backdrop every crest in the tree sits on, for contrast decisions. A screen that paints
 * something other than [Hq.Colors.surfaceRaised] behind its badges provides the real wash here
 * so [CrestStand] judges contrast against what is actually behind the logo.
 */
val LocalCrestBackdrop = compositionLocalOf<Long?> { null }

val crestInk = CrestInkCache()

/** This colour as an opaque ARGB value widened to a Long. */
fun Color.toArgbLong(): Long =
    (toArgb().toLong() and 0xFFFFFFFFL) or 0xFF000000L

/** The effective backdrop: the provided wash if a screen set one, else the surface every badge defaults to. */
@Composable
fun crestBehind(): Long =
    LocalCrestBackdrop.current ?: Hq.Colors.surfaceRaised.toArgbLong()

/**
 * Paints the contrast stand *behind* a crest at [size] and hands [content] the size the logo itself
 * is allowed to use. Draws nothing behind the crest for [CrestContrast.Treatment.None].
 */
@Composable
fun CrestStand(
    fix: CrestContrast.Fix,
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable (logoSize: Dp) -> Unit,
) {
    val stand = Color(fix.tone.toInt())
    Box(
        modifier.size(size).then(
            when (fix.treatment) {
                CrestContrast.Treatment.None -> Modifier
                CrestContrast.Treatment.Halo -> Modifier.drawBehind {
                    // The halo reaches past the stand's bounds and is graded to transparency.
                    val reach = this.size.minDimension * 0.66f
                    drawCircle(
                        brush = Brush.radialGradient(
                            0.00f to stand.copy(alpha = 0.62f),
                            0.60f to stand.copy(alpha = 0.50f),
                            1.00f to Color.Transparent,
                            center = center,
                            radius = reach,
                        ),
                        radius = reach,
                        center = center,
                    )
                }
                CrestContrast.Treatment.Plate -> Modifier.drawBehind {
                    drawCircle(
                        color = stand.copy(alpha = 0.94f),
                        radius = this.size.minDimension / 2f,
                        center = Offset(this.size.width / 2f, this.size.height / 2f),
                    )
                }
            },
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Only the plate shrinks the logo, to 78% so it fits inside the disc. For example, 40.dp
        // gives 31.2.dp.
        content(if (fix.treatment == CrestContrast.Treatment.Plate) size * 0.78f else size)
    }
}

/**
 * A crest drawn from its bitmap: reads the logo's own inks once (memoised per URL) and wraps it in
 * [CrestStand] so it reads on the surface it actually sits on.
 */
@Composable
fun CrestPicture(img: ImageBitmap, url: String, size: Dp, modifier: Modifier = Modifier) {
    val behind = crestBehind()
    // The backdrop is a key too, so a new wash recomputes the fix while reusing the inks cached by
    // url alone.
    val fix = remember(url, img, behind) {
        if (!crestInk.has(url)) {
            // A failed pixel read is swallowed and the url stays uncached, so the read is tried
            // again whenever the fix is recomputed. If fixFor gives null, Fix.NONE is used.
            runCatching {
                val w = img.width
                val h = img.height
                val px = IntArray(w * h).also { img.readPixels(it, 0, 0, w, h) }
                // Bitmaps over 40,000 pixels pass 2 to inkOf and smaller ones pass 1. A 256×256
                // logo (65,536 pixels) passes 2, while a 200×200 one (exactly 40,000) passes 1.
                crestInk.put(url, CrestContrast.inkOf(px, if (w * h > 40_000) 2 else 1))
            }
        }
        crestInk.fixFor(url, behind) ?: CrestContrast.Fix.NONE
    }
    CrestStand(fix, size, modifier) { logo ->
        Image(img, null, Modifier.size(logo), contentScale = ContentScale.Fit)
    }
}
