package tv.lorvizo.sports

/** The words the sports layer shows. */
internal object SportsText {
    val live: String get() = "Live"
    val onNow: String get() = "On now"
    val final: String get() = "Final"
    val postponed: String get() = "Postponed"
    val today: String get() = "Today"
    val tomorrow: String get() = "Tomorrow"
    fun inMinutes(minutes: Long): String = "in $minutes min"
    fun inHours(hours: Long): String = "in $hours h"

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
