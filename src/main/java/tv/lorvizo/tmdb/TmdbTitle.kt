package tv.lorvizo.tmdb

import kotlinx.serialization.Serializable

/**
 * A movie or series as the movie database knows it: an entry of a person's filmography or of a
 * title's related titles, as the account service passes it on.
 *
 * [mediaType] is "movie" or "tv"; [year] is the year of the first release or first air date.
 */
@Serializable
data class TmdbTitle(
    val id: Int,
    val mediaType: String,
    val title: String,
    val year: Int? = null,
    val poster: String? = null,
)

/** One person of a title's cast, as the movie database lists them. [photo] is an image URL. */
@Serializable
data class CastMember(
    val id: Int,
    val name: String,
    val character: String = "",
    val photo: String? = null,
) {
    /** Up to two initials of [name], shown while there is no photo ("Emma Stone" → "ES"). */
    val initials: String
        get() = name.split(' ', '-').filter { it.isNotBlank() }
            .let { if (it.size > 2) listOf(it.first(), it.last()) else it }
            .mapNotNull { part -> part.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() }
            .joinToString("")
}

/** A person of the movie database and the titles they appear in. */
@Serializable
data class Person(
    val id: Int,
    val name: String,
    val photo: String? = null,
    val titles: List<TmdbTitle> = emptyList(),
)
