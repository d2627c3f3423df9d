// Part of the stand-ins in stubs/: the data set of the playlist provider stand-in (ProviderStub),
// read from stubs/data/provider/provider.json. Every protocol the stand-in speaks (M3U with XMLTV
// here, others beside it) answers from this one data set.
package tv.lorvizo.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The provider's account, groups, channels, guides, schedules, movies and series. */
@Serializable
data class ProviderData(
    val account: Account,
    val groups: List<Group>,
    val channels: List<Channel>,
    val guides: List<Guide>,
    val schedules: Map<String, List<Slot>>,
    val movieCategories: List<Category>,
    val movies: List<Movie>,
    val seriesCategories: List<Category>,
    val series: List<Series>,
) {
    @Serializable
    data class Account(
        val username: String,
        val password: String,
        val mac: String,
        val maxConnections: Int,
        val expires: String,
        val status: String,
    )

    @Serializable
    data class Group(val id: String, val title: String, val adult: Boolean = false)

    /**
     * A live channel. [guide] names the XMLTV guide that lists it, under [guideId] (else [epgId]);
     * [catchup] is how its archive is addressed in the playlist ("default" or "shift").
     */
    @Serializable
    data class Channel(
        val id: String,
        val name: String,
        val number: Int = 0,
        val group: String,
        val epgId: String? = null,
        val guide: String = "main",
        val guideId: String? = null,
        val catchupDays: Int = 0,
        val catchup: String = "default",
        val adult: Boolean = false,
        val schedule: String,
    ) {
        /** The id the channel's guide lists it under, or null when no guide lists it. */
        val listedAs: String? get() = guideId ?: epgId
    }

    /** An XMLTV guide the stand-in serves; [decoys] are listings of channels the lineup lacks. */
    @Serializable
    data class Guide(val id: String, val title: String, val decoys: List<Decoy> = emptyList())

    @Serializable
    data class Decoy(val id: String, val name: String, val schedule: String = "news")

    /** One programme of a schedule; a channel plays its schedule's slots over and over. */
    @Serializable
    data class Slot(val title: String, val minutes: Int, val category: String? = null, val description: String? = null)

    @Serializable
    data class Category(val id: String, val title: String, val adult: Boolean = false)

    @Serializable
    data class Movie(
        val id: String,
        val title: String,
        val category: String,
        val year: Int? = null,
        val minutes: Int? = null,
        val genre: String? = null,
        val rating: String? = null,
        val cast: String? = null,
        val director: String? = null,
        val plot: String? = null,
        val added: Long = 0,
    )

    @Serializable
    data class Series(
        val id: String,
        val title: String,
        val category: String,
        val year: Int? = null,
        val genre: String? = null,
        val rating: String? = null,
        val plot: String? = null,
        val seasons: List<Season>,
    )

    @Serializable
    data class Season(val number: Int, val episodes: List<Episode>)

    @Serializable
    data class Episode(val id: String, val number: Int, val title: String, val minutes: Int? = null)

    /** A programme at a time: [start] and [stop] in epoch seconds. */
    data class Programme(val start: Long, val stop: Long, val slot: Slot)

    /**
     * The programmes of [schedule] that overlap [from] until [to] (epoch seconds). The schedule
     * repeats from the epoch on, so any window has programmes and they are the same every time.
     */
    fun programmes(schedule: String, from: Long, to: Long): List<Programme> {
        val slots = schedules[schedule].orEmpty().filter { it.minutes > 0 }
        if (slots.isEmpty() || to <= from) return emptyList()
        val cycle = slots.sumOf { it.minutes * 60L }
        var at = Math.floorDiv(from, cycle) * cycle
        val out = ArrayList<Programme>()
        while (at < to) {
            for (s in slots) {
                val stop = at + s.minutes * 60L
                if (stop > from && at < to) out += Programme(at, stop, s)
                at = stop
            }
        }
        return out
    }

    fun channel(id: String): Channel? = channels.firstOrNull { it.id == id }

    /** Every episode with its series and season. */
    fun episodes(): List<Triple<Series, Season, Episode>> =
        series.flatMap { s -> s.seasons.flatMap { season -> season.episodes.map { Triple(s, season, it) } } }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** stubs/data/provider, or the folder the `lorvizo.stubs.data` property names, plus /provider. */
        fun defaultDir(): File = File(System.getProperty("lorvizo.stubs.data") ?: "stubs/data", "provider")

        fun load(dir: File = defaultDir()): ProviderData =
            json.decodeFromString(serializer(), File(dir, "provider.json").readText())
    }
}
