package tv.lorvizo.source

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The kinds of titles; the names are used in stored keys, so they stay as written. */
@Serializable
enum class VodKind { Movie, Series, Catchup }

/**
 * A movie, a series or a catch-up programme. [play] is the reference [Source.resolveVod] turns into
 * a link (the [url] unless the source says otherwise). [rating] is the source's own rating text
 * ("7.1"), [votes] its vote count; [genre] and [duration] are the source's own words.
 */
@Serializable
data class VodItem(
    val id: String,
    val kind: VodKind,
    val title: String,
    val url: String = "",
    val play: String = url,
    val logo: String? = null,
    val channelName: String? = null,
    val description: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val categoryId: String? = null,
    val censored: Boolean = false,
    val year: Int? = null,
    val minutes: Int? = null,
    val duration: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val votes: Int? = null,
    val tmdbId: Int? = null,
    val extras: Map<String, String> = emptyMap(),
) {
    val isSeries: Boolean get() = kind == VodKind.Series

    /** The genres as one line of text (empty when the source gave none). */
    val genres: String get() = genre.orEmpty()

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Null when the text is not a stored title. */
        fun decode(text: String): VodItem? = runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
    }
}

/** A category of movies (id "m:…") or series (id "s:…"); [censored] is the source's adult flag. */
@Serializable
data class VodCategory(
    val id: String,
    val title: String,
    val censored: Boolean = false,
)

/** One page of a category's titles; pages are numbered from 1, [total] counts every page's titles. */
data class VodPage(
    val items: List<VodItem>,
    val pages: Int,
    val total: Int,
)

/** A season of a series, in source order. */
@Serializable
data class VodSeason(
    val id: String,
    val number: Int,
    val title: String,
    val episodes: List<VodEpisode> = emptyList(),
)

/** An episode; [play] is the reference [Source.resolveVod] turns into a link. */
@Serializable
data class VodEpisode(
    val id: String,
    val seasonId: String,
    val number: Int,
    val title: String,
    val play: String = "",
    val minutes: Int? = null,
    val still: String? = null,
    val plot: String? = null,
) {
    /** The episode's name as shown; the same text as [title]. */
    val name: String get() = title
}
