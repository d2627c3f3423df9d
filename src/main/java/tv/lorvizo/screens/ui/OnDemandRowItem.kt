package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.VodItem

/**
 * Item content of the on-demand row: a poster card for each playlist entry and catalogue hit,
 * with a title menu opened by long press.
 */
class OnDemandRowItem(val items: List<Pair<PlaylistEntry, Catalog.Hit>>, val onPick: (PlaylistEntry, VodItem) -> Unit, val app: AppState, val tagged: Boolean, val marks: TogetherMarks, val menuState: MutableState<Pair<String, IntOffset>?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable


    override fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 must index into items; each pair is a playlist entry and its catalogue hit.
        val (e, h) = items[p2]
        // Includes the entry id, so the same title shown from two playlists opens its own menu.
        val menuKey = "${e.id}-${h.item.kind}-${h.item.id}"   // unique per card
        // Box lets the playlist dot sit over the card's top-end corner.
        Box {
            PosterCard(h.item.title, h.item.poster, POSTER, caption = h.category ?: " ", rating = titleRating(h.item)?.label, together = runCatching { SourceFingerprint.of(e.config) }.getOrNull()?.let { marks.of(h.item, it) } != null, onClick = { onPick(e, h.item); app.choosePlaylist(e); app.openTitle(h.item) }, onMenu = { off -> app.choosePlaylist(e); menuState.value = menuKey to off })
            // Dot in the playlist's colour marking where the title comes from.
            if (tagged) Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(10.dp).clip(Hq.Shapes.pill).background(playlistColour(e.colourIndex)))
            // One shared state holds a single key, so at most one card shows its menu; dismissing
            // clears it.
            menuState.value?.let { (key, at) -> if (key == menuKey) TitleMenu(app, h.item, at) { menuState.value = null } }
        }
    }
}
