package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.lorvizo.controls.Hints
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.SourceChannel

// Item content for the kept reminders lane: one tile per reminder, with a hint
// that depends on whether the reminder has already started.
internal class HomeReminderItemContent(
    val items: List<Any?>,
    val byId: Map<String, SourceChannel>,
    val app: AppState,
    val focused: (HomeFocus) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a Library.Reminder throws ClassCastException here.
        val r = items[index] as Library.Reminder
        // A start time equal to now already counts as started.
        val hint = Hints.reminder(r.startMs <= nowMillis(), false)
        val onActivate = remember(byId, r, app) { ReminderTrigger(byId, r, app) }
        // Keyed on r only, so focused stays as captured on first composition.
        val onFocus = remember(r) { ReminderFocus(r, focused) }
        Tile(onActivate, onFocus, hint = hint) { ReminderContent(r) }
    }
}
