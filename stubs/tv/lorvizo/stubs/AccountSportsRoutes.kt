// Stands in for the sports part of the account service: the scores feed, the leagues, the
// motorsport calendar, the fight cards and the crest images, for the account service stand-in to
// hand its signed-in /sports requests to. Data set: stubs/data/sports/sports.json. Not the program's code.
package tv.lorvizo.stubs

import java.awt.Color
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.sports.F1Result
import tv.lorvizo.sports.F1Session
import tv.lorvizo.sports.F1Weekend
import tv.lorvizo.sports.FightBout
import tv.lorvizo.sports.FightCard
import tv.lorvizo.sports.FightSegment
import tv.lorvizo.sports.Fighter
import tv.lorvizo.sports.FightsAnswer
import tv.lorvizo.sports.MotorsportAnswer
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.SportsFeed
import tv.lorvizo.sports.SportsLeagues

/**
 * The sports answers of the account service. Times in the data set are minutes from the moment
 * the routes were made ([now] rounded down to five minutes), so the games sit around the current
 * day; each answer works out, at the time it is asked, what has started, what is live (with its
 * clock and the score so far) and what is over, and reveals a fight's winner only once its card is
 * over.
 *
 * `GET /sports`, `/sports/leagues`, `/sports/motorsport`, `/sports/fights` answer JSON;
 * `GET /sports/logos/<name>.png` a placeholder crest for a logo the data set names, and
 * `/sports/logos/flags/<code>.png` a placeholder flag.
 */
class AccountSportsRoutes(
    dir: File = File(System.getProperty("lorvizo.stubs.data") ?: "stubs/data", "sports"),
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val data: Data = json.decodeFromString(Data.serializer(), File(dir, "sports.json").readText())
    private val anchor = now() / 300 * 300

    /** Answers [call] when it is one of the sports requests; false otherwise. */
    fun handle(call: StubCall): Boolean {
        if (call.method != "GET") return false
        val body: String = when (call.path.trimEnd('/')) {
            "/sports" -> json.encodeToString(SportsFeed.serializer(), feed())
            "/sports/leagues" -> json.encodeToString(SportsLeagues.serializer(), SportsLeagues(data.leagues))
            "/sports/motorsport" -> json.encodeToString(MotorsportAnswer.serializer(), motorsport())
            "/sports/fights" -> json.encodeToString(FightsAnswer.serializer(), fights())
            else -> return logo(call)
        }
        call.send(200, body)
        return true
    }

    private fun at(minutes: Int) = anchor + minutes * 60L

    private fun status(start: Long, minutes: Int, t: Long) = when {
        t < start -> "scheduled"
        t < start + minutes * 60L -> "live"
        else -> "final"
    }

    private fun feed(): SportsFeed {
        val t = now()
        val events = data.games.map { g ->
            val start = at(g.startMinutes)
            val status = status(start, g.minutes, t)
            val minute = when (status) { "live" -> ((t - start) / 60).toInt(); "final" -> Int.MAX_VALUE; else -> -1 }
            fun side(id: String, which: String): SportsFeed.Team {
                val team = data.teams.first { it.id == id }
                val score = if (minute < 0) null else g.scoring.filter { it.side == which && it.minute <= minute }.sumOf { it.points }.toString()
                return SportsFeed.Team(team.name, team.abbr, team.logo, score)
            }
            SportsFeed.Event(
                id = g.id,
                sport = data.leagues.firstOrNull { it.id == g.league }?.sport,
                league = g.league,
                start = start,
                status = status,
                clock = if (status == "live") "${minute + 1}'" else null,
                away = side(g.away, "away"),
                home = side(g.home, "home"),
                broadcasters = g.broadcasters,
                link = g.link,
            )
        }
        return SportsFeed(events.sortedBy { it.start }, t)
    }

    private fun motorsport(): MotorsportAnswer {
        val t = now()
        return MotorsportAnswer(data.motorsport.map { s ->
            val sessions = s.weekend.sessions.map {
                val start = at(it.startMinutes)
                F1Session(it.id, it.type, it.label, start, status(start, it.minutes, t), it.broadcasters)
            }
            val leader = s.standings.maxOfOrNull { it.points } ?: 0.0
            val table = s.standings.sortedByDescending { it.points }
                .mapIndexed { i, r -> F1Result(i + 1, r.name, r.team, r.points, leader - r.points, r.colour) }
            MotorsportSeries(
                s.name, s.logo,
                weekend = F1Weekend(s.weekend.name, s.weekend.circuit, s.weekend.city, s.weekend.country, sessions),
                last = s.last, standings = table,
            )
        })
    }

    private fun fights(): FightsAnswer {
        val t = now()
        return FightsAnswer(data.fights.map { c ->
            val start = at(c.startMinutes)
            val status = status(start, c.minutes, t)
            FightCard(
                c.org, c.logo, c.name, start, c.venue, c.city, status,
                fights = c.fights.map { if (status == "final") it else it.copy(winner = null, method = null) },
                segments = c.segments.map { FightSegment(it.type, it.label, at(it.startMinutes), it.broadcasters) },
            )
        })
    }

    /** The placeholder images: one solid shape per named logo, a plain field per flag code. */
    private fun logo(call: StubCall): Boolean {
        val name = call.path.removePrefix("/sports/logos/").takeIf { it != call.path && it.endsWith(".png") } ?: return false
        val png = Regex("""flags/([a-z]{2}(?:-[a-z]{3})?)\.png""").matchEntire(name)?.let { flag(it.groupValues[1]) }
            ?: logoNames().indexOf(name).takeIf { it >= 0 }?.let(::crest)
            ?: return false
        call.send(200, png, "image/png")
        return true
    }

    private fun logoNames(): List<String> =
        (data.teams.map { it.logo } + data.leagues.map { it.logo } + data.motorsport.map { it.logo } + data.fights.map { it.logo })
            .filterNotNull().distinct()

    private fun crest(index: Int): ByteArray = image(64, 64) { g ->
        g.color = Color.getHSBColor((index * 0.618034f) % 1f, 0.75f, 0.85f)
        val shape = when (index % 4) {
            0 -> Polygon(intArrayOf(32, 60, 32, 4), intArrayOf(4, 32, 60, 32), 4)
            1 -> Polygon(intArrayOf(32, 60, 4), intArrayOf(6, 58, 58), 3)
            2 -> Polygon(intArrayOf(8, 56, 56, 32, 8), intArrayOf(6, 6, 38, 60, 38), 5)
            else -> null
        }
        if (shape != null) g.fillPolygon(shape) else g.fillOval(4, 4, 56, 56)
    }

    private fun flag(code: String): ByteArray = image(48, 32) { g ->
        g.color = Color.getHSBColor((code.hashCode() and 0xFFFF) / 65535f, 0.6f, 0.8f)
        g.fillRect(0, 0, 48, 32)
    }

    private fun image(w: Int, h: Int, draw: (java.awt.Graphics2D) -> Unit): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        draw(g)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Serializable
    private data class Data(
        val leagues: List<SportsLeagues.League>,
        val teams: List<Team>,
        val games: List<Game>,
        val motorsport: List<Series>,
        val fights: List<Card>,
    )

    @Serializable
    private data class Team(val id: String, val name: String, val abbr: String? = null, val logo: String? = null)

    /** [scoring]: who scored how much at which minute of the game. */
    @Serializable
    private data class Game(
        val id: String, val league: String, val home: String, val away: String,
        val startMinutes: Int, val minutes: Int,
        val scoring: List<Score> = emptyList(),
        val broadcasters: List<String> = emptyList(),
        val link: String? = null,
    )

    @Serializable
    private data class Score(val side: String, val minute: Int, val points: Int = 1)

    @Serializable
    private data class Series(val name: String, val logo: String? = null, val weekend: Weekend, val last: MotorsportSeries.Round? = null, val standings: List<Standing> = emptyList())

    /** A driver's season so far; the stand-in ranks them and works out the gaps. */
    @Serializable
    private data class Standing(val name: String, val team: String? = null, val points: Double, val colour: String? = null)

    @Serializable
    private data class Weekend(val name: String, val circuit: String? = null, val city: String? = null, val country: String? = null, val sessions: List<Session>)

    @Serializable
    private data class Session(val id: String, val type: String, val label: String, val startMinutes: Int, val minutes: Int, val broadcasters: List<String> = emptyList())

    @Serializable
    private data class Card(
        val org: String, val logo: String? = null, val name: String? = null,
        val startMinutes: Int, val minutes: Int = 360,
        val venue: String? = null, val city: String? = null,
        val segments: List<Segment> = emptyList(),
        val fights: List<FightBout> = emptyList(),
    )

    @Serializable
    private data class Segment(val type: String, val label: String? = null, val startMinutes: Int, val broadcasters: List<String> = emptyList())

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
