package tv.lorvizo.sports

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import tv.lorvizo.platform.nowMillis

/**
 * The four sports answers of the account server (scores, leagues, motorsport, fights), fetched
 * through the given functions (each null when signed out or failed), kept in memory and, with a
 * [dir], on disk for the next start. The scores' history goes on [tape] for spoiler hiding.
 */
class SportsFeedStore(
    private val fetchScores: suspend () -> SportsFeed?,
    private val fetchLeagues: suspend () -> SportsLeagues?,
    private val fetchMotorsport: suspend () -> MotorsportAnswer?,
    private val fetchFights: suspend () -> FightsAnswer?,
    private val dir: File? = null,
    /** Seconds. */
    private val clock: () -> Long = { nowMillis() / 1000 },
) {
    private val json = Json { ignoreUnknownKeys = true }

    private inner class Slot<T>(val file: String, val serializer: KSerializer<T>, initial: T) {
        @Volatile var value: T = initial
        /** When the value was fetched (or its cache written); 0 = never. */
        @Volatile var at = 0L
        /** When it was last asked for; 0 = never. */
        @Volatile var askedAt = 0L
        val lock = Mutex()

        fun load() {
            val f = dir?.resolve(file)?.takeIf { it.isFile } ?: return
            runCatching { json.decodeFromString(serializer, f.readText()) }.onSuccess {
                value = it
                at = f.lastModified() / 1000
            }
        }

        /** Fetches unless the value is younger than [minGap] seconds; true when it changed. */
        suspend fun refresh(minGap: Long, fetch: suspend () -> T?, onNew: (T) -> Unit = {}): Boolean = lock.withLock {
            val now = clock()
            if (minGap > 0 && at > 0 && now - at < minGap) return false
            askedAt = now
            val got = fetch() ?: return false
            onNew(got)
            at = now
            val changed = got != value
            value = got
            if (changed) save(got)
            changed
        }

        private fun save(v: T) {
            val d = dir ?: return
            runCatching {
                d.mkdirs()
                val tmp = d.resolve("$file.tmp")
                tmp.writeText(json.encodeToString(serializer, v))
                Files.move(tmp.toPath(), d.resolve(file).toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    private val scores = Slot("scores.json", SportsFeed.serializer(), SportsFeed())
    private val leagueSlot = Slot("leagues.json", SportsLeagues.serializer(), SportsLeagues())
    private val motorsportSlot = Slot("motorsport.json", MotorsportAnswer.serializer(), MotorsportAnswer())
    private val fightSlot = Slot("fights.json", FightsAnswer.serializer(), FightsAnswer())
    @Volatile private var loaded = false

    val feed: SportsFeed get() = scores.value
    val leagues: SportsLeagues get() = leagueSlot.value
    val motorsport: List<MotorsportSeries> get() = motorsportSlot.value.series
    val fights: List<FightCard> get() = fightSlot.value.cards

    /** The scores seen so far, for showing a score as it was a stream delay ago. */
    @Volatile var tape: ScoreTape = ScoreTape()
        private set

    /** The motorsport calendar has been asked for (whatever came back). */
    val motorsportAsked: Boolean get() = motorsportSlot.askedAt > 0

    /** The last scores request was answered. */
    @Volatile var available: Boolean = false
        private set

    /** There are scores, but older than [STALE_S]. */
    fun stale(now: Long): Boolean = scores.at > 0 && now - scores.at > STALE_S

    /** Loads what the last run kept, then asks for everything. */
    suspend fun refresh() {
        if (!loaded) {
            loaded = true
            listOf(scores, leagueSlot, motorsportSlot, fightSlot).forEach { it.load() }
        }
        refreshScores()
        refreshLeagues()
        refreshMotorsport()
        refreshFights()
    }

    /** Fetches the scores; true when they changed. */
    suspend fun refreshScores(): Boolean {
        var answered = false
        val changed = scores.refresh(0, fetchScores) { got ->
            answered = true
            tape = tape.record(got, clock())
        }
        available = answered
        return changed
    }

    suspend fun refreshLeagues(): Boolean = leagueSlot.refresh(CALM_S, fetchLeagues)
    suspend fun refreshMotorsport(): Boolean = motorsportSlot.refresh(CALM_S, fetchMotorsport)
    suspend fun refreshFights(): Boolean = fightSlot.refresh(CALM_S, fetchFights)

    companion object {
        /** Scores older than this are stale. */
        const val STALE_S = 10 * 60L
        /** Leagues, motorsport and fights younger than this are not asked for again. */
        const val CALM_S = 10 * 60L
    }
}
