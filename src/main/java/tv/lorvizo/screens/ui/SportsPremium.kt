/*
 * Composables for motorsport and combat-sport screens: a series banner with the next race weekend
 * and its day-by-day session timeline, a podium strip, a hidden-result notice, a standings row and
 * a fight-card banner. Derived data such as gradients, the day split and the podium comes from
 * Motorsport or SportsIdentity inside remember, so it is recomputed only when its key changes.
 * SeriesBanner embeds WeekendTimeline when a weekend exists. Times are handled in seconds and
 * multiplied by 1000 wherever a millisecond-based helper is called.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.compat.wordsDate
import tv.lorvizo.screens.compat.zoneOffsetSeconds
import tv.lorvizo.sports.F1Result
import tv.lorvizo.sports.F1Session
import tv.lorvizo.sports.F1Weekend
import tv.lorvizo.sports.FightCard
import tv.lorvizo.sports.Motorsport
import tv.lorvizo.sports.MotorsportAnswer
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.Sport
import tv.lorvizo.sports.SportsIdentity
import tv.lorvizo.words.w

/**
 * Each packed colour goes through argb; the first becomes the start colour and the second the end
 * colour of a default linear gradient.
 */
internal fun gradientBrush(g: Pair<Long, Long>): Brush =
    Brush.linearGradient(listOf(argb(g.first), argb(g.second)))

@Composable
internal fun SeriesBanner(
    app: AppState, season: MotorsportSeries, weekend: F1Weekend?, now: Long, modifier: Modifier = Modifier,
) {
    // Keyed only on the series name, so a new logo or weekend keeps the same banner colours.
    val gradient = remember(season.name) { Motorsport.banner(season.name) }
    Column(
        modifier.fillMaxWidth().clip(Hq.Shapes.card).background(gradientBrush(gradient))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(72.dp).background(Color.Black.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                TeamCrest(app, season.logo, season.name, null, size = 54.dp, sport = Sport.Motorsport, monogram = true)
            }
            Column(Modifier.weight(1f)) {
                // With a weekend the caption reads the next-race-weekend label, otherwise the
                // series name, uppercased either way.
                Txt((weekend?.let { w.library.nextRaceWeekend } ?: season.name).uppercase(), style = Hq.Type.caption, color = Color.White.copy(alpha = 0.85f))
                // A weekend with a null name gives an empty title, not the season-over text.
                Txt(if (weekend == null) w.library.seasonOver else weekend.name ?: "", style = Hq.Type.title, color = Color.White, maxLines = 2)
                // distinct drops exact repeats, so circuit "Monza", city "Monza" and country
                // "Italy" render as "Monza, Italy"; with no weekend the season-over hint is shown
                // instead.
                Txt(
                    weekend?.let { listOfNotNull(it.circuit, it.city, it.country).distinct().joinToString(", ") } ?: w.library.seasonOverHint,
                    style = Hq.Type.callout, color = Color.White.copy(alpha = 0.85f),
                )
            }
        }
        if (weekend != null) WeekendTimeline(weekend.sessions, now)
    }
}

@Composable
internal fun WeekendTimeline(sessions: List<F1Session>, now: Long) {
    // Unkeyed, so the zone offset is taken once from the first now and later now values do not
    // change it.
    val offset = remember { zoneOffsetSeconds(now * 1000) }
    // Keyed on the hour so the day split is recomputed at most hourly.
    val days = remember(sessions, now / 3600) { Motorsport.days(sessions, offset, now) }
    // Draws nothing at all when the day split is empty.
    if (days.isEmpty()) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        days.forEach { day ->
            Column(Modifier.weight(1f)) {
                // Today's day label and bar are brighter, and the bar is thicker (4 dp against 2
                // dp).
                Txt(
                    wordsDate(day.start * 1000, "EEE d"),
                    style = Hq.Type.caption,
                    color = Color.White.copy(alpha = if (day.today) 1f else 0.7f),
                )
                Box(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).height(if (day.today) 4.dp else 2.dp)
                        .background(Color.White.copy(alpha = if (day.today) 0.95f else 0.45f), RoundedCornerShape(2.dp)),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // For a session starting at 10,000 the 7,200-second window ends at 17,200, so
                    // at now 17,201 it dims unless its status is live.
                    day.sessions.forEach { session ->
                        val live = session.status == "live"
                        // Over once final, or two hours past the start unless still live.
                        val done = session.status == "final" || (session.start + 60 * 120 < now && !live)
                        // Labels longer than six characters are cut to their first five; a
                        // six-character label passes unchanged.
                        val label = MotorsportAnswer.shortLabel(session.type)
                        // Live sessions get a bullet prefix; finished ones are drawn at 55%
                        // opacity.
                        Txt(
                            (if (live) "● " else "") + (if (label.length > 6) label.take(5) else label),
                            style = Hq.Type.number, color = Color.White.copy(alpha = if (done) 0.55f else 1f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun PodiumStrip(results: List<F1Result>) {
    // The podium is recomputed only when the results list changes.
    val p = remember(results) { Motorsport.podium(results) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Classic podium order: second, first, third.
        listOf(2, 1, 3).mapNotNull { pos -> p.top.firstOrNull { it.pos == pos } }.forEach { row ->
            val medal = argb(Motorsport.medal(row.pos) ?: 0xFFFFFFFF)
            // Only positions present in p.top are drawn, so a missing second place leaves just
            // first and third; the winner's tile is taller (80 dp against 64 dp) and rows align to
            // the bottom, and a position with no medal colour falls back to white.
            Column(
                Modifier.weight(1f).height(if (row.pos == 1) 80.dp else 64.dp)
                    .clip(RoundedCornerShape(10.dp)).background(medal.copy(alpha = 0.22f)).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Txt(row.pos.toString(), style = Hq.Type.title, color = medal)
                Txt(row.name, style = Hq.Type.body, maxLines = 2)
            }
        }
    }
}

@Composable
internal fun HiddenResultStrip() {
    // Shows the hidden-score mark and the prompt to reveal the result in place of any podium or
    // score.
    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        HiddenScoreMark()
        Txt(w.library.resultHiddenShow, style = Hq.Type.body)
    }
}

@Composable
internal fun StandingBarLine(r: Motorsport.Row) {
    // Fixed widths for position, points and gap keep columns aligned from row to row; the name
    // takes the remaining space.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(r.pos.toString(), style = Hq.Type.number, modifier = Modifier.width(26.dp))
        // A thin bar in the row's own colour sits between position and name.
        Box(Modifier.width(4.dp).height(18.dp).background(argb(r.colour), RoundedCornerShape(2.dp)))
        Txt(r.name, style = Hq.Type.body, modifier = Modifier.weight(1f))
        Txt(Motorsport.pointsLabel(r.points), style = Hq.Type.number, color = Hq.Colors.textSecondary, modifier = Modifier.width(52.dp))
        // The gap text is forced left-to-right so its sign and digits keep their order in
        // right-to-left layouts.
        Txt(
            Motorsport.gapLabel(r.gap),
            style = Hq.Type.number.copy(textDirection = TextDirection.Ltr),
            modifier = Modifier.width(48.dp),
        )
    }
}

@Composable
internal fun FightBanner(app: AppState, card: FightCard, hidden: Boolean, modifier: Modifier = Modifier) {
    // Colours depend only on the organisation, so every card from the same org shares a gradient.
    val gradient = remember(card.org) { SportsIdentity.seriesGradient(card.org) }
    Row(
        modifier.fillMaxWidth().clip(Hq.Shapes.card).background(gradientBrush(gradient)).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(72.dp).background(Color.Black.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
            TeamCrest(app, card.logo, card.org, null, size = 54.dp, sport = Sport.Combat, monogram = true)
        }
        Column(Modifier.weight(1f)) {
            // Once the card is over the caption switches from the organisation to the
            // fight-results label.
            Txt((if (card.isOver) w.library.fightResultsLabel else card.org).uppercase(), style = Hq.Type.caption, color = Color.White.copy(alpha = 0.85f))
            Txt(card.name ?: "", style = Hq.Type.title, color = Color.White, maxLines = 2)
            // Null parts are dropped before joining, so a card without a venue shows just time and
            // city.
            Txt(
                listOfNotNull(dayAndTime(card.start), card.venue, card.city).joinToString("  ·  "),
                style = Hq.Type.callout, color = Color.White.copy(alpha = 0.85f),
            )
            // When hidden, the banner still shows name, time and venue and only adds the prompt to
            // reveal results.
            if (hidden) Txt(w.library.resultHiddenShow, style = Hq.Type.callout, color = Color.White, modifier = Modifier.padding(top = 3.dp))
        }
    }
}
