package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

@Suppress("ComplexCondition")

/**
 * The quick menu of a group: the [MenuHeader] names the group and notes your provider's name for it
 * (when that differs from the name we show) and that marks are shared with everyone; then rename,
 * reorder up/down, hide, and lock / unlock.
 */
@Composable
internal fun ColumnScope.vodGroupMenuItems(
    g: VodGroups.Group, onRename: () -> Unit,
    index: Int, app: AppState, kind: VodKind, shown: List<VodGroups.Group>,
    owned: () -> Boolean, onDismiss: () -> Unit,
) {
    // The provider's name is dropped by listOfNotNull when it equals the shown title, so no empty
    // part or stray separator is left.
    MenuHeader(
        title = g.title,
        subtitle = listOfNotNull(
            g.providerTitle.takeIf { it != g.title }?.let(w.library::fromYourProvider),
            w.library.forEveryoneEveryScreen,
        ).joinToString("  ·  "),
    )
    MenuDivider()
    MenuItem(w.common.renameGroup, Icons.Rounded.Edit, action = vodGroupMenuDone(owned, onDismiss, onRename))
    // Keying on shown and index rebuilds the action when the list changes, so a move never runs
    // with a stale position.
    if (index > 0) MenuItem(w.common.moveUp, Icons.Rounded.ArrowUpward, action = vodGroupMenuDone(owned, onDismiss, remember(app, kind, shown, index) { { app.moveVodGroup(kind, shown, index, -1) } }))
    // Move down is offered only for rows 0 up to the second-to-last; with 5 shown rows that is
    // 0–3. A negative index gets neither move.
    if (index in 0 until shown.lastIndex) MenuItem(w.common.moveDown, Icons.Rounded.ArrowDownward, action = vodGroupMenuDone(owned, onDismiss, remember(app, kind, shown, index) { { app.moveVodGroup(kind, shown, index, +1) } }))
    MenuItem(
        w.common.hideForEveryone, Icons.Rounded.VisibilityOff,
        action = vodGroupMenuDone(owned, onDismiss, remember(app, kind, g) { { app.markVodGroup(kind, g.id) { hiddenMarks(it) } } }),
    )
    // Unlocking always asks for the current PIN before anything changes.
    if (g.locked) {
        MenuItem(
            w.common.removeLock, Icons.Rounded.LockOpen,
            action = vodGroupMenuDone(owned, onDismiss, remember(app, owned, kind, g) {
                { app.askPin = AppState.PinAsk(w.common.pinToRemoveLock, check = VodGroupMenuAction(app, kind, g, owned)) }
            }),
        )
    } else {
        // Without a parental PIN yet, locking first asks to choose one.
        MenuItem(
            w.common.lockWithPin, Icons.Rounded.Lock,
            action = vodGroupMenuDone(owned, onDismiss, remember(app, kind, g, owned) {
                {
                    // With a PIN already set the group is marked locked at once; otherwise the
                    // new-PIN prompt comes first and hands on to vodGroupMenuNewPin.
                    if (app.parental.state.hasPin) app.markVodGroup(kind, g.id) { lockedMarks(it) }
                    else app.newPin = AppState.NewPin(w.common.chooseParentalPin, VodGroupPinSetter(owned, app, kind, g))
                }
            }),
        )
    }
}

// ───── Browse (movies / series) ─────────────────────────────────────────────

/** The line a Continue card shows: the together marks' caption, else the plain continue subtitle. */
private fun browseCaption(marks: TogetherMarks, p: Library.Place): String? =
    marks.caption(p.item, p.fp, continueSubtitle(p)) ?: continueSubtitle(p)

@Composable
private fun ColumnScope.browseTryAgain(app: AppState) {
    PillButton(w.common.tryAgain, remember(app) { { app.catalog.retryFailed(true) } })
}
