package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/**
 * Persists the parental PIN from the VOD-category lock keypad and, while the caller still owns
 * the keypad, marks [group] as locked.
 */
internal class VodGroupPinSetter(
    private val owned: () -> Boolean,
    private val app: AppState,
    private val kind: VodKind,
    private val group: VodGroups.Group,
) : suspend (String) -> String? {
    override suspend fun invoke(pin: String): String? {
        // Nothing is saved once the keypad is no longer owned.
        if (!owned()) return w.common.tryAgain
        val err = app.parental.set(pin, null)
        if (err != null) {
            return err
        }
        // Saving suspends, so ownership is rechecked; a keypad lost meanwhile keeps the saved PIN
        // but leaves the group unlocked.
        if (!owned()) return w.common.tryAgain
        app.markVodGroup(kind, group.id) { m -> m.copy(locked = true) }
        return null
    }
}
