/*
 * Draws the sports column: a title, then either a notice that the board is off or a find row
 * followed by a scrolling list of the board's sections, groups and games, with missed finals at
 * the end. State comes from app.sports as a flow, so the column redraws whenever it emits. The key
 * from app.topKeyFor drives both focus and scrolling: whenever it changes, focus moves to the
 * element registered under it and the list goes back to its first row. FocusLadder wraps the
 * content, scrolls the list as focus moves and sends Back to the browse route.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.words.W

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SportsColumn(app: AppState, 
                          modifier: Modifier) {
    // Collecting here makes every new sports value recompose the whole column; now is read once
    // per composition, so game rows share one clock value.
    val sports by app.sports.collectAsState()
	val now = app.nowWallMs
	// The user's followed entities, flattened.
	val follows = remember(sports.followed) { sports.followed.flattenFollows() }
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // With no top key the empty string stands in, and the effects below do nothing with it.
    val top = app.topKeyFor("sports") ?: ""
    LaunchedEffect(top) {
        // Focus is requested inside runCatching, so a failed request is dropped rather than
        // crashing the effect; if there is no client or no requester for the key, nothing happens.
        client()?.focusRequester(top)?.let { runCatching { it.requestFocus() } }
    }
    // This runs again each time the top key changes, so a new non-empty key puts the list back at
    // its first row without animation.
    LaunchedEffect(top) { if (top.isNotEmpty()) state.scrollToItem(0) }
    // The scroll callback starts an animated scroll on the remembered scope, not inside
    // composition; onBack returns true to mark Back as handled after navigating.
    FocusLadder(
        "sports", top, state, { k -> scope.launch { state.animateScrollToItem(k) } },
        onBack = { app.navigate(Route.BROWSE); true }, modifier = modifier
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, start = 72.dp, end = 72.dp, bottom = 20.dp)
        ) {
            Txt(
                W.nav.sports, Hq.Type.title,
                Modifier.padding(bottom = 8.dp)
            )
            HairlineDivider()
            if (!app.showSports.value) {
                // The board is off: only the find row and a notice.
                FindRow(app, target = FindTarget.Game, modifier = Modifier.padding(start = 10.dp).fillMaxWidth())
                Txt(
                    W.sports.OFF, Hq.Type.body,
                    Hq.Colors.textTertiary,
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    center = true
                )
            } else Column(Modifier.fillMaxWidth()) {
                FindRow(app, target = FindTarget.Game, modifier = Modifier.padding(start = 10.dp).fillMaxWidth())
                // Only the counts are read here; the list below walks the sections themselves.
                val visibleSectionCount = sports.board.sections.size
                val hasMissed = sports.missed.isNotEmpty()
                // The list shows when the board has sections or there are missed finals. With
                // neither, the empty notice appears.
                when {
        // One section or one missed final is enough to show the list, even if the other is empty.
        visibleSectionCount > 0 || hasMissed -> LazyColumn(state = state, modifier = Modifier.fillMaxWidth()) {
                        // Following: the user's follows as one caption line.
                        if (follows.isNotEmpty()) {
                            item(key = "following") {
                                // Follows are joined with " · "; a game follow joins its non-blank
                                // sides with " @ ", so away "Owls" and home "" gives just "Owls",
                                // while both names give "Owls @ Hawks".
                                Txt(W.library.following(
                                    follows.joinToString(" · ") { f ->
                                        when (f) {
                                            is SportsFollow.Team -> f.name
                                            // Blank team names are skipped.
                                            is SportsFollow.Game -> listOf(f.away, f.home)
                                                .filter { it.isNotBlank() }
                                                .joinToString(" @ ")
                                            is SportsFollow.League -> f.name
                                        }
                                    }),
                                    Hq.Type.caption,
                                    Modifier.padding(start = 10.dp, top = 4.dp, bottom = 4.dp)
                                )
                            }
                        }
                        // Each section: a title, then its groups with their games.
                        for (section in sports.board.sections) {
                            // Lazy list keys must be unique, so section titles must differ from
                            // each other; Locale.ROOT keeps the uppercasing the same whatever the
                            // device language.
                            item(key = "s-${section.title}") {
                                Txt(
                                    section.title.uppercase(Locale.ROOT), Hq.Type.caption,
                                    Modifier.padding(start = 10.dp, top = 14.dp, bottom = 2.dp),
                                    Hq.Colors.textTertiary
                                )
                            }
                            for (group in section.groups) {
                                // Group keys include the section title, so the same group title
                                // can appear in two sections, but not twice in one section.
                                item(key = "g-${section.title}-${group.title}") {
                                    Txt(
                                        group.title, Hq.Type.callout,
                                        Modifier.padding(start = 10.dp, top = 8.dp, bottom = 2.dp),
                                        if (group.following) Hq.Colors.accent else Hq.Colors.textSecondary
                                    )
                                }
                                // Game keys are prefixed with the section title, so one game may
                                // appear in several sections; within a section each game key must
                                // occur only once.
                                items(group.games, key = { "${section.title}-${it.key}" }) { game ->
                                    GameRow(
                                        game,
                                        team = group.team,
                                        last = group.title,
                                        isEnded = sports.isEnded,
                                        isLive = sports.isLive,
                                        followed = sports.followed,
                                        now = now,
                                        scheduledMs = sports.scheduledAtMs,
                                        app = app
                                    )
                                }
                            }
                        }
                        // Missed finals, after the board.
                        item(key = "missed") {
                            // This item is added whenever the list shows, whether or not there are
                            // missed finals.
                            MissedRows(app)
                        }
                    }
        // This branch is reached only when there are no sections and no missed finals, so the
        // empty notice shows then.
        !hasMissed -> Txt(
            W.sports.EMPTY, Hq.Type.body,
            Hq.Colors.textSecondary,
            Modifier.fillMaxWidth().padding(top = 24.dp),
            center = true
        )
                }
            }
        }
    }
}
