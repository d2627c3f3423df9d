/*
 * Renders a glass panel listing recently watched channels as a row of equal-width cards, followed
 * by a watching hint at its end edge. Recents come from AppState, and each card's caption comes
 * from the catalog's now/next lookup. The `at` index picks which card is drawn as focused. Clicks
 * and menu clicks on a card go back to AppState.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

// Lays out the recently watched channels with their current programmes.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecentFooter(app: AppState, at: Int, playing: SourceChannel, modifier: Modifier) {
    // Collecting the guide flow makes the panel recompose on new guide data, and the value also
    // serves as a remember key below.
    val guide by app.catalog.guide.collectAsState()
    val recents = app.recentChannels()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Hq.Shapes.panel)
            .background(Hq.Colors.glass)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Txt(w.player.recentChannels, Hq.Type.callout, color = Hq.Colors.textSecondary)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A card is highlighted only when its index equals `at`, so an out-of-range `at`
            // leaves every card plain.
            recents.forEachIndexed { i, c ->
                val getsFocus = i == at
                // Keyed on guide and channel id so the lookup reruns only when either changes;
                // `first` is the current programme, and a null falls back to an empty caption.
                val now = remember(guide, c.id) { app.catalog.nowNext(c.id).first }
                // Click and menu handlers are remembered per app and channel, so each card keeps
                // the same lambda across recompositions.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(Hq.Shapes.card)
                        .background(
                            if (getsFocus) Hq.Colors.surfaceRaised
                            else Hq.Colors.surface,
                        )
                        .border(
                            if (getsFocus) 2.dp else 1.dp,
                            if (getsFocus) Hq.Colors.accent else Hq.Colors.hairline,
                            Hq.Shapes.card,
                        )
                        .onClick(onClick = remember(app, c) { { app.watchRecent(c) } })
                        .menuClick(onMenu = remember(app, c) { { app.openWatchingChannelMenu(c) } })
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    ChannelLogo(channel = c, size = 30.dp)
                    Txt(c.name, Hq.Type.callout, maxLines = 1)
                    // The playing channel shows the watching label in the accent colour instead of
                    // its programme title.
                    Txt(
                        if (c.id == playing.id) w.player.watching else now?.title ?: "",
                        Hq.Type.caption,
                        color = if (c.id == playing.id) Hq.Colors.accent
                        else Hq.Colors.textTertiary,
                        maxLines = 1,
                    )
                }
            }
            // Fills unused slots so each card stays one eighth wide, e.g. 3 recents add 5 spacers,
            // and 8 or more add none.
            repeat((8 - recents.size).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
        }
        WatchingHint(
            app,
            paused = app.live.paused.value as Boolean,
            card = true,
            modifier = Modifier.align(Alignment.End),
        )
    }
}
