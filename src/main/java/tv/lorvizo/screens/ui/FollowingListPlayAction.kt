/*
 * Acts as a click handler for a followed entry, either starting the game or handing the follow to
 * openDelegate.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.SportsFollow

internal class FollowingListPlayAction(
    playing: Boolean,
    app: AppState,
    sports: SportsView,
    channel: SourceChannel?,
    follow: SportsFollow,
    openDelegate: MutableState<SportsFollow?>,
) : () -> Unit {
    var playing = playing
    var app = app
    var sports = sports
    var channel = channel
    var follow = follow
    var openDelegate = openDelegate

    override fun invoke() {
        // channel must be non-null whenever playing is true, or the !! throws.
        if (playing) app.playGame(sports, channel!!)
        else openDelegate.value = follow
    }
}
