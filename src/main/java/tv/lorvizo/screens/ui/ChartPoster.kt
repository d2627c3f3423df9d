package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Big chart rank beside a poster. [poster] is drawn after the rank in
 * the same bottom-aligned row. The rank column widens from 62.dp to
 * 104.dp once the rank reaches two digits.
 */
@Composable
fun ChartPoster(
    rank: Int,
    poster: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only two widths exist: ranks of 100 or more still get 104.dp, and zero or negative ranks
        // get 62.dp. End alignment keeps the digits against the poster.
        Box(modifier = Modifier.width(if (rank >= 10) 104.dp else 62.dp), contentAlignment = Alignment.BottomEnd) {
            Txt(
                "$rank",
                TextStyle(fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = (-5).sp, textAlign = TextAlign.End),
                color = Hq.Colors.textSecondary,
            )
        }
        // The poster's start edge moves only when the rank crosses 10.
        poster()
    }
}
