/*
 * Draws the player's options menu, one page at a time, as focusable rows for remote-control
 * navigation. PlayerOptionsMenu picks a header title from the page, then builds that page's rows
 * from the view, the track lists, the stream copies, the details or the AppState fields. Each row
 * is an OptionRow whose click calls an action helper or an AppState method, passing along app,
 * owner and onDismiss. On most pages one row receives the caller's initialFocus requester, so
 * focus lands there when the page opens.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tv.lorvizo.controls.OptionsRows
import tv.lorvizo.player.SleepTimer
import tv.lorvizo.player.StreamDetails
import tv.lorvizo.screens.compat.languageDisplayName
import tv.lorvizo.screens.player.PictureMode
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

/** One glassy list row: leading label, optional trailing value / check mark, inset highlight on focus. */
@Composable
private fun OptionRow(
    label: String,
    value: String? = null,
    checked: Boolean = false,
    dim: Boolean = false,
    requester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // Kept per row and read for both label colour and background, so it must follow every focus
    // change reported below.
    var focused by remember { mutableStateOf(false) }
    // Each row pulls itself into view when it takes focus.
    val bringRow = remember { BringIntoViewRequester() }
    // bringIntoView is a suspend call and onFocusChanged is not, so the request runs in this
    // composition-scoped coroutine scope.
    val scope = rememberCoroutineScope()
    // A checked row keeps the accent label even when it is not focused.
    val labelColor = when {
        checked || focused -> Hq.Colors.accent
        else -> Hq.Colors.textPrimary
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .bringIntoViewRequester(bringRow)
            .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged {
                focused = it.isFocused
                // Runs on every gain of focus, so D-pad moves through a long list keep the focused
                // row visible.
                if (it.isFocused) scope.launch { bringRow.bringIntoView() }
            }
            .semantics { contentDescription = if (value == null) label else "$label: $value" }
            .background(
                when {
                    // Checked is tested first, so a focused checked row keeps the accent tint
                    // rather than the raised-surface tint.
                    checked -> Hq.Colors.accent.copy(alpha = 0.35f)
                    focused -> Hq.Colors.surfaceRaised.copy(alpha = 0.75f)
                    else -> Color.Transparent
                },
                Hq.Shapes.card,
            )
            .clickable(onClick = action)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label's weight takes all leftover width, pushing the check mark or value to the
        // row's right edge.
        Txt(
            label,
            Hq.Type.body,
            Modifier.weight(1f),
            labelColor,
            maxLines = 2,
        )
        // A check mark replaces the value, so a checked row never shows its value text.
        when {
            checked -> Txt("✓", Hq.Type.body, color = Hq.Colors.accent, maxLines = 1)
            value != null -> Txt(
                value,
                Hq.Type.caption,
                color = if (dim) Hq.Colors.textTertiary else Hq.Colors.textSecondary,
                // One line, however long the value.
                maxLines = 1,
            )
        }
    }
}

/* ------------------------------ Player options menu ------------------------------ */

/**
 * Content of the player options menu: a header for the current page, the page's rows, and a way
 * back on every page but the main one and the stream details.
 */
@Composable
internal fun PlayerOptionsMenu(
  page: AppState.OptionsPage,
  channel: SourceChannel?,
  on: SourceProgramme?,
  title: VodSession.Title?,
  view: OptionsRows.View,
  initialFocus: FocusRequester,
  app: AppState,
  owner: AppState.OptionsOwner,
  onDismiss: () -> Unit,
  copies: List<Pair<SourceChannel, String>>,
  details: StreamDetails.Details,
  audio: Pair<List<VideoEngine.Track>, Int>,
  subtitles: Pair<List<VideoEngine.Track>, Int>,
  nowMs: Long,
  playing: OptionsRows.Playing,
) {
  // The subtitle shows only on Main. Channel name and programme title, else the VOD title label,
  // are joined after nulls are dropped: a channel named "News" with no programme and no title
  // gives "News", and all nulls give an empty string.
  MenuHeader(
    when (page) {
      AppState.OptionsPage.Main -> w.common.options
      AppState.OptionsPage.Audio -> w.common.audio
      AppState.OptionsPage.Subtitles -> w.common.subtitles
      AppState.OptionsPage.Picture -> w.player.picture
      AppState.OptionsPage.Quality -> w.player.quality
      AppState.OptionsPage.Sleep -> w.player.sleepTimer
      AppState.OptionsPage.Details -> w.player.streamDetails
      AppState.OptionsPage.Number -> w.controls.goToChannel
      AppState.OptionsPage.Timing -> w.player.subtitleTiming
      AppState.OptionsPage.FindOnline -> w.player.subtitlesOnline
    },
    if (page == AppState.OptionsPage.Main)
      listOfNotNull(channel?.name, on?.title ?: title?.label).joinToString(" · ")
    else null,
  )
  MenuDivider()
  when (page) {
    // key(row.id) ties each row's remembered focus state to its id, so rows appearing or vanishing
    // don't hand state to the wrong row.
    AppState.OptionsPage.Main ->
      for (row in view.rows) key(row.id) {
        val id = row.id
        val label = when (id) {
          OptionsRows.Id.StartOver -> w.common.startOver
          OptionsRows.Id.BackToLive -> w.player.backToLive
          OptionsRows.Id.PreviousProgramme -> w.player.previousProgramme
          OptionsRows.Id.NextProgramme -> w.player.nextProgramme
          OptionsRows.Id.NextEpisode -> w.player.nextEpisode
          OptionsRows.Id.Audio -> w.common.audio
          OptionsRows.Id.Subtitles -> w.common.subtitles
          OptionsRows.Id.Picture -> w.player.picture
          OptionsRows.Id.Quality -> w.player.quality
          OptionsRows.Id.SleepTimer -> w.player.sleepTimer
          OptionsRows.Id.AddToFavourites -> w.player.addToFavourites
          OptionsRows.Id.RemoveFromFavourites -> w.player.removeFromFavourites
          OptionsRows.Id.AddToMyList -> w.library.addToMyList
          OptionsRows.Id.RemoveFromMyList -> w.library.removeFromMyList
          OptionsRows.Id.GoToChannel -> w.controls.goToChannel
          OptionsRows.Id.AddScreen -> w.live.addAScreenMenu
          OptionsRows.Id.StreamDetails -> w.player.streamDetails
          OptionsRows.Id.SendFeedback -> w.common.sendFeedback
          // The label names the opposite of the current full-screen state.
          OptionsRows.Id.FullScreen ->
            if (app.fullScreen) w.player.leaveFullScreen else w.common.fullScreen
          OptionsRows.Id.KeepOnTop -> w.player.keepOnTop
          OptionsRows.Id.PictureInPicture -> w.player.pictureInPictureMenu
        }
        val value = when (id) {
          OptionsRows.Id.StartOver -> on?.title
          // Uses the first queued episode and season 0 when the title has no season: season 2,
          // episode 5 titled "Pilot" gives "S2 E5 · Pilot". An empty or missing queue gives no
          // value.
          OptionsRows.Id.NextEpisode ->
            title?.queue?.firstOrNull()?.let {
              "S${title.season?.number ?: 0} E${it.number} · ${it.title}"
            }
          // With one track or none the row says there is only one; with several it names the track
          // whose id matches the selected id, or shows nothing if none matches.
          OptionsRows.Id.Audio ->
            if (audio.first.size > 1) audio.first.firstOrNull { it.id == audio.second }?.name
            else w.player.onlyOne
          // A non-empty list with no matching id, as when the selected id is negative, shows Off.
          OptionsRows.Id.Subtitles ->
            if (subtitles.first.isEmpty()) w.player.noneInThisStream
            else subtitles.first.firstOrNull { it.id == subtitles.second }?.name ?: w.common.off
          OptionsRows.Id.Picture -> app.pictureMode.label
          // The label of the copy whose channel id matches the playing channel; no match gives no
          // value.
          OptionsRows.Id.Quality -> copies.firstOrNull { it.first.id == channel?.id }?.second
          OptionsRows.Id.SleepTimer ->
            if (app.sleepAt > 0L)
              // Whole minutes left plus one, floored at zero: 150000 ms left gives 2 + 1 = 3,
              // exactly 60000 ms gives 2, and 90000 ms past the end gives -1 + 1 = 0.
              w.live.minutesLeft(((app.sleepAt - nowMs) / 60000 + 1L).coerceAtLeast(0L))
            else w.common.off
          OptionsRows.Id.StreamDetails -> details.summary
          OptionsRows.Id.KeepOnTop -> if (app.onTop) "✓" else null
          OptionsRows.Id.PictureInPicture -> if (app.pip) "✓" else null
          else -> null
        }
        // A row that is not actionable is only dimmed and still clickable; view.initialFocus
        // decides which row takes first focus.
        OptionRow(
          label,
          value,
          dim = !row.actionable,
          requester = if (id == view.initialFocus) initialFocus else null,
        ) { mainRowAction(row, app, id, channel, on, owner, onDismiss) }
      }

    // One row per audio track; the first track takes initial focus.
    AppState.OptionsPage.Audio ->
      for ((index, track) in audio.first.withIndex())
        OptionRow(
          track.name,
          null,
          checked = track.id == audio.second,
          requester = if (index == 0) initialFocus else null,
        ) { audioTrackAction(app, owner, track, onDismiss) }

    AppState.OptionsPage.Subtitles -> {
      // The Off row is first and takes initial focus; it is checked whenever the selected id is
      // negative, and choosing it passes -1 to selectOptionsTrack inside commit.
      OptionRow(w.common.off, null, checked = subtitles.second < 0, requester = initialFocus) {
        commit(app, owner, onDismiss) { app.selectOptionsTrack(owner, -1, false) }
      }
      for (track in subtitles.first)
        OptionRow(track.name, null, checked = track.id == subtitles.second)
        { subtitleTrackAction(app, owner, track, onDismiss) }

      // Subtitle tools follow the track rows, in the order the view lists them.
      for (tool in view.subtitleTools)
        when (tool) {
          OptionsRows.SubtitleTool.FindOnline ->
            OptionRow(w.player.findSubtitlesOnlineMenu, null) {
              // The page switches first, then the search starts, so the FindOnline page can show
              // the search state as it changes.
              open(app, owner, AppState.OptionsPage.FindOnline)
              app.findSubtitles()
            }

          OptionsRows.SubtitleTool.Timing ->
            OptionRow(w.player.timingMenu, null) {
              open(app, owner, AppState.OptionsPage.Timing)
            }
        }
    }

    // One row per PictureMode entry, in declaration order; the first takes initial focus.
    AppState.OptionsPage.Picture ->
      for ((index, mode) in PictureMode.entries.withIndex())
        OptionRow(
          mode.label,
          null,
          checked = app.pictureMode == mode,
          requester = if (index == 0) initialFocus else null,
        ) { pictureModeAction(app, mode, owner, onDismiss) }

    AppState.OptionsPage.Quality -> {
      // Each pair is a copy of the channel and its label; the copy matching the playing channel's
      // id is checked.
      for ((index, pair) in copies.withIndex()) {
        val (copy, label) = pair
        OptionRow(
          label,
          null,
          checked = channel?.id == copy.id,
          requester = if (index == 0) initialFocus else null,
        ) { qualityAction(app, owner, copy, onDismiss) }
      }
    }

    AppState.OptionsPage.Sleep -> {
      // Which choices are offered depends on whether sleepEndOfThis returns a value, and each
      // label is told whether playback is live or behind live.
      val choices = SleepTimer.choices(app.sleepEndOfThis() != null)
      for ((index, choice) in choices.withIndex())
        OptionRow(
          SleepTimer.label(
            choice,
            playing == OptionsRows.Playing.Live || playing == OptionsRows.Playing.BehindLive,
          ),
          null,
          checked = app.sleepChoice == choice,
          requester = if (index == 0) initialFocus else null,
        ) { sleepChoiceAction(app, choice, owner, onDismiss) }
    }

    AppState.OptionsPage.Details -> {
      // The table itself is focusable and takes initial focus, so it can be reached and read even
      // though its rows hold no buttons.
      Column(
        Modifier.padding(12.dp)
          .focusRequester(initialFocus)
          .focusable()
          // The table takes focus as one item, its rows merged.
          .semantics(mergeDescendants = true) {},
      ) {
        for (row in details.rows)
          Row(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
          ) {
            Txt(
              when (row.field) {
                StreamDetails.Field.Picture -> w.player.picture
                StreamDetails.Field.Video -> w.player.video
                StreamDetails.Field.Sound -> w.player.sound
                StreamDetails.Field.Playlist -> w.common.playlist
                StreamDetails.Field.CatchUp -> w.common.catchUp
                StreamDetails.Field.Copy -> w.player.copy
              },
              style = Hq.Type.body,
              color = Hq.Colors.textSecondary,
              modifier = Modifier.weight(.36f),
              maxLines = 2,
            )
            Txt(
              row.value,
              Hq.Type.body,
              Modifier.weight(.64f),
              maxLines = 3,
            )
          }
      }
      // Details gets no Back row below, so this row is its way back to the main page.
      OptionRow(w.common.close, null) { app.backToOptions() }
    }

    AppState.OptionsPage.Number -> {
      // The number as it is typed, or a dash while empty.
      Txt(app.optionsNumber.ifEmpty { "—" }, Hq.Type.headline, Modifier.padding(12.dp))

      // Keys 1 to 9, three to a row.
      for (keys in (1..9).chunked(3))
        // Three keys per row, each weighted equally so they share the width.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          for (key in keys)
            // Key 1 takes initial focus.
            OptionRow(
              "$key",
              null,
              modifier = Modifier.weight(1f),
              requester = if (key == 1) initialFocus else null,
            ) {
              // Only the last five digits are kept: "12345" plus 6 becomes "23456".
              app.optionsNumber = (app.optionsNumber + key).takeLast(5)
            }
        }
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        OptionRow("0", null, modifier = Modifier.weight(1f)) {
          // Zero follows the same five-digit limit as the other keys.
          app.optionsNumber = (app.optionsNumber + "0").takeLast(5)
        }
        OptionRow("⌫", null, modifier = Modifier.weight(1f)) {
          // Removes the last digit; on an empty number it stays empty.
          app.optionsNumber = app.optionsNumber.dropLast(1)
        }
      }
      // Passes the typed number on through numberGo along with owner and onDismiss.
      OptionRow(w.controls.goToChannel, null) { numberGo(app, owner, onDismiss) }
    }

    AppState.OptionsPage.Timing -> {
      OptionRow(w.player.subtitlesEarlier, null, requester = initialFocus) {
        // Each press shifts subtitles by 500 ms, and only while the owner is still valid; later
        // moves by the same amount.
        if (app.optionsOwnerValid(owner)) app.nudgeSubtitles(-500L)
      }
      OptionRow(w.player.subtitlesLater, null) {
        if (app.optionsOwnerValid(owner)) app.nudgeSubtitles(500L)
      }
    }

    AppState.OptionsPage.FindOnline ->
      when (val search = app.subtitleSearch) {
        // While searching, only a status line shows and no row takes initial focus.
        AppState.SubtitleSearch.Searching ->
          Txt(
            w.player.lookingOnOpenSubtitles,
            Hq.Type.body,
            Modifier.padding(12.dp),
            maxLines = 3,
          )

        is AppState.SubtitleSearch.Failed ->
          Txt(
            search.message,
            Hq.Type.body,
            Modifier.padding(12.dp),
            maxLines = 4,
          )

        is AppState.SubtitleSearch.Found ->
          for ((index, result) in search.results.withIndex())
            // Each result is labelled by its language's display name with the release as value;
            // choosing one applies it only if the owner is still valid.
            OptionRow(
              languageDisplayName(result.language),
              result.release,
              requester = if (index == 0) initialFocus else null,
            ) {
              if (app.optionsOwnerValid(owner)) app.useSubtitles(result)
            }

        // A null search state starts the search effect once; keyed on Unit, it is not restarted by
        // recomposition while the state stays null.
        null -> LaunchedEffect(Unit) { subtitleSearchEffect(app) }
      }
  }
  // Every page but the main one and the stream details gets a way back.
  if (page != AppState.OptionsPage.Main && page != AppState.OptionsPage.Details)
    // Shown on every page except Main and Details.
    OptionRow(w.common.back, null) {
      // The keypad page closes the menu instead of going back to Options.
      if (page == AppState.OptionsPage.Number) onDismiss() else app.backToOptions()
    }
}
