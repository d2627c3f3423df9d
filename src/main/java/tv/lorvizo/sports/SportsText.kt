package tv.lorvizo.sports

import tv.lorvizo.words.w

/**
 * The words the sports layer shows: the current words where they have the text, and English for
 * the few texts (days, sports, postponed) they do not have yet.
 */
internal object SportsText {
    val live: String get() = w.common.live
    val onNow: String get() = w.common.onNow
    val final: String get() = w.library.gameFinal
    val postponed: String get() = "Postponed"
    val today: String get() = "Today"
    val tomorrow: String get() = "Tomorrow"
    fun inMinutes(minutes: Long): String = w.home.inMinutes(minutes)
    fun inHours(hours: Long): String = w.home.inHours(hours)

    fun sport(s: Sport): String = when (s) {
        Sport.Football -> "Football"
        Sport.Basketball -> "Basketball"
        Sport.AmericanFootball -> "American football"
        Sport.IceHockey -> "Ice hockey"
        Sport.Baseball -> "Baseball"
        Sport.Tennis -> "Tennis"
        Sport.Cricket -> "Cricket"
        Sport.Rugby -> "Rugby"
        Sport.Golf -> "Golf"
        Sport.Motorsport -> "Motorsport"
        Sport.Combat -> "Fights"
        Sport.Cycling -> "Cycling"
        Sport.Other -> "Sport"
    }
}
