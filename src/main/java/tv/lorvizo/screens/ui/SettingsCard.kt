package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import tv.lorvizo.words.w

// SettingsCard, a titled card section that shows an optional
// header, a card-shaped content area and an optional caption note.
// Txt and SectionHeader are declared elsewhere in this file.
@Composable
fun SettingsCard(title: String? = null, note: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column {
        // Only null skips the header; an empty title still renders one.
        if (title != null) SectionHeader(title)
        // Clip comes before background so the surface colour is painted inside the card shape; in
        // the other order the corners would stay square.
        Column(
            Modifier.fillMaxWidth().clip(Hq.Shapes.card).background(Hq.Colors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
        // The note is capped at four lines.
        if (note != null) Txt(note, Hq.Type.caption, Modifier.padding(start = 4.dp, top = 6.dp), lines = 4)
    }
}

/** An empty card's hint: a large [symbol] and a line or two of [text]. */
@Composable
fun EmptyHint(symbol: String, text: String) {
    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(symbol, Hq.Type.largeTitle)
        Txt(text, Hq.Type.callout, lines = 3)
    }
}

/** A button to the playlist settings, under a message that needs them. */
@Composable
fun SettingsLink(app: AppState) = PillButton(w.common.settings, {
    app.settingsSection = "Playlists"
    app.page = Page.Settings
}, primary = false)
