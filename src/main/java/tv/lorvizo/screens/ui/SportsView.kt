package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.SportsBoard
import tv.lorvizo.sports.SportsGame

/**
 * What the top-level sports tabs need beyond the board: the rest of the
 * schedule, and the way back to a channel.
 */
data class SportsView(
    val board: SportsBoard = SportsBoard.EMPTY,
    val channels: Map<String, SourceChannel> = emptyMap(),
    val all: List<SportsGame> = emptyList(),
    /** The data exists but is not current. */
    val stale: Boolean = false,
) {

    /**
     * The board's filler channels that resolve to a channel we carry.
     */
    val fillerChannels: List<SourceChannel> get() = board.filler.mapNotNull { channels[it.key] }

    /**
     * The channel a game plays on, if it is one we carry: the first airing
     * that resolves to a known channel.
     */
    fun channel(game: SportsGame): SourceChannel? =
        game.airings.firstNotNullOfOrNull { channels[it.channel.key] }

    /** What is on and playing right now, resolved to watchable channels. */
    fun liveChannels(now: Long): List<SourceChannel> =
        board.sections.flatMap { it.groups }.flatMap { it.games }
            .filter { it.isOn(now) }
            .mapNotNull { channel(it) }

    /**
     * The channels a game airs on, in airing order. [channel] is the first
     * of this list.
     */
    fun channels(game: SportsGame): List<SourceChannel> =
        game.airings.mapNotNull { channels[it.channel.key] }

    /**
     * A view with an empty board, no channels, no games and not stale. Being a data class, any
     * view built from the defaults alone compares equal to this one.
     */
    companion object { val EMPTY = SportsView() }
}
