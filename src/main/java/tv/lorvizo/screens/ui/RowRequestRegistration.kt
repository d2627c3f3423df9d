/*
 * Keeps the shared cursor-to-requester map in step with composed rows: each row's requester is
 * stored under its cursor on entry and removed on disposal.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

/** Registers a row's focus requester and unregisters it when the row is disposed. */
internal class RowRequestRegistration(
    private val requests: MutableMap<GroupBrowserState.Cursor, FocusRequester>,
    private val rowToken: GroupBrowserState.Cursor,
    private val request: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // If two rows share a cursor, the later one overwrites the entry, and either row's
        // disposal removes it.
        requests[rowToken] = request
        return object : DisposableEffectResult {
            override fun dispose() {
                requests.remove(rowToken)
            }
        }
    }
}
