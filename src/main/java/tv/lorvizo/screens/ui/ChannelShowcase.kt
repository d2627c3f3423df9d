/*
 * Shows a channel's current programme (title, time range, minutes left, category and description)
 * and the next programme's start and title, beside a fixed-size tile holding the channel logo.
 * Both programmes come from one nowNext lookup on the catalog, which defaults to the app's own.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

// Channel showcase card: the channel's current and next programmes beside its logo or programme image.
@Composable
internal fun ChannelShowcase(app: AppState, channel: SourceChannel, source: Catalog = app.catalog) {
    // Either half may be null, and each is handled on its own below.
    val (now, next) = source.nowNext(channel.id)
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Txt(w.home.liveOn(channel.name), Hq.Type.caption, color = Hq.Colors.accent)
            Txt(now?.title ?: channel.name, Hq.Type.largeTitle, maxLines = 2)
            if (now != null) {
                // Programme times are in seconds, so nowMillis is divided by 1000. A stop 150
                // seconds away gives 2 minutes left by integer division, and an already ended
                // programme shows 0. listOfNotNull drops a missing category before joining.
                Txt(listOfNotNull("${time(now.start)} – ${time(now.stop)}", w.home.minutesLeft(((now.stop - nowMillis() / 1000) / 60).coerceAtLeast(0)), now.category).joinToString("  ·  "), Hq.Type.callout)
                now.description?.let { Txt(it, Hq.Type.body, color = Hq.Colors.textSecondary, maxLines = 3) }
            } else {
                Txt(w.common.noGuideInformation, Hq.Type.callout)
            }
            // The next line still appears when there is no current programme.
            next?.let { Txt(w.live.next(time(it.start), it.title), Hq.Type.callout, maxLines = 1) }
        }
        Box(
            Modifier.size(210.dp, 140.dp).background(Hq.Colors.surfaceRaised, Hq.Shapes.card),
            contentAlignment = Alignment.Center,
        ) {
            // Guide programmes carry no image, so the channel logo stands in.
            ChannelLogo(channel, 100.dp)
        }
    }
}
