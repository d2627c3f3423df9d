/*
 * Draws a full-size centred panel that stacks a title, an optional width-capped detail block and
 * caller-supplied content in one column.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Centred state panel: a title, optional detail text and a content slot below them. */
@Composable
fun Message(
    title: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The box fills all space the modifier allows, so the column is centred in the whole area.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Txt(title, Hq.Type.title)
            // The 6 dp gap exists only alongside detail, so a null detail puts the title directly
            // above the 14 dp gap.
            if (detail != null) {
                Spacer(Modifier.height(6.dp))
                // The 460 dp cap makes long detail wrap instead of spanning wide screens.
                Box(Modifier.widthIn(max = 460.dp), contentAlignment = Alignment.TopStart) {
                    Txt(detail, Hq.Type.callout, lines = 3)
                }
            }
            // This gap is added even when content is the empty default.
            Spacer(Modifier.height(14.dp))
            // Runs in ColumnScope, so its children stack below the text.
            content()
        }
    }
}
