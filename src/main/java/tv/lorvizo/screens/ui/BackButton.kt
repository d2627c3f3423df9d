/*
 * Draws a clickable back row with a small arrow and the back word from w, inside a pill that tints
 * on hover. A single interaction source drives both the hover tint and the click handling.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

/** Back arrow row labelled with the "back" word. */
@Composable internal fun Back(onClick: () -> Unit) {
    // The source is remembered so it survives recomposition, and h is read from the source that
    // hoverable(i) below feeds.
    val i = remember { MutableInteractionSource() }; val h = hovered(i)
    // The bottom padding comes before clip, so it stays untinted and unclickable, while the inner
    // padding widens the hit area. With indication null, the hover tint is the only visual
    // feedback.
    Row(
        Modifier.padding(bottom = 8.dp).clip(Hq.Shapes.pill)
            .background(if (h) Hq.Colors.hover else Color.Transparent)
            .hoverable(i).clickable(interactionSource = i, indication = null, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, 16.dp)
        // The leading space separates the word from the icon.
        Txt(" ${w.common.back}", Hq.Type.callout)
    }
}
