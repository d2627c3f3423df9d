/*
 * Draws one cast member of a lazy row as a fixed-width column: a round portrait, then the name,
 * then the character when it is non-empty. The member is picked from items by index, so the index
 * must lie within that list. One remembered interaction source feeds both the hoverable modifier
 * and hovered, and the resulting hover flag drives the ring around the portrait. Clicking passes
 * the member to onSelect.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tv.lorvizo.tmdb.CastMember

// Item content of the CastRow LazyRow: one cast member per item.
class CastRowItemContent(
    private val items: List<CastMember>,
    private val onSelect: (CastMember) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.CastItem(index: Int) {
        // Throws if index is outside items.
        val m = items[index]
        // Remembered so the same source survives recomposition; a new one on each pass would drop
        // the hover state.
        val interaction = remember { MutableInteractionSource() }
        val hover = hovered(interaction)
        // Clicking the portrait selects this cast member.
        val onClick = remember(onSelect, m) { { onSelect(m) } }
        Column(
            Modifier.width(CAST_WIDTH)
                .hoverable(interaction)
                .onClick(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Hover: white ring around the round portrait.
            CastPhoto(
                m,
                CAST_PHOTO,
                if (hover) Modifier.border(2.dp, Color.White.copy(alpha = 0.9f), CircleShape) else Modifier,
            )
            Spacer(Modifier.height(8.dp))
            // The name gets the primary text colour, while the character line below passes no
            // colour at all.
            Txt(m.name, Hq.Type.callout.copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth(), Hq.Colors.textPrimary)
            // Show the character under the name when it is known.
            if (m.character.isNotEmpty()) {
                Txt(m.character, Hq.Type.caption.copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
            }
        }
    }
}
