/*
 * Checks that Watching.on turns a key, pressed over a given State, into one Action, and that
 * timeoutMillis and onTimeout decide when a layer hides by itself. Every case starts from one of
 * two fixed states, live or film, and changes a few fields with copy, so each assertion shows what
 * those fields change. The third argument of on is passed as true only where it changes the
 * result.
 */
package tv.lorvizo.controls

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import tv.lorvizo.controls.Watching.Action
import tv.lorvizo.controls.Watching.Key
import tv.lorvizo.controls.Watching.Showing

class WatchingTest {
    /**
     * Baseline with nothing shown: unpaused, on a channel, at the live point, rewinding allowed,
     * no question pending.
     */
    private val live = Watching.State(
        Watching.Playing.Live, Showing.Bare, paused = false, channel = true,
        leaveTo = Watching.LeaveTo.LiveTv, canRewind = true, atLivePoint = true,
        question = null, optionsCurrent = false,
    )
    /**
     * Differs from live in four fields: film rules, no channel, leaving to the title page, and not
     * at the live point.
     */
    private val film = live.copy(
        playing = Watching.Playing.FilmRules, channel = false, leaveTo = Watching.LeaveTo.TitlePage, atLivePoint = false,
    )

    @Test
    fun keysOverALivePicture() {
        assertEquals(Action.ShowControls(Watching.Playback.Pause), Watching.on(live, Key.Ok, false))
        // Without rewind, Ok still shows the controls, but with Playback.Keep instead of Pause.
        assertEquals(Action.ShowControls(Watching.Playback.Keep), Watching.on(live.copy(canRewind = false), Key.Ok, false))
        assertEquals(Action.OpenOptions, Watching.on(live, Key.Ok, true))
        assertEquals(Action.None, Watching.on(live, Key.Right, false))
        assertEquals(Action.CannotRewind, Watching.on(live.copy(canRewind = false), Key.Left, false))
        assertEquals(Action.BrowseChannel(-1), Watching.on(live, Key.Up, false))
        assertEquals(Action.ChangeChannel(-1), Watching.on(live, Key.ChannelUp, false))
        // Channel direction flips with channelUpRaises: ChannelUp gives -1 by default and 1 when
        // it is set.
        assertEquals(Action.ChangeChannel(1), Watching.on(live.copy(channelUpRaises = true), Key.ChannelUp, false))
        assertEquals(Action.AppendNumber(7), Watching.on(live, Key.Digit(7), false))
    }

    @Test
    fun backFollowsTheViewersChoiceAndNeverLoops() {
        assertEquals(Action.OpenList, Watching.on(live, Key.Back, false))
        val flips = live.copy(backWhileWatching = Watching.BackWhileWatching.PreviousChannel)
        // With PreviousChannel chosen, Back flips channels, and with the third argument true it
        // leaves to live TV.
        assertEquals(Action.PreviousChannel, Watching.on(flips, Key.Back, false))
        assertEquals(Action.Leave(Watching.LeaveTo.LiveTv), Watching.on(flips, Key.Back, true))
        // Over the list, Back leaves instead of reopening the list, and other keys go to the list
        // itself.
        assertEquals(Action.Leave(Watching.LeaveTo.LiveTv), Watching.on(live.copy(showing = Showing.List), Key.Back, false))
        assertEquals(Action.DelegateToLayer, Watching.on(live.copy(showing = Showing.List), Key.Down, false))
        // Away from the live point under film rules, Back first returns to live rather than
        // leaving.
        assertEquals(Action.GoLive, Watching.on(live.copy(atLivePoint = false, playing = Watching.Playing.FilmRules), Key.Back, false))
        assertEquals(Action.Leave(Watching.LeaveTo.TitlePage), Watching.on(film, Key.Back, false))
        assertEquals(Action.HideLayer, Watching.on(film.copy(showing = Showing.Controls), Key.Back, false))
        val options = live.copy(showing = Showing.Options)
        assertEquals(Action.HideLayer, Watching.on(options, Key.Back, false))
        // In options, Back hides the layer unless optionsCurrent is set, which sends it back to
        // the options instead.
        assertEquals(Action.BackToOptions, Watching.on(options.copy(optionsCurrent = true), Key.Back, false))
    }

    @Test
    fun filmsSkipAndShiftedChannelsRejoinLive() {
        val forward = Watching.Direction.Forward
        assertEquals(Action.Seek(Watching.SkipSize.Small, forward, false), Watching.on(film, Key.Right, false))
        assertEquals(Action.Seek(Watching.SkipSize.Big, forward, false), Watching.on(film, Key.FastForward, true))
        val catchUp = film.copy(channel = true, leaveTo = Watching.LeaveTo.GuideProgramme)
        // The last Seek field is true only here, where the state also has a channel; the plain
        // film gives false.
        assertEquals(Action.Seek(Watching.SkipSize.Small, forward, true), Watching.on(catchUp, Key.Right, false))
        // Channel keys do nothing without a channel.
        assertEquals(Action.None, Watching.on(film, Key.ChannelUp, false))
    }

    @Test
    fun layersThatPickAChannelAndQuestions() {
        val card = live.copy(showing = Showing.Card)
        assertEquals(Action.WatchFocused(Showing.Card), Watching.on(card, Key.Ok, false))
        assertEquals(Action.OpenChannelMenu(Showing.Card), Watching.on(card, Key.Ok, true))
        assertEquals(Action.BrowseChannel(1), Watching.on(card, Key.Down, false))
        assertEquals(Action.MoveRecent(-1), Watching.on(live.copy(showing = Showing.Recent), Key.Up, false))
        // A pending question takes Ok and Back for itself and is handed every other key.
        val asked = film.copy(question = Watching.Question.Prompt)
        assertEquals(Action.AnswerQuestion, Watching.on(asked, Key.Ok, false))
        assertEquals(Action.DismissQuestion, Watching.on(asked, Key.Back, false))
        assertEquals(Action.DelegateToQuestion, Watching.on(asked, Key.Left, false))
    }

    @Test
    fun layersHideByThemselves() {
        val number = live.copy(showing = Showing.Number)
        assertEquals(2_000L, Watching.timeoutMillis(number))
        assertEquals(Action.ConfirmNumber, Watching.onTimeout(number, Showing.Number))
        // onTimeout acts only if the layer that timed out is still the one showing; here Controls
        // replaced Number, so the result is None.
        assertEquals(Action.None, Watching.onTimeout(live.copy(showing = Showing.Controls), Showing.Number))
        // A null timeout means the layer never hides by itself: paused film controls and options
        // both stay up.
        assertNull(Watching.timeoutMillis(film.copy(showing = Showing.Controls, paused = true)))
        assertNull(Watching.timeoutMillis(live.copy(showing = Showing.Options)))
    }
}
