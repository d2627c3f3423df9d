package tv.lorvizo.screens.ui

import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.MissedGame

/** Missed games to show as [cards], with [channels] mapping each airing's channel key
 *  to its catalogue channel. */
data class MissedView(
    val cards: List<MissedGame> = emptyList(),
    val channels: Map<String, SourceChannel> = emptyMap(),
) {
    /** The channel a card plays on, or null if the catalogue no longer carries it. */
    fun channel(m: MissedGame): SourceChannel? = channels[m.airing.channel.key]

    companion object {
        /**
         * Shared default with no cards or channels, so channel() returns null for every card.
         */
        val EMPTY = MissedView()
    }
}
