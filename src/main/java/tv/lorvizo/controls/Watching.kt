package tv.lorvizo.controls

/**
 * The remote control while watching: what each key does, given what plays and what shows over the
 * picture. [on] turns a key into an [Action]; the screens carry the action out. Layers that hide by
 * themselves say how soon ([timeoutMillis]) and what then happens ([onTimeout]).
 */
object Watching {
    /** Live at the live point follows the live rules; paused or shifted live, films and episodes the film rules. */
    enum class Playing { Live, FilmRules }

    /** What shows over the picture. */
    enum class Showing {
        /** Nothing yet. */
        None,
        /** The picture alone (the slim bar may stay). */
        Bare,
        /** The channel's banner, after a change of channel. */
        Announce,
        /** The playback controls. */
        Controls,
        /** The card of a channel being browsed without leaving the one that plays. */
        Card,
        /** The channel list. */
        List,
        /** A channel number being typed. */
        Number,
        /** The options menu. */
        Options,
        /** The recent channels. */
        Recent,
        /** Everything hidden, the slim bar too. */
        Hidden,
    }

    /** Where leaving the picture goes. */
    enum class LeaveTo { GuideProgramme, LiveTv, TitlePage }

    /** What Back does over a bare live picture. */
    enum class BackWhileWatching { ChannelList, PreviousChannel }

    /** A question asked over the picture. */
    enum class Question { Prompt }

    enum class Playback { Keep, Pause, Play }

    enum class SkipSize { Small, Big }

    enum class Direction { Forward, Backward }

    sealed interface Key {
        data object Up : Key
        data object Down : Key
        data object Left : Key
        data object Right : Key
        data object Ok : Key
        data object Back : Key
        data object Menu : Key
        data object PlayPause : Key
        data object FastForward : Key
        data object Rewind : Key
        data object ChannelUp : Key
        data object ChannelDown : Key
        /** The previous channel. */
        data object Last : Key
        data class Digit(val n: Int) : Key
    }

    sealed interface Action {
        data object None : Action
        /** Shows the controls, pausing or playing as [playback] says. */
        data class ShowControls(val playback: Playback) : Action
        data object OpenOptions : Action
        /** The options of the channel focused in the [from] layer (Card or Recent). */
        data class OpenChannelMenu(val from: Showing) : Action
        data object OpenList : Action
        data object OpenRecent : Action
        data class BrowseChannel(val delta: Int) : Action
        data class MoveRecent(val delta: Int) : Action
        /** Watches the channel focused in the [from] layer (Card or Recent). */
        data class WatchFocused(val from: Showing) : Action
        data class ChangeChannel(val delta: Int) : Action
        data object PreviousChannel : Action
        data class AppendNumber(val digit: Int) : Action
        data object ConfirmNumber : Action
        /** Skips; a forward skip past the present moment of a channel's programme rejoins live when [rejoinLiveAtEdge]. */
        data class Seek(val size: SkipSize, val direction: Direction, val rejoinLiveAtEdge: Boolean) : Action
        data object CannotRewind : Action
        data object GoLive : Action
        data object AnswerQuestion : Action
        data object DismissQuestion : Action
        data object HideLayer : Action
        /** Back from an options page to the main options. */
        data object BackToOptions : Action
        data class Leave(val to: LeaveTo) : Action
        /** The key belongs to the layer on screen (a menu or list handles it itself). */
        data object DelegateToLayer : Action
        /** The key belongs to the question on screen. */
        data object DelegateToQuestion : Action
    }

    /**
     * What is going on: what plays, what shows, whether it is paused, whether a channel is
     * involved (so zapping applies), where leaving goes, whether it can rewind, whether live sits
     * at the live point, a question asked, and whether the options are on a page past the main
     * one; with the viewer's choices for Back and for which way channel up goes.
     */
    data class State(
        val playing: Playing,
        val showing: Showing,
        val paused: Boolean,
        val channel: Boolean,
        val leaveTo: LeaveTo,
        val canRewind: Boolean,
        val atLivePoint: Boolean,
        val question: Question?,
        val optionsCurrent: Boolean,
        val backWhileWatching: BackWhileWatching = BackWhileWatching.ChannelList,
        val channelUpRaises: Boolean = false,
    )

    /** What [key] does in [state]; [held] is a key held down (a long press, or auto-repeat). */
    fun on(state: State, key: Key, held: Boolean): Action {
        if (state.question != null) return when (key) {
            Key.Ok -> Action.AnswerQuestion
            Key.Back -> Action.DismissQuestion
            else -> Action.DelegateToQuestion
        }
        return when (state.showing) {
            Showing.Options -> when (key) {
                Key.Back -> if (state.optionsCurrent) Action.BackToOptions else Action.HideLayer
                else -> Action.DelegateToLayer
            }
            // Back from the list goes on out, so Back can never loop between list and picture.
            Showing.List -> if (key == Key.Back) Action.Leave(state.leaveTo) else Action.DelegateToLayer
            Showing.Number -> when (key) {
                is Key.Digit -> Action.AppendNumber(key.n)
                Key.Ok -> Action.ConfirmNumber
                Key.Back -> Action.HideLayer
                else -> Action.None
            }
            Showing.Card -> picking(state, key, held, Showing.Card) ?: when (key) {
                Key.Up, Key.Down, Key.ChannelUp, Key.ChannelDown -> Action.BrowseChannel(browseStep(state, key))
                else -> Action.None
            }
            Showing.Recent -> picking(state, key, held, Showing.Recent) ?: when (key) {
                Key.Up -> Action.MoveRecent(-1)
                Key.Down -> Action.MoveRecent(1)
                Key.Last -> Action.OpenRecent
                else -> Action.None
            }
            Showing.Controls -> when (key) {
                Key.Back, Key.Down -> Action.HideLayer
                Key.Up -> Action.OpenOptions
                else -> picture(state, key, held)
            }
            Showing.None, Showing.Bare, Showing.Announce, Showing.Hidden -> picture(state, key, held)
        }
    }

    /** What follows once [showing] has been up for [timeoutMillis] with nothing pressed. */
    fun onTimeout(state: State, showing: Showing): Action {
        // A layer that changed meanwhile keeps its own timer.
        if (state.showing != showing || state.question != null) return Action.None
        return when (showing) {
            Showing.Number -> Action.ConfirmNumber
            Showing.Announce, Showing.Controls, Showing.Card, Showing.Recent -> Action.HideLayer
            else -> Action.None
        }
    }

    /** How long the layer of [state] stays up by itself; null when it stays until something is pressed. */
    fun timeoutMillis(state: State): Long? {
        if (state.question != null) return null
        return when (state.showing) {
            Showing.Number -> 2_000L
            Showing.Announce -> 3_000L
            // Paused, the controls stay up.
            Showing.Controls -> if (state.paused) null else 4_000L
            Showing.Card -> 5_000L
            Showing.Recent -> 8_000L
            else -> null
        }
    }

    /** Ok, Menu and Back over a layer that picks a channel ([from]). */
    private fun picking(state: State, key: Key, held: Boolean, from: Showing): Action? = when (key) {
        Key.Ok -> if (held) Action.OpenChannelMenu(from) else Action.WatchFocused(from)
        Key.Menu -> Action.OpenChannelMenu(from)
        Key.Back -> Action.HideLayer
        is Key.Digit -> if (state.channel) Action.AppendNumber(key.n) else Action.None
        else -> null
    }

    /** Keys over the picture itself (nothing up, the banner, or the controls). */
    private fun picture(state: State, key: Key, held: Boolean): Action = when (key) {
        Key.Ok ->
            if (held) Action.OpenOptions
            else if (state.showing == Showing.Announce) Action.ShowControls(Playback.Keep)
            else Action.ShowControls(toggle(state))
        Key.PlayPause -> Action.ShowControls(toggle(state))
        Key.Menu -> Action.OpenOptions
        Key.Left, Key.Rewind ->
            if (!state.canRewind) Action.CannotRewind
            else Action.Seek(size(held), Direction.Backward, false)
        Key.Right, Key.FastForward -> when {
            // Nothing lies ahead of the live point.
            state.playing == Playing.Live -> Action.None
            state.channel && !state.atLivePoint -> Action.Seek(size(held), Direction.Forward, true)
            else -> Action.Seek(size(held), Direction.Forward, false)
        }
        Key.Up, Key.Down ->
            if (state.channel && state.atLivePoint) Action.BrowseChannel(browseStep(state, key))
            else Action.ShowControls(Playback.Keep)
        Key.ChannelUp, Key.ChannelDown ->
            if (state.channel) Action.ChangeChannel(browseStep(state, key)) else Action.None
        Key.Last -> if (state.channel) Action.PreviousChannel else Action.None
        is Key.Digit -> if (state.channel) Action.AppendNumber(key.n) else Action.None
        Key.Back -> when {
            held -> Action.Leave(state.leaveTo)
            state.showing == Showing.Controls -> Action.HideLayer
            // Over shifted live, Back first rejoins the live point.
            state.channel && !state.atLivePoint && state.leaveTo == LeaveTo.LiveTv -> Action.GoLive
            state.channel && state.leaveTo == LeaveTo.LiveTv -> when (state.backWhileWatching) {
                BackWhileWatching.ChannelList -> Action.OpenList
                BackWhileWatching.PreviousChannel -> Action.PreviousChannel
            }
            else -> Action.Leave(state.leaveTo)
        }
    }

    /**
     * The step through the channel list for an up or down key: the list runs from the lowest
     * number, so up goes to the one before unless the viewer chose that channel up raises the number.
     */
    private fun browseStep(state: State, key: Key): Int {
        val up = key == Key.Up || key == Key.ChannelUp
        return if (up == state.channelUpRaises) 1 else -1
    }

    /** Pausing live needs a buffer to pause into; without one the controls just show. */
    private fun toggle(state: State): Playback = when {
        state.paused -> Playback.Play
        state.playing == Playing.Live && !state.canRewind -> Playback.Keep
        else -> Playback.Pause
    }

    /** A held key skips by the big step. */
    private fun size(held: Boolean) = if (held) SkipSize.Big else SkipSize.Small
}
