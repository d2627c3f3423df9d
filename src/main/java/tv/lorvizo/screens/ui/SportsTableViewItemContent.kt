/*
 * Draws one row of a lazy sports table when called with the item scope and an index. The index
 * selects the row's item and also, independently, an optional colour bar and gap text from the
 * current tab's lists.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import tv.lorvizo.sports.TableTab

class SportsTableViewItemContent(
    private val items: List<Any>,
    private val current: TableTab,
) : @androidx.compose.runtime.Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws here, and an item that is not a Triple fails the cast.
        val (pos, name, extra) = items[index] as Triple<String, String, String>
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(pos, Hq.Type.number, Modifier.width(36.dp))
            // getOrNull leaves out the bar when the tab has fewer bars than rows; with three bars,
            // row index 3 onward gets none.
            current.bars.getOrNull(index)?.let { c ->
                Box(
                    Modifier
                        .width(5.dp)
                        .height(20.dp)
                        .background(argb(c), RoundedCornerShape(2.dp)),
                )
            }
            Txt(name, Hq.Type.body, Modifier.weight(1f))
            // With empty extra text no cell is added, so the weighted name cell takes up that
            // space.
            if (extra.isNotEmpty()) Txt(extra, Hq.Type.number, color = Hq.Colors.textSecondary)
            // Left-to-right direction keeps the gap text's characters in order, even in a
            // right-to-left layout.
            current.gaps.getOrNull(index)?.let { g ->
                Txt(
                    g,
                    Hq.Type.number.copy(textDirection = TextDirection.Ltr),
                    Modifier.width(60.dp),
                )
            }
        }
    }
}
