package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Library

/** Whether a picture address can be fetched as a picture (an http or https address). */
internal val String.hasLiveFrame: Boolean
    get() = startsWith("https://", ignoreCase = true) || startsWith("http://", ignoreCase = true)

/** The colour of a playlist's palette row (its `colourIndex`, one of eight), marking the playlist on its cards. */
internal fun playlistColour(index: Int): Color = PLAYLIST_COLOURS[index.mod(PLAYLIST_COLOURS.size)]

private val PLAYLIST_COLOURS = listOf(
    Hq.Brand.magenta, Hq.Accent.Blue.color, Hq.Accent.Teal.color, Hq.Accent.Green.color,
    Hq.Accent.Orange.color, Hq.Accent.Purple.color, Hq.Brand.coral, Hq.Brand.violet,
)

/** Stops a Continue Watching card: an episode's show is no longer followed, and the card's place goes. */
internal fun stopPlace(app: AppState, p: Library.Place) {
    if (p.type == "episode") app.library.stopFollowing(p.fp, p.item)
    app.library.forgetPlace(p.key)
}

/**
 * A slim capsule naming the [selected] entry (after [label], when given); a click opens a menu of
 * [entries] with the selected one ticked, and picking one calls [onSelect].
 */
@Composable
internal fun <T> MenuButton(
    entries: List<T>,
    selected: T,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
    label: String? = null,
    width: ClosedRange<Dp> = 60.dp..240.dp,
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    val hot = hovered(interaction)
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier
                .widthIn(width.start, width.endInclusive)
                .clip(Hq.Shapes.pill)
                .background(if (hot) Color(0x26FFFFFF) else Color(0x14FFFFFF))
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null, onClickLabel = label) { open = true }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            label?.let { Txt(it, Hq.Type.caption, color = Hq.Colors.textTertiary) }
            Txt(labelOf(selected), Hq.Type.callout, Modifier.weight(1f, fill = false), color = Hq.Colors.textPrimary)
            Icon(Icons.Rounded.UnfoldMore, 14.dp, Hq.Colors.textTertiary)
        }
        // The menu opens just under the capsule.
        if (open) HqMenu(at = IntOffset(0, 36), onDismiss = { open = false }) {
            entries.forEach { entry ->
                HqMenuItem(labelOf(entry), selected = entry == selected) { open = false; onSelect(entry) }
            }
        }
    }
}
