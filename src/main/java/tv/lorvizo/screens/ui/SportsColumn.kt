package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.ListScrollbar
import tv.lorvizo.words.w

@Composable
fun SportsColumn(app: AppState, modifier: Modifier) {
    // Read so the column recomposes when the guide or the upcoming sports change.
    app.catalog.guide.collectAsState().value
    app.catalog.sportsAhead.collectAsState().value
    val sports = app.sports()
    val follows = app.library.sportsFollows()
    // Whole seconds since the epoch, with the remainder dropped, e.g. 1_700_000_123_456 ms becomes
    // 1_700_000_123.
    val now = nowMillis() / 1000
    Column(
        modifier
            .background(Hq.Colors.surface)
            .padding(vertical = 8.dp),
    ) {
        // The way into the picker of teams and leagues to follow.
        Box(Modifier.padding(start = 10.dp, bottom = 6.dp)) { SmallButton(w.dialogs.followTitle) { app.pickingSports = true } }
        // Load the missed past results again whenever the catalog source changes.
        LaunchedEffect(app.catalog.sourceFp) { app.loadMissedPast() }
        val loadingGuide by app.catalog.guideLoading.collectAsState()
        // The empty message shows only when both the board and the missed cards are empty.
        if (sports.board.isEmpty() && app.missed().cards.isEmpty()) {
            // While the guide is still loading, say so instead of showing the empty message.
            if (loadingGuide) GuideLoadingMessage()
            else Message(w.library.noGamesNow, w.library.sportsGathers)
        } else {
            val listState = rememberLazyListState()
            // Jump to the end of the list when the app asks for it.
            LaunchedEffect(app.sportsListScrollToEnd) {
                // An index past the last item is clamped to the last one, so this lands at the end
                // without knowing the item count.
                if (app.sportsListScrollToEnd) listState.scrollToItem(Int.MAX_VALUE)
            }
            // Weight gives the list the column's remaining height, which the scrollbar then fills.
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 10.dp, end = 10.dp, bottom = 96.dp),
                ) {
                    sportsColumnItems(follows, sports, app, now, this)
                }
                ListScrollbar(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }
}
