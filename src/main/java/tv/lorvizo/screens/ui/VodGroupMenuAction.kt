package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/**
 * Verifies the parental PIN, then marks the group. Returns an error message,
 * or null on success.
 *
 * @param owned re-read before verifying and again before marking; when it
 *        turns false the action stops with a retry message.
 */
internal class VodGroupMenuAction(
    val app: AppState,
    val kind: VodKind,
    val group: VodGroups.Group,
    val owned: () -> Boolean,
) : suspend (String) -> String? {

    override suspend fun invoke(pin: String): String? {
        if (!owned()) return w.common.tryAgain
        // A non-null verify result is the error message; it is returned and nothing is marked.
        return app.parental.verify(pin)
            ?: if (!owned()) {
                w.common.tryAgain
            } else {
                app.markVodGroup(kind, group.id) { it.copy(locked = false) }
                null
            }
    }
}
