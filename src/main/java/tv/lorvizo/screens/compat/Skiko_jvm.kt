/*
 * Decodes encoded image bytes with Skia and converts them into a Compose ImageBitmap.
 */
package tv.lorvizo.screens.compat

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

internal fun decodePicture(bytes: ByteArray): ImageBitmap =
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
