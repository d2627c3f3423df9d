package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.w

// Body of the new-episode menu; each action is remembered per app and place and also dismisses the menu.
@Composable
internal fun ColumnScope.newEpisodeMenuContent(place: Library.Place, next: Library.NextEpisode, app: AppState, onDismiss: () -> Unit) {
  MenuHeader(place.item.title, next.caption)
  MenuDivider()
  // Actions are keyed only on app and place, so a change to next alone keeps the same lambdas.
  MenuItem(w.common.play, Icons.Rounded.PlayArrow, onClick = newEpisodeMenuDone(onDismiss, remember(app, place) { { app.resume(place) } }))
  MenuItem(w.common.markAsWatched, Icons.Rounded.Check, onClick = newEpisodeMenuDone(onDismiss, remember(app, place) { { app.markWatched(place) } }))
  MenuItem(w.library.stopFollowing, Icons.Rounded.NotificationsOff, onClick = newEpisodeMenuDone(onDismiss, remember(app, place) { { app.library.stopFollowing(place.fp, place.item) } }))
  MenuItem(w.home.goToDetails, Icons.Rounded.Info, onClick = newEpisodeMenuDone(onDismiss, remember(app, place) { { app.openTitle(place.item) } }))
}

// Title menu action: forgets the saved place of a watched title, otherwise saves a finished place
// spanning the title's length (one minute when unknown).
internal fun toggleTitleWatched(watched: Boolean, place: Library.Place?, item: VodItem, app: AppState) {
  if (watched) {
    // Without a saved place nothing is forgotten.
    place?.let { app.library.forgetPlace(it.key) }
  } else {
    // A title with no known length still gets a one-minute place, so it can be marked watched.
    val minutes = item.minutes?.toInt() ?: 1
    // Both values are the title's length in milliseconds, so the place spans the whole title; 45
    // minutes gives 2,700,000 for each.
    app.library.savePlace(item, minutes * 60_000L, minutes * 60_000L, true)
  }
}
