package tv.lorvizo.follow

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodSeason

/** The seasons and episodes of a series already seen by a check, so the next one can tell what is new. */
@Serializable
data class KnownEpisodes(val seasons: Set<String> = emptySet(), val episodes: Set<String> = emptySet()) {
    fun encode(): String = json.encodeToString(serializer(), copy(seasons = seasons.toSortedSet(), episodes = episodes.toSortedSet()))

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** What a look at [seasons] and the [episodes] of [season] saw. */
        fun of(seasons: List<VodSeason>, season: VodSeason?, episodes: List<VodEpisode>) =
            KnownEpisodes(seasons.map { it.id }.toSet() + listOfNotNull(season?.id), episodes.map { it.id }.toSet())

        /** Null when [text] is empty or not a stored form. */
        fun decode(text: String?): KnownEpisodes? =
            text?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }

        /** Both stored forms together. */
        fun merge(known: String?, encoded: String): String {
            val a = decode(known) ?: KnownEpisodes()
            val b = decode(encoded) ?: KnownEpisodes()
            return KnownEpisodes(a.seasons + b.seasons, a.episodes + b.episodes).encode()
        }
    }
}
