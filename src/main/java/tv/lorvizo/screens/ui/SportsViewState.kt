/*
 * Shows a centered loading message for the guide and provides small helpers that read or write
 * Compose state holders, look up copy keys and picks, and work out a game's delay. Each state
 * helper only gets or sets the value of the holder it is given.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.lineup.CopyIndex
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsChannel
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.words.w

@Composable
fun GuideLoadingMessage() {
    // The box fills all the available space and centers its content, so the spinner and title sit
    // in the middle.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            LoadingMark(24.dp)
            Txt(w.live.loadingTheGuide, Hq.Type.title)
        }
    }
}

/**
 * Returns null when the index has no entry for the channel's key.
 */
private fun sportsViewCopyKey(index: CopyIndex, channel: SportsChannel): String? = index.of(channel.key)?.key
private fun sportsViewPick(picks: Map<String, String>, key: String): String? = picks[key]
// Delay applies only when the watched channel carries this game.
internal fun sportsViewDelay(lens: SportsLens, game: SportsGame): Int? = lens.watchingKey?.takeIf { key -> game.airings.any { it.channel.key == key } }?.let { lens.prefs.delayFor(it) }
private fun sportsColumnLoadingGuide(loadingGuide: State<Boolean>): Boolean = loadingGuide.value
private fun gameRowPointer(pointer: MutableState<Offset>): Offset = pointer.value
/**
 * Writing to a MutableState makes composables that read it recompose.
 */
private fun gameRowSetPointer(pointer: MutableState<Offset>, value: Offset) { pointer.value = value }
private fun gameRowMenu(menu: MutableState<IntOffset?>): IntOffset? = menu.value
private fun gameRowSetMenu(menu: MutableState<IntOffset?>, value: IntOffset?) { menu.value = value }
private fun gameRowFind(find: MutableState<FindTarget?>): FindTarget? = find.value
private fun gameRowSetFind(find: MutableState<FindTarget?>, value: FindTarget?) { find.value = value }
/**
 * Builds a lambda without running anything. When it is called, it runs onDismiss first and then
 * action.
 */
internal fun gameMenuDone(onDismiss: () -> Unit, action: () -> Unit) = { onDismiss(); action() }
private fun sportsColumnFollowName(follow: SportsFollow): CharSequence = follow.name
