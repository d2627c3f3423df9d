/*
 * Routes every choice made on the player options sheet into AppState through two paths. commit and
 * open both first ask AppState whether the owner captured for the sheet is still valid, and do
 * nothing if it is not. commit runs the chosen action, then either dismisses the sheet or returns
 * a sub-page to the main page; open only switches the page. mainRowAction maps each row id to one
 * of these paths, while the track, picture, quality and sleep handlers each wrap one AppState call
 * in commit. The private one-line wrappers only read or write the Compose state holders passed to
 * them and keep no state of their own.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import tv.lorvizo.controls.OptionsRows
import tv.lorvizo.player.SleepTimer
import tv.lorvizo.screens.player.PictureMode
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

// Small helpers that read and write player state held in Compose state objects,
// the commit and open actions for the options pages, and the click handlers for
// option rows and tracks.
private fun positionValue(position: State<Long>): Long = position.value

private fun behindValue(behind: State<Long?>): Long? = behind.value

/**
 * The track list and its Int are read and replaced as one Pair, so a write never updates one
 * without the other.
 */
private fun audioTracks(audio: MutableState<Pair<List<VideoEngine.Track>, Int>>) = audio.value
private fun setAudioTracks(audio: MutableState<Pair<List<VideoEngine.Track>, Int>>, value: Pair<List<VideoEngine.Track>, Int>) {
    audio.value = value
}

private fun subtitleTracks(subtitles: MutableState<Pair<List<VideoEngine.Track>, Int>>) = subtitles.value
private fun setSubtitleTracks(subtitles: MutableState<Pair<List<VideoEngine.Track>, Int>>, value: Pair<List<VideoEngine.Track>, Int>) {
    subtitles.value = value
}

/**
 * Uses longValue, the primitive accessor of MutableLongState, so the number is not boxed on read
 * or write.
 */
private fun nowMs(nowMs: MutableLongState): Long = nowMs.longValue
private fun setNowMs(nowMs: MutableLongState, value: Long) {
    nowMs.longValue = value
}

private fun streamFacts(facts: MutableState<VideoEngine.StreamFacts?>) = facts.value
private fun setStreamFacts(facts: MutableState<VideoEngine.StreamFacts?>, value: VideoEngine.StreamFacts?) {
    facts.value = value
}

/** Makes one player action target the item whose options sheet is still on screen. */
internal fun commit(
    app: AppState,
    owner: AppState.OptionsOwner,
    onDismiss: () -> Unit,
    closeOptions: Boolean = false,
    action: () -> Unit,
) {
    // When the owner check fails, the action, the dismissal and the page change are all skipped
    // together.
    if (!app.optionsOwnerValid(owner)) return
    action()
    // Example: picking a track on the Audio page runs the selection and then calls backToOptions.
    // The same commit made from Main leaves the page as it is. closeOptions = true dismisses the
    // sheet whatever the page.
    if (closeOptions) onDismiss() else if (app.watchingOptionsPage != AppState.OptionsPage.Main) app.backToOptions()
}

internal fun open(
    app: AppState,
    owner: AppState.OptionsOwner,
    page: AppState.OptionsPage,
) {
    // Unlike commit, this never calls onDismiss and runs no action.
    if (app.optionsOwnerValid(owner)) app.openOptionsPage(page)
}

/**
 * Keeps commit's default closeOptions = false, so confirming from the Number page leads back to
 * the main page.
 */
internal fun numberGo(
    app: AppState,
    owner: AppState.OptionsOwner,
    onDismiss: () -> Unit,
) = commit(app, owner, onDismiss) { app.confirmOptionsNumber(owner) }

private fun isFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun setFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

/** What a row does when chosen, routed through the owner check.
 *  Unactionable rows say why instead. */
internal fun mainRowAction(
    row: OptionsRows.Row,
    app: AppState,
    id: OptionsRows.Id,
    channel: SourceChannel?,
    on: SourceProgramme?,
    owner: AppState.OptionsOwner,
    onDismiss: () -> Unit,
) {
    // Rows that cannot act never reach the owner check. Subtitles gets its own message, and every
    // other id gets the shared one.
    if (!row.actionable) {
        app.say(
            if (id == OptionsRows.Id.Subtitles) w.player.noneInThisStream
            else w.player.onlyOne
        )
        return
    }
    when (id) {
        OptionsRows.Id.StartOver -> commit(app, owner, onDismiss, closeOptions = true) {
            // These checks sit inside the action, so a null channel, a null programme or a
            // programme that is not replayable still dismisses the sheet but starts nothing.
            if (channel != null && on != null && app.replayable(channel, on)) app.watchOptionsFrom(owner, on)
        }
        OptionsRows.Id.BackToLive -> commit(app, owner, onDismiss) {
            app.goWatchingLive()
        }
        OptionsRows.Id.PreviousProgramme -> commit(app, owner, onDismiss) {
            // Steps of -1 and 1 keep the sheet open, so the row can be chosen again to move
            // further.
            app.stepProgramme(-1)
        }
        OptionsRows.Id.NextProgramme -> commit(app, owner, onDismiss) {
            app.stepProgramme(1)
        }
        OptionsRows.Id.NextEpisode -> commit(app, owner, onDismiss, closeOptions = true) {
            app.playNext()
        }
        OptionsRows.Id.Audio -> open(app, owner, AppState.OptionsPage.Audio)
        OptionsRows.Id.Subtitles -> open(app, owner, AppState.OptionsPage.Subtitles)
        OptionsRows.Id.Picture -> open(app, owner, AppState.OptionsPage.Picture)
        OptionsRows.Id.Quality -> open(app, owner, AppState.OptionsPage.Quality)
        OptionsRows.Id.SleepTimer -> open(app, owner, AppState.OptionsPage.Sleep)
        OptionsRows.Id.AddToFavourites, OptionsRows.Id.RemoveFromFavourites ->
            commit(app, owner, onDismiss) { channel?.let { app.toggleOptionsFavourite(owner, it) } }
        OptionsRows.Id.AddToMyList, OptionsRows.Id.RemoveFromMyList ->
            commit(app, owner, onDismiss) { app.toggleOptionsMyList(owner) }
        OptionsRows.Id.GoToChannel -> open(app, owner, AppState.OptionsPage.Number)
        OptionsRows.Id.AddScreen -> commit(app, owner, onDismiss, closeOptions = true) {
            app.addOptionsScreen(owner)
        }
        OptionsRows.Id.StreamDetails -> open(app, owner, AppState.OptionsPage.Details)
        OptionsRows.Id.SendFeedback -> commit(app, owner, onDismiss, closeOptions = true) {
            app.openFeedback()
        }
        OptionsRows.Id.FullScreen -> commit(app, owner, onDismiss, closeOptions = true) {
            app.toggleFullScreen()
        }
        // Both rows flip a flag in place and leave the sheet open.
        OptionsRows.Id.KeepOnTop -> commit(app, owner, onDismiss) { app.onTop = !app.onTop }
        OptionsRows.Id.PictureInPicture -> commit(app, owner, onDismiss) { app.pip = !app.pip }
    }
}

internal fun audioTrackAction(
    app: AppState,
    owner: AppState.OptionsOwner,
    track: VideoEngine.Track,
    onDismiss: () -> Unit,
) {
    commit(app, owner, onDismiss) {
        // This is the same call as subtitleTrackAction, except that it passes true.
        app.selectOptionsTrack(owner, track.id, true)
    }
}

internal fun subtitleTrackAction(
    app: AppState,
    owner: AppState.OptionsOwner,
    track: VideoEngine.Track,
    onDismiss: () -> Unit,
) {
    commit(app, owner, onDismiss) {
        app.selectOptionsTrack(owner, track.id, false)
    }
}

internal fun pictureModeAction(
    app: AppState,
    mode: PictureMode,
    owner: AppState.OptionsOwner,
    onDismiss: () -> Unit,
) {
    commit(app, owner, onDismiss) {
        app.pictureMode = mode
    }
}

internal fun qualityAction(
    app: AppState,
    owner: AppState.OptionsOwner,
    copyChannel: SourceChannel,
    onDismiss: () -> Unit,
) {
    commit(app, owner, onDismiss, closeOptions = true) {
        // Choosing a copy also dismisses the sheet.
        app.pickOptionsCopy(owner, copyChannel)
    }
}

internal fun sleepChoiceAction(
    app: AppState,
    choice: SleepTimer.Choice,
    owner: AppState.OptionsOwner,
    onDismiss: () -> Unit,
) {
    commit(app, owner, onDismiss) {
        // sleepEndOfThis is read when the choice is committed, not when the sheet was opened.
        app.setSleepTimer(choice, app.sleepEndOfThis())
    }
}

/** Adds no semantics properties. */
private fun SemanticsPropertyReceiver.noSemantics() {
}
