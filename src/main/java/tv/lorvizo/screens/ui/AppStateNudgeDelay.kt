/*
 * Suspending step that calls player.nudgeSubtitles(byMs) only when
 * appState.subtitleOwnerCurrent(owner) is true at call time, and returns null otherwise.
 */
package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope

internal class AppStateNudgeDelay(
    private val appState: AppState,
    private val owner: AppState.OptionsOwner,
    private val byMs: Long,
) : suspend (CoroutineScope) -> Long? {
    override suspend fun invoke(scope: CoroutineScope): Long? = if (appState.subtitleOwnerCurrent(owner)) appState.player.nudgeSubtitles(byMs) else null
}
