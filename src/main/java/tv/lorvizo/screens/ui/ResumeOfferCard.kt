/*
 * Shows a card offering to resume a recording part-way through, with one button that calls
 * app.acceptResume and one that sets app.resumeOffer to null to stay live. The same two actions
 * are also handed to WatchingQuestion. If neither is chosen, the card clears its own offer after
 * fifteen seconds.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.lorvizo.words.W

@Composable
internal fun ResumeOfferCard(app: AppState, offer: AppState.ResumeOffer, modifier: Modifier) {
    // Gets the same accept and decline lambdas as the buttons below, so both paths change state
    // the same way.
    WatchingQuestion(
        app, offer, W.player.resumeTheRecording,
        { app.acceptResume() },
        { app.resumeOffer = null },
    )

    // Auto-dismiss so it never lingers if ignored.
    LaunchedEffect(offer) {
        delay(15_000)
        // The identity check skips clearing when a different offer has replaced this one during
        // the delay. A new offer restarts this effect and its timer.
        if (app.resumeOffer === offer) app.resumeOffer = null
    }

    Column(
        modifier = modifier
            .widthIn(max = 420.dp)
            .clip(Hq.Shapes.panel)
            .background(Hq.Colors.glass)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Txt(offer.place.item.title, Hq.Type.headline, maxLines = 2)
        Spacer(Modifier.height(4.dp))
        Txt(
            W.player.partWayThrough(time(offer.play.start)),
            Hq.Type.callout, color = Hq.Colors.textSecondary, maxLines = 2,
        )
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton(W.player.resumeTheRecording, onClick = { app.acceptResume() })
            // Watching live only drops the offer.
            PillButton(W.player.watchLive, onClick = { app.resumeOffer = null }, primary = false)
        }
    }
}
