/*
 * Calls player.loadSubtitles only if subtitleOwnerCurrent accepts this owner and request, and
 * returns true exactly when it did.
 */
package tv.lorvizo.screens.ui

import java.io.File

internal suspend fun AppState.loadSubtitlesIfCurrent(
    owner: AppState.OptionsOwner,
    request: Long,
    file: File,
): Boolean = if (!subtitleOwnerCurrent(owner, request)) {
    false
} else {
    player.loadSubtitles(file)
    true
}
