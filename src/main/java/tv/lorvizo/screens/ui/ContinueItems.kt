package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.follow.OneCard
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

// --- Continue watching: card selectors -------------------------------------------

// Season and episode of a place, or null when either one is unknown.
private fun continueSeasonEpisode(p: Library.Place): Pair<Int, Int>? =
  p.season?.let { s -> p.episode?.let { s to it } }

private fun continueUpdatedAt(it: Library.Place): Long = it.updatedAt

private fun continueItem(it: Library.Place): VodItem = it.item

// Non-catch-up places whose show key is one of the given keys.
private fun continueInShows(keys: Set<*>, app: AppState, it: Library.Place): Boolean =
  it.type != "catchup" && app.library.showKeyOf(it.item, it.fp) in keys

// --- One card a show ---------------------------------------------------------------

private fun oneCardPlaceItem(it: Library.Place): VodItem = it.item

private fun oneCardNextItem(it: Library.NextEpisode): VodItem = it.place.item

// An episode place of a followed, not stopped show that got a new episode while it was being watched.
internal fun oneCardNewWhileWatching(app: AppState, p: Library.Place): Boolean =
  p.type == "episode" &&
    app.library.follow(p.fp, p.item.id)
      ?.let { !it.stopped && OneCard.newWhileWatching(it.newKey, "e:" + p.id) } == true

private fun oneCardIsNew(it: Library.NextEpisode): Boolean = it.isNew

// --- Continue watching: long-press menu ----------------------------------------------

@Composable fun ContinueWatchingMenu(app: AppState, p: Library.Place, at: DpOffset, onDismiss: () -> Unit) {
  HqMenu(with(LocalDensity.current) { IntOffset(at.x.roundToPx(), at.y.roundToPx()) }, onDismiss) {
    // Every item closes the menu along with doing its action.
    fun done(action: () -> Unit): () -> Unit = { onDismiss(); action() }
    MenuHeader(p.item.title, continueSubtitle(p))
    MenuDivider()
    // The remembered action is rebuilt whenever app or p changes, so it never acts on a stale
    // place.
    MenuItem(w.home.removeFromContinueWatching, Icons.Rounded.Remove, onClick = done(remember(app, p) {
      { app.sayUndoable(w.home.removed, app.library.forgetPlaces(listOf(p.key))) }
    }))
    // Mark-as-watched and start-over are offered only once some progress exists.
    if (p.positionMs > 0L) {
      MenuItem(w.common.markAsWatched, Icons.Rounded.Check, onClick = done(remember(p, app) {
        {
          // Catch-up places are marked by key. Other places are saved with position equal to
          // duration and the watched flag set. For an episode, the season and episode are rebuilt
          // from the place, with "" or 0 where an id or number is missing.
          when (p.type) {
            "catchup" -> app.library.markWatched(p.key)
            "episode" -> app.library.savePlace(
              p.item, p.durationMs, p.durationMs, true,
              p.season?.let { VodSeason(p.seasonId ?: "", it, w.library.seasonNumber(it)) },
              VodEpisode(p.id, p.seasonId ?: "", p.episode ?: 0, p.episodeTitle ?: "", play = p.play),
            )
            else -> app.library.savePlace(p.item, p.durationMs, p.durationMs, true)
          }
        }
      }))
      // Resumes a copy at position 0. The stored place keeps its position until playback saves a
      // new one.
      MenuItem(w.common.startOver, Icons.Rounded.Replay, onClick = done(remember(app, p) {
        { app.resume(p.copy(positionMs = 0L)) }
      }))
    }
    if (p.type != "catchup")
      MenuItem(w.home.goToDetails, Icons.Rounded.Info, onClick = done(remember(app, p) {
        { app.openTitle(p.item) }
      }))
    if (p.type == "episode")
      MenuItem(w.home.removeWholeShow, Icons.Rounded.Remove, onClick = done(remember(app, p) {
        {
          // Forgets every episode place of the show in one call, so a single undo restores all of
          // them.
          app.sayUndoable(
            w.home.removedTitle(p.item.title),
            app.library.forgetPlaces(app.library.episodePlaces(p.item).map { it.key }),
          )
        }
      }))
  }
}

// --- New episodes row --------------------------------------------------------------

// Cards are keyed by their place, so the row keeps its items across reloads.
internal fun LazyListScope.newEpisodeItems(
  cards: List<Library.NextEpisode>, marks: TogetherMarks?, app: AppState,
  onHover: (Library.NextEpisode) -> Unit, menu: MutableState<Pair<Library.NextEpisode, IntOffset>?>,
) {
  // Place keys must be unique within the row, because Compose lazy lists throw on duplicate keys.
  // The item class is called inside a real lambda: handed over itself it has no plain invoke.
  val card = NewEpisodesRowItem(menu, onHover, marks, cards, app)
  items(cards.size, key = { cards[it].place.key }) { i -> card(this, i) }
}
