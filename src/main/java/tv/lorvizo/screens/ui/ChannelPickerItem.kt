/*
 * Renders one tile of a lazy grid of channels the user picks from. The class holds the whole list
 * of group and channel pairs, the selected stations and two callbacks, and invoke draws the pair
 * at a given index. A tile counts as picked when the station its group builds for the channel is
 * in the selected set. That one flag drives the tint, the check mark and the accessibility
 * selected state. A click or key press reports a pick, while holding or the menu key asks to
 * watch.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

internal class ChannelPickerItem(
    private val items: List<Pair<HomeChannelGroup, SourceChannel>>,
    private val selected: Set<Station>,
    private val onPicked: (HomeChannelGroup, SourceChannel, Boolean) -> Unit,
    private val onWatch: (HomeChannelGroup, SourceChannel) -> Unit,
    private val multiplePlaylists: Boolean,
) {
    /**
     * index must lie inside items, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable fun LazyGridItemScope.invoke(index: Int) {
        val (group, source) = items[index]
        val station = group.station(source)
        val isOn = station in selected
        // Passes the flag as it was when drawn, so onPicked gets true for an already picked
        // channel.
        val pick = { onPicked(group, source, isOn) }
        val menu = { onWatch(group, source) }
        Column(
            Modifier.fillMaxWidth().height(128.dp)
                .background(
                    if (isOn) Hq.Colors.accent.copy(alpha = 0.18f) else Hq.Colors.surface,
                    Hq.Shapes.card,
                )
                .hinted(Hint(w.controls.pick, w.controls.watch), onHold = menu)
                .semantics { this.selected = isOn }
                .keyClick(pick).clickable(onClick = pick).menuClick(onMenu = menu)
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                ChannelLogo(source, 35.dp)
                if (isOn) Txt("✓", Hq.Type.headline, color = Hq.Colors.accent)
            }
            Txt(source.name, Hq.Type.callout, color = Hq.Colors.textPrimary, maxLines = 2)
            // The playlist name is shown only when several playlists are mixed.
            if (multiplePlaylists) Txt(group.entry.name, Hq.Type.caption, maxLines = 1)
        }
    }
}
