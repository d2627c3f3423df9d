package tv.lorvizo.screens.ui

import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodSeason

/**
 * Holds the UI state types shared across screens. The scope is supplied by the caller and kept
 * private, so its lifetime is set outside this class.
 */
class AppState(private val scope: CoroutineScope) {
    /**
     * The key handling of one group: ownership and activity predicates, a back action and the
     * handler for key events.
     */
    private data class GroupKeys(
        val owned: () -> Boolean,
        val active: () -> Boolean,
        val back: () -> Boolean,
        val handle: (KeyEvent) -> Boolean,
    )

    /**
     * Which profile, source and feature kind a group belongs to.
     *
     * @property profile the profile id.
     * @property source the source id.
     * @property kind the feature's label.
     */
    data class GroupScope(
        val profile: String,
        val source: String,
        val kind: String,
    )

    /**
     * One loaded catalogue of a playlist entry, its ready state and the lineup built from its inputs.
     */
    private data class HomeCatalogue(
        val entry: PlaylistEntry,
        val catalog: Catalog,
        val ready: Catalog.State.Ready,
        val input: LineupInputs,
        val lineup: Lineup,
    )

    /**
     * A channel hub's content.
     *
     * @property entry the source the channels came from.
     * @property heading the hub's title.
     * @property channels the channels to show.
     */
    class HubChannels(val entry: PlaylistEntry, val heading: String, val channels: List<SourceChannel>)

    /** A hub of titles from one category, with the total count and whether the whole category is held. */
    class HubTitles(
        val entry: PlaylistEntry,
        val categoryId: String,
        val heading: String,
        val titles: List<VodItem>,
        val total: Int,
        val wholeCategory: Boolean,
    )

    /**
     * One episode together with its season.
     *
     * @property season the season the episode belongs to.
     * @property episode the episode.
     */
    class HubEp(val season: VodSeason, val episode: VodEpisode)

    /**
     * One live channel row. [key] combines [fp] and the channel id.
     */
    data class LiveRow(
        val channel: SourceChannel,
        val fp: String,
        val entry: PlaylistEntry?,
        val catalog: Catalog,
        val lineup: Lineup,
    ) {
        /**
         * Built on each read rather than stored, so it is not part of equals, hashCode or copy,
         * and a copied row with a new fp gets a matching key. For example, fp "abc" and channel id
         * "42" give "abc/42". Two rows with the same fp and channel id share a key even when their
         * entry, catalog or lineup differ.
         */
        val key: String
            get() = "$fp/${channel.id}"
    }

    /**
     * An open "set a PIN" flow: its fixed [title] and the write the entered pin runs ([save]).
     */
    class NewPin(val title: String, val save: suspend (pin: String) -> String?)

    /**
     * The owner of an options sheet: the profile, the optional title, channel and [fp], and the
     * [session] it is bound to.
     */
    data class OptionsOwner(
        val profile: String,
        val title: VodSession.Title?,
        val channel: String?,
        val fp: String?,
        val session: Long,
    )
}
