/*
 * Toggles sports reminders in app.library and leaves a toast text in app.sportsNote. remindAnyway
 * keys a reminder on the title alone, while remind ties it to a concrete channel airing;
 * cancelling in remind clears the title-keyed entry and each airing whose channel is known.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.TimeOnly
import tv.lorvizo.words.w

fun remindAnyway(app: AppState, target: FindTarget) {
    val key = TimeOnly.id(target.title)
    // An existing reminder at this key and start is cancelled, otherwise one is set, so repeated
    // calls toggle it.
    if (app.library.hasReminder(key, target.start)) {
        app.library.setReminder(key, "", target.title, target.start, target.stop, false)
        app.sportsNote = w.library.reminderCancelledToast
    } else {
        app.library.setReminder(key, "", target.title, target.start, target.stop, true)
        app.sportsNote = w.library.reminderSetToast(dayAndTime(target.start), w.library.sportsChannelsRow)
    }
}

fun remind(app: AppState, sports: SportsView, game: SportsGame, on: Boolean, say: Boolean = true) {
    if (!on) {
        app.library.setReminder(TimeOnly.id(game.title), "", game.title, game.start, game.stop, false)
        for (air in game.airings) {
            val ch = sports.channels[air.channel.key]
            if (ch != null) app.library.setReminder(ch.id, ch.name, air.title, air.start, air.stop, false)
        }
        if (say) app.sportsNote = w.library.reminderCancelledToast
        return
    }
    // Remind on the first airing whose channel is available
    val air = game.airings.firstOrNull { sports.channels[it.channel.key] != null } ?: return
    // getValue cannot throw here, because firstOrNull already found this key in channels.
    val ch = sports.channels.getValue(air.channel.key)
    app.library.setReminder(ch.id, ch.name, air.title, air.start, air.stop, true)
    app.log.add("reminder set: ${air.title} on ${ch.name} at ${time(air.start)}")
    if (say) app.sportsNote = w.library.reminderSetToast(dayAndTime(air.start), ch.name)
}

fun sportsWhen(game: SportsGame, now: Long): String {
    if (game.isOn(now)) return w.common.live
    // When airLabel returns null, the game's own start is shown as day and time.
    return game.airLabel(now) ?: dayAndTime(game.start)
}
