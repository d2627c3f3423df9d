package tv.lorvizo.ratings

import java.util.Locale
import kotlinx.serialization.Serializable

/** The movie database's score for a title: its [average] out of 10 and how many [votes] made it. */
@Serializable
data class TmdbRating(val average: Double?, val votes: Int?)

/** A rating to show: [value] out of 10, from [origin], and its [label] ("7.4", "TMDB 7.4"). */
data class Rating(val value: Double, val origin: Origin, val label: String) {
    enum class Origin { Source, Tmdb }
}

object Ratings {
    /** The movie database's average counts from this many votes on. */
    const val MIN_TMDB_VOTES = 10

    /**
     * The rating to show for a title: the movie database's when enough people voted, otherwise
     * the playlist's own ([sourceRating] as the provider writes it, "7.4", "3.7/5", "74%"; with
     * [sourceVotes] when it gives them, none of them meaning no rating), otherwise null.
     */
    fun choose(sourceRating: String?, sourceVotes: Int?, tmdb: TmdbRating?): Rating? {
        val average = tmdb?.average
        if (average != null && average > 0 && (tmdb.votes ?: 0) >= MIN_TMDB_VOTES)
            return Rating(average, Rating.Origin.Tmdb, "TMDB " + one(average))
        val source = outOfTen(sourceRating)
        if (source != null && sourceVotes != 0) return Rating(source, Rating.Origin.Source, one(source))
        return null
    }

    /** A provider's rating text as a score out of 10; null when it says nothing usable. */
    fun outOfTen(text: String?): Double? {
        val t = text?.trim()?.replace(',', '.')?.takeIf { it.isNotEmpty() } ?: return null
        val percent = t.endsWith("%")
        val parts = t.removeSuffix("%").split('/').map { it.trim() }
        val value = parts[0].toDoubleOrNull() ?: return null
        val scale = parts.getOrNull(1)?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: if (percent || value > 10) 100.0 else 10.0
        val score = value * 10 / scale
        return score.takeIf { it > 0 && it <= 10 }
    }

    private fun one(value: Double) = String.format(Locale.ROOT, "%.1f", value)
}
