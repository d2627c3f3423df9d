package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.Job
import tv.lorvizo.controls.Watching
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.skipStep
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

class AppState(
  private val live: LiveSession,
  private val vod: VodSession,
  private val prefs: Prefs,
) {

  enum class OptionsPage {
    Main,
    Audio,
    Subtitles,
    Picture,
    Quality,
    Sleep,
    Details,
    Number,
    Timing,
    FindOnline,
  }

  class WatchingPrompt(
    val label: String,
    val answer: () -> Unit,
    val dismiss: () -> Unit,
  )

  // Pointer-enter events before this time are ignored, so hiding the layers doesn't bring the controls straight back.
  private var watchingPointerEnterAfter = 0L

  var watchingPrompt: WatchingPrompt? by mutableStateOf(null)

  private var subtitleRequest = 0L

  private var repeat = 0

  private var numberJob: Job? = null

  private var returnHoldJob: Job? = null

  private var returnHeld = false

  val barUp: Boolean
    get() = watchingLayer == Watching.Showing.Controls

  val bannerUp: Boolean
    get() = watchingLayer == Watching.Showing.Announce

  val watchingActive: Boolean
    get() = watching != null || (filled || fullScreen) && live.channel != null

  fun watchingFacts(): Watching.State {
    val title = watching
    val livePlaying = title == null && live.channel != null
    val channel = title?.channelId != null || livePlaying
    val paused = title?.let { vod.paused.value } ?: live.paused.value
    // Only unpaused live at the live point counts as Live; paused or time-shifted live follows the
    // same rules as a film.
    val playing =
      if (title == null && live.behind.value == null && !paused) Watching.Playing.Live
      else Watching.Playing.FilmRules
    // A running subtitle search always reports the options layer, whatever layer is stored.
    val showing = if (subtitleSearch != null) Watching.Showing.Options else watchingLayer
    val optionsCurrent =
      subtitleSearch != null || watchingOptionsPage !in setOf(OptionsPage.Main, OptionsPage.Number)
    val leaveTo =
      when {
        title?.channelId != null -> Watching.LeaveTo.GuideProgramme
        channel -> Watching.LeaveTo.LiveTv
        else -> Watching.LeaveTo.TitlePage
      }
    // A title without a channel can always rewind; a channel title needs archive hours; plain live
    // defers to the live session.
    val canRewind = title?.let { it.archiveHours > 0 || !channel } ?: live.canRewind
    val atLivePoint = title == null && live.behind.value == null
    val question = watchingPrompt?.let { Watching.Question.Prompt }
    val backWhileWatching =
      if (prefs.backFlipsChannel) Watching.BackWhileWatching.PreviousChannel
      else Watching.BackWhileWatching.ChannelList
    val channelUpRaises = prefs.channelUpRaises
    return Watching.State(
      playing,
      showing,
      paused,
      channel,
      leaveTo,
      canRewind,
      atLivePoint,
      question,
      optionsCurrent,
      backWhileWatching = backWhileWatching,
      channelUpRaises = channelUpRaises,
    )
  }

  fun showWatchingLayer(layer: Watching.Showing) {
    // Changing layer drops a pending return-hold job, unless the hold is already in effect.
    if (layer != watchingLayer && !returnHeld) returnHoldJob?.cancel()
    watchingLayer = layer
    if (layer != Watching.Showing.Controls) watchingHover = false
    // Hiding at time T ignores pointer-enter events until T + 450 ms.
    if (layer == Watching.Showing.Bare) watchingPointerEnterAfter = nowMillis() + 450
    watchingActivity += 1L
    if (layer != Watching.Showing.Card) browsingRow = null
    if (layer != Watching.Showing.Recent) recentAt = null
    if (layer != Watching.Showing.Number) {
      typedNumber = ""
      numberJob?.cancel()
    }
    if (layer != Watching.Showing.Options) {
      // Leaving the options layer ends subtitle search and clears the menu, so the next opening
      // starts from Main with nothing anchored.
      subtitleRequest += 1L
      subtitleSearch = null
      watchingMenuAt = null
      watchingMenuChannel = null
      watchingMenuRow = null
      watchingOptionsPage = OptionsPage.Main
    }
  }

  fun hideWatchingLayer() {
    showWatchingLayer(Watching.Showing.Bare)
  }

  fun watchingPointerEntered() {
    if (nowMillis() >= watchingPointerEnterAfter) watchingPointerMoved()
  }

  fun watchingPointerMoved() {
    if (watchingLayer in setOf(Watching.Showing.Bare, Watching.Showing.Announce, Watching.Showing.Controls)) {
      showWatchingLayer(Watching.Showing.Controls)
    }
  }

  fun openWatchingOptions(at: androidx.compose.ui.unit.IntOffset = androidx.compose.ui.unit.IntOffset(24, 70)) {
    if (!ordinaryAllowed) return
    // An open prompt is dismissed through its callback before the options replace it.
    watchingPrompt?.dismiss?.invoke()
    watchingPrompt = null
    showWatchingLayer(Watching.Showing.Options)
    // Set explicitly because showWatchingLayer resets the page only when leaving options, not when
    // options are already up.
    watchingOptionsPage = OptionsPage.Main
    watchingMenuAt = at
  }

  fun closeWatchingMenu() {
    // During a subtitle search only the menu anchor closes; the options layer stays up for the
    // search.
    if (subtitleSearch != null) watchingMenuAt = null
    else if (watchingLayer == Watching.Showing.Options) hideWatchingLayer()
  }

  fun openWatchingChannelMenu(
    channel: SourceChannel,
    at: androidx.compose.ui.unit.IntOffset = androidx.compose.ui.unit.IntOffset(24, 70),
  ) {
    openWatchingChannelMenu(liveRowOf(channel), at)
  }

  fun openWatchingChannelMenu(
    row: LiveRow,
    at: androidx.compose.ui.unit.IntOffset = androidx.compose.ui.unit.IntOffset(24, 70),
  ) {
    if (!ordinaryAllowed) return
    showWatchingLayer(Watching.Showing.Options)
    watchingMenuAt = at
    watchingMenuChannel = row.channel
    watchingMenuRow = row
  }

  fun watchingKey(key: Watching.Key, held: Boolean = false): Boolean {
    if (!ordinaryAllowed) return false
    // Any key counts as activity, even one that ends up doing nothing.
    watchingActivity += 1L
    return applyWatching(Watching.on(watchingFacts(), key, held))
  }

  fun applyWatching(action: Watching.Action): Boolean {
    if (!ordinaryAllowed) return false
    when (action) {
      Watching.Action.None -> {}
      is Watching.Action.ShowControls -> {
        val paused = watching?.let { vod.paused.value } ?: live.paused.value
        val shouldPause =
          when (action.playback) {
            Watching.Playback.Pause -> true
            Watching.Playback.Play -> false
            Watching.Playback.Keep -> paused
          }
        // Pause is a toggle, so it is only called when the current state differs from the wanted
        // one.
        if (paused != shouldPause)
          if (watching != null) vod.togglePause()
          else live.togglePause()
        showWatchingLayer(Watching.Showing.Controls)
      }
      Watching.Action.OpenOptions -> openWatchingOptions()
      is Watching.Action.OpenChannelMenu ->
        if (action.from == Watching.Showing.Card) {
          browsingRow?.let { openWatchingChannelMenu(it) }
        } else {
          recentAt?.let { index -> recentChannels().getOrNull(index)?.let { openWatchingChannelMenu(it) } }
        }
      Watching.Action.OpenList -> showWatchingLayer(Watching.Showing.List)
      Watching.Action.OpenRecent -> toggleRecent()
      is Watching.Action.BrowseChannel -> browse(action.delta)
      is Watching.Action.MoveRecent -> {
        // Clamped to the list. With 5 recent channels, index 3 plus 4 gives 4; with none, it stays
        // 0 and lookups find nothing.
        recentAt =
          ((recentAt ?: 0) + action.delta)
            .coerceIn(0, (recentChannels().size - 1).coerceAtLeast(0))
      }
      is Watching.Action.WatchFocused ->
        if (action.from == Watching.Showing.Card) {
          browsingRow?.let(::playBrowsed)
        } else {
          recentAt?.let { index -> recentChannels().getOrNull(index)?.let(::watchRecent) }
        }
      is Watching.Action.ChangeChannel -> preserveWatchingPicture { zap(action.delta) }
      Watching.Action.PreviousChannel -> preserveWatchingPicture { flipToPrevious() }
      is Watching.Action.AppendNumber -> digit(action.digit)
      Watching.Action.ConfirmNumber -> preserveWatchingPicture { goToNumber() }
      is Watching.Action.Seek -> {
        // Backward seeks give a negative number of seconds.
        val seconds = skipStep(if (action.size == Watching.SkipSize.Big) prefs.skipRingS else prefs.skipButtonsS, repeat) * if (action.direction == Watching.Direction.Backward) -1 else 1
        if (watching != null) {
          val title = watching!!
          if (action.rejoinLiveAtEdge) {
            // Seeking forward past the present moment of a catch-up programme rejoins the live stream.
            val behind = title.startsAt?.takeIf { it + vod.position.value / 1000 + seconds >= nowMillis() / 1000 }
            if (behind != null) preserveWatchingPicture { goWatchingLive() } else vod.skip(seconds * 1000L)
          } else {
            vod.skip(seconds * 1000L)
          }
        } else {
          live.skip(seconds)
        }
        showWatchingLayer(Watching.Showing.Controls)
      }
      Watching.Action.CannotRewind -> say(w.app.cantRewind)
      Watching.Action.GoLive -> preserveWatchingPicture { goWatchingLive() }
      Watching.Action.AnswerQuestion -> {
        val prompt = watchingPrompt
        // The prompt is cleared and the layer hidden before the callback runs, so a prompt or
        // layer set by the callback is not overwritten.
        watchingPrompt = null
        hideWatchingLayer()
        prompt?.answer?.invoke()
      }
      Watching.Action.DismissQuestion -> {
        val prompt = watchingPrompt
        watchingPrompt = null
        hideWatchingLayer()
        prompt?.dismiss?.invoke()
      }
      Watching.Action.HideLayer -> hideWatchingLayer()
      Watching.Action.BackToOptions -> backToOptions()
      is Watching.Action.Leave -> leaveWatching(action.to)
      is Watching.Action.DelegateToLayer, is Watching.Action.DelegateToQuestion -> return false
    }
    return true
  }
}
