package tv.lorvizo.sports

import tv.lorvizo.controls.Hint
import tv.lorvizo.words.w

/** What OK does on a game, a session or a follow. [Menu] opens the item's menu. */
enum class OkAction { Watch, Remind, CancelReminder, FindIt, OpenResult, OpenTeam, Menu }

/**
 * Where to look for a game that none of the user's channels carries: the feed's [broadcasters],
 * a search [query], and the time it airs (seconds).
 */
data class FindTarget(val title: String, val broadcasters: List<String>, val query: String, val start: Long, val stop: Long)

/** What OK does for sports items, and what the hint bar says about it. */
object SportsOk {
    /**
     * On air: watch it, or find it when no channel carries it. Ahead: set or cancel the reminder,
     * or find it. Over: its result when the feed has one, else the menu.
     */
    fun forGame(game: SportsGame, now: Long, hasChannel: Boolean, reminded: Boolean): OkAction = when (game.airState(now)) {
        AirState.Live, AirState.OnNow -> if (hasChannel) OkAction.Watch else OkAction.FindIt
        AirState.Later -> if (!hasChannel) OkAction.FindIt else if (reminded) OkAction.CancelReminder else OkAction.Remind
        AirState.Ended -> if (game.feedEvent != null) OkAction.OpenResult else OkAction.Menu
    }

    /** The same for a session or segment slot described by its flags. */
    fun forSlot(playing: Boolean, finished: Boolean, upcoming: Boolean, watchable: Boolean, reminded: Boolean): OkAction = when {
        finished -> OkAction.OpenResult
        playing -> if (watchable) OkAction.Watch else OkAction.FindIt
        upcoming -> if (!watchable) OkAction.FindIt else if (reminded) OkAction.CancelReminder else OkAction.Remind
        else -> if (watchable) OkAction.Watch else OkAction.FindIt
    }

    /**
     * The hint of [action]: what OK does (on [channelName] when it watches), followed by [what] it
     * is for (a session or a segment) when given; hold opens the menu.
     */
    fun hint(action: OkAction, channelName: String?, what: String? = null): Hint {
        val ok = when (action) {
            OkAction.Watch -> channelName?.let(w.library::watchOn) ?: w.controls.watch
            OkAction.Remind -> w.common.remindMe
            OkAction.CancelReminder -> w.library.cancelTheReminder
            OkAction.FindIt -> w.action.findElsewhere
            OkAction.OpenResult -> w.library.fightResultsLabel
            OkAction.OpenTeam -> w.controls.open
            OkAction.Menu -> w.controls.more
        }
        return Hint(listOfNotNull(ok, what).joinToString(" \u00b7 "), w.controls.more.takeIf { action != OkAction.Menu })
    }

    /** Where to find a game: the feed's broadcasters, the sides (or the title) to search for. */
    fun findTarget(game: SportsGame): FindTarget = FindTarget(
        game.title,
        game.feedEvent?.broadcasters.orEmpty(),
        if (game.sides.size == 2) game.sides.joinToString(" ") else game.title,
        game.start,
        game.stop,
    )

    /** The game's channel is the guide's guess: the feed does not list any of its channels among the broadcasters. */
    fun guessed(game: SportsGame): Boolean {
        val told = game.feedEvent?.broadcasters.orEmpty().map(SportsNames::key)
        return game.airings.none { a ->
            val k = SportsNames.key(a.channel.name)
            told.any { b -> b.isNotEmpty() && (" $k ").contains(" $b ") }
        }
    }

    /** "Probably on X" for a guessed channel, "Watch on X" otherwise. */
    fun channelLabel(game: SportsGame, channelName: String, guessed: Boolean): String =
        if (guessed) w.library.probablyOn(channelName) else w.library.watchOn(channelName)

    /** The next [limit] games a follow covers that are not over: live first, then by start. */
    fun upcoming(follow: SportsFollow, games: List<SportsGame>, now: Long, limit: Int): List<SportsGame> =
        SportsGames.inWatchOrder(games.filter { it.stop > now && follow.matches(it) }, now).take(limit)
}
