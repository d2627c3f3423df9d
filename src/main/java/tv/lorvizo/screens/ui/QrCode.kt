/*
 * Draws the text's QR matrix as black squares inside a padded white card. The matrix is rebuilt
 * only when the text changes, and the canvas is split into square modules by row count.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import tv.lorvizo.screens.compat.qrMatrix

@Composable
fun QrCode(text: String, size: Dp = 200.dp) {
    val matrix = remember(text) { qrMatrix(text) }
    Box(
        modifier = Modifier
            .background(Color.White, Hq.Shapes.card)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.size(size)) {
            val count = matrix.size
            // An empty matrix leaves the card blank and avoids dividing by zero.
            if (count == 0) return@Canvas
            // This treats the matrix as square: for example, 200 px over 25 rows gives 8 px
            // modules.
            val module = this.size.width / count
            for (y in 0 until count) for (x in 0 until count) if (matrix[y][x]) {
                // The extra half pixel overlaps neighbours, so fractional module sizes leave no
                // visible seams.
                drawRect(Color.Black, Offset(x * module, y * module), Size(module + 0.5f, module + 0.5f))
            }
        }
    }
}
