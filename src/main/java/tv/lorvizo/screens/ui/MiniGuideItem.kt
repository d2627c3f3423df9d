/*
 * Renders one programme row of a channel's mini guide in a lazy list, judging it on-air or past
 * against the fixed time nowS. invoke picks the programme by index, builds its tap action, hint
 * and content, and opens a context menu where the row is right-clicked.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.controls.Hints
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

class MiniGuideItem(
    private val items: List<SourceProgramme>,
    private val nowS: Long,
    private val app: AppState,
    private val channel: SourceChannel,
    private val row: AppState.LiveRow,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // The range is half-open, so a programme from 100 to 200 is on air at 199 but not at 200.
        val onAir = p.start <= nowS && p.stop > nowS
        // At 200 that same programme counts as past, so a row is never both on-air and past.
        val past = p.stop <= nowS
        // Position of the open context menu, or null while it is closed
        val menu = remember { mutableStateOf<IntOffset?>(null) }
        Box {
            ListRow(
                focuscolors = false,
                onClick = remember(onAir, app, row, past, channel, p) {
                    ProgrammeTapAction(onAir, app, row, past, channel, p)
                },
                modifier = Modifier.rightClick(onAt = remember { { at: IntOffset -> menu.value = at } }),
                alternate = onAir,
                hint = Hints.programme(onAir, past && app.replayable(channel, p)).ok,
                hintText = w.controls.more,
                // Called as a composable, not handed over as one: the class's invoke is the composable form only.
                content = { ProgrammeRowContent(p, past, app, channel, row, onAir).invoke(this) },
            )
            // Dismissing the menu sets the position back to null, which removes it from
            // composition.
            menu.value?.let { at ->
                ProgrammeMenu(app, row, p, at, remember { { menu.value = null } })
            }
        }
    }
}
