package tv.lorvizo.screens.ui

import tv.lorvizo.controls.Watching
import tv.lorvizo.player.CatchupPlay
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.subtitles.SubtitleResult
import tv.lorvizo.together.SharedShow

@Suppress("LongParameterList", "TooManyFunctions")
class AppState(
    private val hint: HintController,
) {
    /**
     * A new page added here must also be handled wherever a `when` over these pages is exhaustive.
     */
    internal enum class OptionsPage {
        Main, Audio, Subtitles, Picture, Quality, Sleep, Details,
        Number,
        Timing,
        FindOnline,
    }

    /**
     * A PIN request shown with [title] and an optional [hint]; [check] verifies
     * the entered PIN.
     */
    class PinAsk(
        val title: String,
        val hint: String? = null,
        val check: suspend (String) -> String?,
    )

    /**
     * An offer to resume [play] on [channel] from a saved [place]; [fp] defaults
     * to the place's own.
     */
    class ResumeOffer(
        val channel: SourceChannel,
        val place: Library.Place,
        val play: CatchupPlay,
        val fp: String = place.fp,
    )

    /** In-progress edit of a profile's small and big skip sizes. */
    internal data class SkipSizesDraft(val profile: String, val small: Int, val big: Int)

    /**
     * Each search is in exactly one of these states. Because the interface is sealed, a `when`
     * over it needs no else branch, and a new state fails to compile until every such `when`
     * handles it.
     */
    internal sealed interface SubtitleSearch {
        /**
         * As a data object, a single shared instance stands for every search in progress.
         */
        data object Searching : SubtitleSearch
        /**
         * The type allows an empty list here, which is distinct from Failed. Only Failed carries a
         * message.
         */
        data class Found(
            val results: List<SubtitleResult>,
        ) : SubtitleSearch

        data class Failed(
            val message: String,
        ) : SubtitleSearch
    }

    /**
     * Asks before joining a shared [show]; [play] is called with the answer.
     */
    internal class TogetherAsk(
        val show: SharedShow,
        val waitFor: List<String>,
        val play: (Boolean) -> Unit,
    )

    /**
     * The channel being watched, with the time it was recorded ([at]).
     */
    internal data class WatchingChannel(
        val fp: String,
        val catalog: Catalog,
        val channel: SourceChannel,
        val at: Long,
    )

    /**
     * A two-choice prompt: [answer] accepts it, [dismiss] closes it.
     */
    internal class WatchingPrompt(
        val label: String,
        val answer: () -> Unit,
        val dismiss: () -> Unit,
    )

    /**
     * Where a return-to-watching offer belongs: the profile, the title or the
     * channel and its source, the menu layer that was open, the multiview and
     * the playback session.
     */
    private data class WatchingReturnOwner(
        val profile: String,
        val title: VodSession.Title?,
        val channel: String?,
        val source: String?,
        val layer: Watching.Showing,
        val multi: MultiView?,
        /** The playback session this came from. */
        val session: Long,
    )
}
