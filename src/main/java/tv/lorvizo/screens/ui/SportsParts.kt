package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.lorvizo.lineup.LogoRules
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.F1Session
import tv.lorvizo.sports.F1Sessions
import tv.lorvizo.sports.FightCard
import tv.lorvizo.sports.FightSegment
import tv.lorvizo.sports.FindTarget
import tv.lorvizo.sports.MotorsportAnswer
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.OkAction
import tv.lorvizo.sports.ResultsRule
import tv.lorvizo.sports.Sport
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsGame
import tv.lorvizo.sports.SportsGames
import tv.lorvizo.sports.SportsLogos
import tv.lorvizo.sports.SportsOk
import tv.lorvizo.words.w
import kotlin.math.abs

/** An ARGB value (0xAARRGGBB), as the sports package gives colours, as a colour. */
fun argb(value: Long): Color = Color(value)

/**
 * A team's crest (a league's with [isLeague]) at [size]: the logo once it has loaded; until then,
 * or without one, a round badge with the team's abbreviation, or the name's initials for a league
 * or when [monogram] is asked for. A team with neither keeps its place empty so rows stay aligned.
 */
@Composable
fun TeamCrest(
    app: AppState,
    path: String?,
    name: String,
    abbr: String?,
    size: Dp,
    sport: Sport? = null,
    monogram: Boolean = false,
    isLeague: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val url = remember(path) { SportsLogos.url(app.account.base, path) }
    val bmp = rememberLogo(url)
    // Screen readers hear the name and the sport.
    val described = modifier.semantics { contentDescription = listOfNotNull(name, sport?.label).joinToString(", ") }
    if (url != null && bmp != null) {
        CrestPicture(bmp, url, size, described)
        return
    }
    val text = abbr?.takeIf { it.isNotBlank() } ?: if (monogram || isLeague) LogoRules.monogram(name) else null
    Box(
        described.size(size).clip(CircleShape).background(if (text == null) Color.Transparent else Hq.Colors.surfaceRaised),
        contentAlignment = Alignment.Center,
    ) {
        if (text != null) Txt(text.take(4), Hq.Type.caption.copy(fontSize = (size.value * 0.3f).sp), color = Hq.Colors.textSecondary)
    }
}

/** Stands where a score is kept from view: a small pill with a crossed-out eye. */
@Composable
fun HiddenScoreMark(modifier: Modifier = Modifier) {
    Box(
        modifier.clip(Hq.Shapes.pill).background(Hq.Colors.surfaceRaised).padding(horizontal = 8.dp, vertical = 3.dp)
            .semantics { contentDescription = w.library.scoreHidden },
    ) {
        Icon(Icons.Rounded.VisibilityOff, 14.dp, Hq.Colors.textTertiary)
    }
}

/** A channel's logo plate; a channel the lineup no longer has shows the [name]'s monogram. */
@Composable
fun ChannelArtwork(channel: SourceChannel?, name: String, size: Dp) =
    ChannelLogo(channel ?: SourceChannel("", name), size)

/** A reminder is set for this game, by title or on one of its airings. */
internal fun AppState.hasReminder(game: SportsGame): Boolean = hasReminder(this, game)

/**
 * The sports column's list: the follows in one line, then each section's groups with their games,
 * the quiet sports channels, and the games missed.
 */
internal fun sportsColumnItems(follows: List<SportsFollow>, sports: SportsView, app: AppState, now: Long, scope: LazyListScope) = with(scope) {
    if (follows.isNotEmpty()) item(key = "following") {
        Txt(w.library.following(follows.joinToString(" · ") { it.name }), Hq.Type.caption, Modifier.padding(start = 10.dp, top = 4.dp, bottom = 4.dp))
    }
    for (section in sports.board.sections) {
        item(key = "s-${section.title}") {
            Txt(section.title.uppercase(), Hq.Type.caption, Modifier.padding(start = 10.dp, top = 14.dp, bottom = 2.dp), Hq.Colors.textTertiary)
        }
        for (group in section.groups) {
            item(key = "g-${section.title}-${group.title}") {
                Txt(
                    group.title, Hq.Type.callout, Modifier.padding(start = 10.dp, top = 8.dp, bottom = 2.dp),
                    if (group.following) Hq.Colors.accent else Hq.Colors.textSecondary,
                )
            }
            // A league's group is titled by its league, so only a followed team's games name theirs.
            // The key leaves the group's title out: it changes as the league's name comes in, which
            // would make the row anew and close its open menu.
            items(group.games, key = { "${section.title}-${it.key}" }) { game ->
                GameRow(app, sports, game, now, showLeague = group.following)
            }
        }
    }
    val quiet = sports.fillerChannels
    if (quiet.isNotEmpty()) {
        item(key = "filler") {
            Txt(w.library.sportsChannelsRow.uppercase(), Hq.Type.caption, Modifier.padding(start = 10.dp, top = 14.dp, bottom = 2.dp), Hq.Colors.textTertiary)
        }
        items(quiet, key = { "filler-${it.id}" }) { c ->
            ListRow(app.live.channel?.id == c.id, false, { app.playGame(sports, c) }) {
                ChannelArtwork(c, c.name, 24.dp)
                Txt(c.name, Hq.Type.body)
            }
        }
    }
    item(key = "missed") { Column { MissedRows(app) } }
}

/** One weekend session's cells: its day and time, its name (marked while live), where it probably airs, a bell once reminded. */
@Composable
internal fun F1SessionCells(row: RowScope, s: F1Session, channelHint: String?, reminded: Boolean) = with(row) {
    val live = s.status == "live"
    Txt(dayAndTime(s.start), Hq.Type.callout, Modifier.width(110.dp), if (live) Hq.Colors.accent else Hq.Colors.textSecondary)
    Column(Modifier.weight(1f)) {
        Txt((if (live) "● " else "") + sessionName(s), Hq.Type.body)
        if (channelHint != null) Txt(channelHint, Hq.Type.caption)
    }
    if (reminded) Icon(Icons.Rounded.Notifications, 14.dp, Hq.Colors.accent)
}

/** A motorsport session's row content. */
@Composable
internal fun RowScope.MotorsportSessionRow(s: F1Session, channel: SourceChannel?, reminded: Boolean) =
    F1SessionRowContent(s, channel, reminded).invoke(this)

/** What a series' rows have opened under them: the last round's result, behind a reveal while results are hidden. */
internal enum class MotorsportPanel { Result }

/** A series table opened full screen. */
internal enum class SeasonTable { Result, Standings }

/** A session's name: its own label, or the short label of its type. */
internal fun sessionName(s: F1Session): String = s.label.ifBlank { MotorsportAnswer.shortLabel(s.type) }

/** A fight card segment's name from its type ("main", "early_prelims"). */
internal fun segmentName(type: String): String = type.replace('_', ' ').replaceFirstChar { it.titlecase() }

/**
 * Runs OK on a motorsport session: watch it, set or cancel its reminder, open the last result
 * (revealed first while results are hidden), or find it elsewhere.
 */
internal fun motorsportOkAction(
    action: OkAction,
    app: AppState,
    sports: SportsView,
    channel: SourceChannel?,
    game: SportsGame?,
    reminded: Boolean,
    season: MotorsportSeries,
    table: MutableState<SeasonTable?>,
    opened: MutableState<MotorsportPanel?>,
    results: ResultsRule.State,
    target: FindTarget,
    find: MutableState<Pair<FindTarget, IntOffset>?>,
) {
    val findIt = { find.value = target to IntOffset(40, 20) }
    when (action) {
        OkAction.Watch -> channel?.let { app.playGame(sports, it) } ?: findIt()
        OkAction.Remind, OkAction.CancelReminder -> game?.let { remind(app, sports, it, !reminded) } ?: remindAnyway(app, target)
        OkAction.OpenResult -> when {
            season.last == null || results == ResultsRule.State.Off -> findIt()
            results == ResultsRule.State.Hidden -> opened.value = MotorsportPanel.Result
            else -> table.value = SeasonTable.Result
        }
        else -> findIt()
    }
}

/** The menu of a session: the game menu of the guide game carrying it, else where to find it. */
@Composable
internal fun SessionMenu(
    app: AppState, season: MotorsportSeries, s: F1Session, sports: SportsView, now: Long, at: IntOffset, onDismiss: () -> Unit,
) {
    val game = remember(s, sports) { F1Sessions.carrying(s, sports.all, season.name) }
    if (game != null) GameMenu(game, now, sports, app, app.library.sportsFollows(), onDismiss, at)
    else FindMenu(app, FindTarget(season.name, s.broadcasters, "${season.name} · ${s.label}", s.start, s.start + 7200), at, onDismiss)
}

/**
 * What OK does on a bout of a card still to come, with the channel it names: watch the guide game
 * airing the bout's segment, set or cancel its reminder, or find it elsewhere ([find] takes the
 * card's name).
 */
internal fun fightsPageSlot(
    app: AppState, now: Long, sports: SportsView, find: MutableState<String?>, card: FightCard, seg: FightSegment?,
): Triple<OkAction, String?, () -> Unit> {
    val start = seg?.start ?: card.start
    // The guide game of the organisation on air at the segment's start (up to half an hour late).
    val game = sports.all.filter { !it.isReplay && SportsGames.names(it.title, card.org) && start in (it.start - 30 * 60)..it.stop }
        .minByOrNull { abs(it.start - start) }
    val channel = game?.let(sports::channel)
    val reminded = game != null && hasReminder(app, game)
    val action = SportsOk.forSlot(card.status == "live", card.isOver, start > now, channel != null, reminded)
    val run: () -> Unit = when {
        action == OkAction.Watch && channel != null -> { { app.playGame(sports, channel) } }
        (action == OkAction.Remind || action == OkAction.CancelReminder) && game != null -> { { remind(app, sports, game, !reminded) } }
        else -> { { find.value = card.name ?: card.org } }
    }
    return Triple(action, channel?.name, run)
}
