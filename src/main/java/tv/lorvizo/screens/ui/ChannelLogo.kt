package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.lorvizo.lineup.LogoRules
import tv.lorvizo.screens.data.ChannelLogos
import tv.lorvizo.source.SourceChannel

/** Plates behind channel logos: a dark logo sits on the light plate, a light
 *  one on the dark plate. Channels without a logo get a monogram colour
 *  picked from their name.
 */
private val DARK_PLATE = Color(0xFF05070F)
private val LIGHT_PLATE = Color.White
private val MONOGRAM_COLORS = listOf(
    Color(0xFF3FA7B5), Color(0xFF8C9EFF), Color(0xFFB07CE8), Color(0xFFE8A35B),
    Color(0xFF5BE3C0), Color(0xFFF0718C), Color(0xFF9BC6FF),
)

@Composable
fun ChannelLogo(channel: SourceChannel, size: Dp = 36.dp) {
    // Keyed on the logo URL; null means the channel has no logo to show.
    val logo by produceState<ChannelLogos.Logo?>(null, channel.logo) {
        // The value stays null until the fetch returns, so the monogram shows first.
        value = channel.logo?.let { ChannelLogos.get(it) }
    }
    val shape = Hq.Shapes.control
    val flag = logo?.crop?.dark
    // While no logo is loaded, the plate takes a monogram colour from the name. The index must be
    // below MONOGRAM_COLORS.size.
    val plate = when {
        flag == null -> MONOGRAM_COLORS[LogoRules.tintIndex(channel.name, MONOGRAM_COLORS.size)]
        flag -> LIGHT_PLATE
        else -> DARK_PLATE
    }
    // The plate is 1.4 times wider than it is tall, so 36dp gives a 50.4dp by 36dp plate.
    Box(
        modifier = Modifier
            .size(width = size * 1.4f, height = size)
            .clip(shape)
            .background(plate),
        contentAlignment = Alignment.Center,
    ) {
        when (val fetched = logo) {
            is ChannelLogos.Logo -> {
                // Real logo: cut to its crop rectangle, fitted inside the plate.
                // remember keys on the logo so the painter is not rebuilt on
                // every recomposition.
                // The 5/4dp insets leave breathing room.
                val shown = fetched
                val painter = remember(shown) {
                    BitmapPainter(
                        shown.image,
                        srcOffset = IntOffset(shown.crop.left, shown.crop.top),
                        srcSize = IntSize(shown.crop.width, shown.crop.height),
                    )
                }
                Image(
                    painter = painter,
                    contentDescription = channel.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 5.dp, vertical = 4.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            else -> {
                // The text is 0.36 of the plate height, so 36dp gives 12.96sp.
                Txt(
                    text = LogoRules.monogram(channel.name),
                    style = Hq.Type.headline.copy(
                        fontSize = (size.value * 0.36f).sp,
                    ),
                    color = Color.White.copy(alpha = 0.92f),
                    lines = 1,
                )
            }
        }
    }
}

/** Loads a logo image by URL, showing a cached copy first when there is one. */
@Composable
fun rememberLogo(url: String?): ImageBitmap? {
    // Reading the tick here makes this recompose and reload whenever it changes.
    val tick = Logos.tick.intValue
    // Starts from the cached copy, if any, so a known logo shows on the first frame. The keys
    // restart loading when the URL or the tick changes.
    val image by produceState<ImageBitmap?>(url?.let { Logos.store.peek(it) }, url, tick) {
        if (url == null) {
            value = null
            return@produceState
        }
        value = Logos.store.peek(url)
        // Retry with doubling waits, capped at a minute, until the logo arrives.
        var wait = 3_000L
        // Waits 3s, 6s, 12s, 24s, 48s, then 60s each time. The loop ends only when a logo arrives
        // or the keys change, which cancels it.
        while (true) {
            Logos.get(url)?.let { value = it; break }
            delay(wait)
            wait = (wait * 2).coerceAtMost(60_000)
        }
    }
    return image
}
