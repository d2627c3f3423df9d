/*
 * Checks how Ratings.choose settles on one rating from a playlist's rating text, a second argument
 * and a TmdbRating, and how playlist titles are ranked against popularity charts.
 * Popularity.ranked matches decorated playlist titles to chart entries through a TitleKey built
 * per title, and Top10.merge then joins a movie chart and a series chart into one numbered list.
 */
package tv.lorvizo.ratings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RatingsTest {
    @Test
    fun theMovieDatabaseWinsWithEnoughVotesOtherwiseTheSourceIsShown() {
        // 1200 votes is enough for the TmdbRating to win, and its label rounds 7.44 to one
        // decimal: TMDB 7.4.
        assertEquals("TMDB 7.4", Ratings.choose("6.0", null, TmdbRating(7.44, 1200))?.label)
        // Too few votes: the playlist's own rating, in whatever form it came.
        assertEquals(Rating(6.0, Rating.Origin.Source, "6.0"), Ratings.choose("6", null, TmdbRating(9.0, 3)))
        // A five-point rating is doubled onto the ten-point scale, so 3.7/5 gives 7.4.
        assertEquals("7.4", Ratings.choose("3.7/5", null, null)?.label)
        // A percentage is divided by ten, so 81% gives 8.1; the next line shows a decimal comma
        // read as a point.
        assertEquals("8.1", Ratings.choose("81%", null, null)?.label)
        assertEquals("7.5", Ratings.choose("7,5", null, null)?.label)
        // A source rating of 0 with a TmdbRating that has no score gives no rating at all.
        assertNull(Ratings.choose("0", null, TmdbRating(null, 50)))
        // A second argument of 0 gives null even with a source rating of 7.0.
        assertNull(Ratings.choose("7.0", 0, null))
    }

    @Test
    fun topTenMergesTheMovieAndSeriesChartsByRank() {
        val movies = PopularList(listOf(PopularTitle(1, "Dune", 1, popularity = 90.0), PopularTitle(2, "Heat", 2, popularity = 50.0)))
        val series = PopularList(listOf(PopularTitle(1, "Dark", 1, mediaType = "tv", popularity = 120.0), PopularTitle(3, "Fargo", 5, mediaType = "tv")))
        val key = { t: String -> TitleKey(t, null, null) }
        // Decorated playlist titles still match; a title twice in the playlist counts once.
        val movieChart = Popularity.ranked(listOf("Heat (1995)", "EN - Dune [4K]", "Dune", "Other"), movies, key)
        val seriesChart = Popularity.ranked(listOf("Fargo", "Dark"), series, key)
        // The expected order puts Dark, at rank 1 with popularity 120, before Dune, also at rank 1
        // but with 90, then Heat and Fargo.
        val chart = Top10.merge(movieChart, seriesChart)
        assertEquals(listOf("Dark", "EN - Dune [4K]", "Heat (1995)", "Fargo"), chart.map { it.item })
        // Numbers run 1 to 4 with no gaps, even though Fargo's chart rank is 5.
        assertEquals(listOf(1, 2, 3, 4), chart.map { it.number })
        // The predicate drops Heat, so pick returns only Dune.
        assertEquals(listOf("Dune"), Top10.pick(listOf("Dune", "Heat"), movies, { it == "Heat" }, key).map { it.item })
    }
}
