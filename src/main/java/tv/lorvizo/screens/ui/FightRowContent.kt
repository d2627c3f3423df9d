/*
 * Lays out one bout as the content of a list row: a fixed-width accent caption tag, then the
 * weight class (blank when null), then a middle section that takes the row's leftover width, then
 * the round count. The won function supplies the text placed before each fighter's name.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import tv.lorvizo.sports.FightBout

private class FightRowContent(
    private val tag: String,
    private val bout: FightBout,
    private val won: (Int) -> String,
    private val app: AppState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listRow: RowScope) {
        Txt(tag, Hq.Type.caption, Modifier.width(100.dp), color = Hq.Colors.accent)
        Txt(bout.weight ?: "", Hq.Type.caption, Modifier.width(110.dp), color = Hq.Colors.textTertiary)
        // Fighting line: fighter A vs fighter B with names + flags, winner ✓.
        Row(with(listRow) { Modifier.weight(1f) }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            bout.a.flagLogo?.let { Crest(app, it, 18.dp) }
            // Fighter A is number 1 and fighter B is number 2, so a winning A reads like "✓ Name
            // vs  ".
            Txt(won(1) + bout.a.name + "  vs  ", Hq.Type.body)
            bout.b.flagLogo?.let { Crest(app, it, 18.dp) }
            Txt(won(2) + bout.b.name, Hq.Type.body)
        }
        // Shown only when rounds is non-null, e.g. 3 renders as "3 rd".
        bout.rounds?.let { Txt("$it rd", Hq.Type.caption, color = Hq.Colors.textTertiary) }
    }
}
