package tv.lorvizo.screens.ui

import tv.lorvizo.lineup.Copies
import tv.lorvizo.lineup.CopyChannel
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.startOfDayFromToday
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.sports.ScoreMode
import tv.lorvizo.sports.SportsBoard
import tv.lorvizo.sports.SportsChannel
import tv.lorvizo.sports.SportsFeeds
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsGames
import tv.lorvizo.sports.SportsProgramme
import tv.lorvizo.sports.SportsSpoilers
import tv.lorvizo.sports.SportsTitles
import tv.lorvizo.sports.TimeOnly

const val MISSED_DAYS = 3

const val MISSED_CHANNELS = 60

/** Build the sports screen from the guide's programmes up to the end of tomorrow. */
fun sportsView(app: AppState, r: Catalog.State.Ready, lineup: Lineup, follows: List<SportsFollow>, lens: SportsLens): SportsView {
    // Programme start and stop times are in seconds, so milliseconds are converted before
    // comparing.
    val now = nowMillis() / 1000
    val startOfDay = startOfDayFromToday(1)
    val startOfTomorrow = startOfDayFromToday(2)
    val fp = app.catalog.sourceFp
    val channels = lineup.byId.values.toList()
    if (channels.isEmpty()) return SportsView.EMPTY
    val names = r.groups.associate { it.id to it.title }
    val original = r.channels.associate { it.id to it.name }
    val guide = app.catalog.guide.value
    val ahead = app.catalog.sportsAhead.value

    // Channels missing from the catalogue get position 0.
    val order = r.channels.withIndex().associate { (i, ch) -> ch.id to i }
    val programmes = channels.flatMap { channel ->
        val group = names[channel.groupId]
        val sporty = SportsTitles.sportyChannel(channel.name, group)
        val sc = SportsChannel(channel.id, original[channel.id] ?: channel.name, order[channel.id] ?: 0)
        (guide[channel.id].orEmpty() + ahead[channel.id].orEmpty())
            .filter { it.stop > now && it.start < startOfTomorrow && SportsTitles.mightBe(it.title, it.category, sporty) }
            .map { SportsProgramme(sc, group, it.title, it.category, it.start, it.stop) }
    }
    // Games airing on copies of the same channel are folded into one, named through the copy index and the picks.
    val copies = Copies.index(
        channels.map { CopyChannel(it.id, original[it.id] ?: it.name, names[it.groupId], it.epgId) },
        app.copyLinks(fp),
    )
    val picks = app.copyPicks(fp)
    val parsed = SportsGames.of(programmes, now)
    val folded = SportsGames.folded(parsed, { copies.key(it.key) }, { picks[it] ?: it })
    val quiet = SportsGames.fillerChannels(programmes, now).take(12)  // quiet sports channels fill the screen
    val scored = SportsFeeds.enrich(folded, lens.store.feed, lens.store.leagues)
    // Showing all scores forces ScoreMode.On and leaves the other preferences as they are.
    val prefs = if (lens.allScores) lens.prefs.copy(ScoreMode.On) else lens.prefs
    val reveal = SportsSpoilers.apply(scored, prefs, lens.revealed, now, lens.store.tape) { game ->
        sportsViewDelay(lens, game)
    }
    // Confirm motorsport sessions, then sort the games for watching.
    val games = SportsGames.inWatchOrder(SportsGames.confirmMotorsport(reveal, lens.store.motorsport, now), now)
    // The channels of unconfirmed games join the filler channels, each channel once.
    val unconfirmed = games.filter { it.unconfirmed }
    val filler = (quiet + unconfirmed.flatMap { it.airings.map { a -> a.channel } })
        .distinctBy { it.key }
    val board = SportsBoard.build(games, now, startOfDay, startOfTomorrow, follows, filler)
    val catalogued = channels.associateBy { it.id }
    // Tunable channels: those airing a game, plus the filler channels, as far as the lineup has them.
    val reachable = games.flatMap { it.airings }
        .mapNotNull { catalogued[it.channel.key] } + filler.mapNotNull { catalogued[it.key] }
    return SportsView(board, reachable.associateBy { it.id }, games, lens.store.stale(now))
}

/** Keys of the games already reminded of. */
private val reminded = HashSet<String>()

/** Remind of games starting within a day that a follow wants reminders for. */
fun remindFollowed(app: AppState, sports: SportsView) {
    val want = app.library.sportsFollows().filter { it.remind }
    // No follow wants reminders, so the board is not scanned.
    if (want.isEmpty()) return
    val now = nowMillis() / 1000
    for (game in sports.board.games) {
        // Only games starting after now and at most 86,400 s (24 h) ahead qualify; a game already
        // started, or a replay, is never reminded.
        if (game.start <= now || game.start > now + 86_400 || game.isReplay) continue
        // The add runs last, so a game is marked only when it is reminded; one skipped for another
        // reason is checked again on the next call.
        if (want.none { it.matches(game) } || hasReminder(app, game) || !reminded.add(game.key)) continue
        remind(app, sports, game, on = true, say = false)
    }
}

/** A reminder already set — for this game or any of its airings. */
fun hasReminder(app: AppState, game: SportsGame): Boolean =
    game.airings.any { app.library.hasReminder(it.channel.key, it.start) } ||
        app.library.hasReminder(TimeOnly.id(game.title), game.start)
