/*
 * Signs a device in through the account stub with an emailed code, then checks the title facts the
 * api returns. A playlist item with a language prefix and quality tag is a likely match, while the
 * same title with another year is not. The related titles are found in a playlist, and the first
 * cast member's credits include the film. The logo is expected to load as dark.
 */
package tv.lorvizo.tmdb

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tv.lorvizo.account.AccountApi
import tv.lorvizo.match.SureMatch
import tv.lorvizo.ratings.TitleKey
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.stubs.AccountStub

/** The movie database's facts as they reach the program through the account stand-in. */
class MovieDataTest {
    @TempDir
    lateinit var dir: File

    private val mailed = mutableMapOf<String, String>()
    /**
     * Lazy, so the stub is built only after JUnit has filled dir; its mail hook keeps each sent
     * code for the test to read.
     */
    private val stub by lazy { AccountStub(0, dir, seed = null) { email, code -> mailed[email] = code } }

    @AfterEach
    fun stop() = stub.stop()

    @Test
    fun aTitlesFactsFindItsRelatedTitlesInThePlaylistAndItsLogoIsJudgedDark() = runBlocking<Unit> {
        var token: String? = null
        val api = AccountApi(stub.base, { null }, "test", { token })
        val start = api.deviceStart("Lounge", "desktop", "test")
        api.emailStartForDevCode("ann@example.com")
        // The { token } lambda given to api returns this token from now on.
        token = api.deviceEmail(start.deviceCode, "ann@example.com", mailed.getValue("ann@example.com"), emptyMap()).deviceToken

        val item = VodItem("5001", VodKind.Movie, "EN - The Quiet Harbour [4K]", year = 2019)
        val art = api.title("movie", "The Quiet Harbour", 2019, null, "en")
        assertTrue(SureMatch.isLikely(SureMatch.confidence(item, art)))
        assertFalse(SureMatch.isLikely(SureMatch.confidence(item.copy(title = "The Quiet Harbour", year = 2005), art)))

        val playlist = listOf(
            VodItem("5003", VodKind.Movie, "Lost Luggage", year = 2018),
            VodItem("5002", VodKind.Movie, "Paper Cities (2021)"),
            VodItem("7001", VodKind.Series, "Paper Cities"),
        )
        // Expected: the movie with its year in brackets and Lost Luggage, but not the series of
        // the same name.
        val found = InPlaylist.matching(art.related, playlist, { if (it.kind == VodKind.Movie) "movie" else "tv" }) { TitleKey(it.title, it.year, it.tmdbId) }
        assertEquals(listOf("5002", "5003"), found.map { it.id })

        val person = api.person(art.cast!!.first().id)
        assertTrue(person.titles.any { it.title == "The Quiet Harbour" })
        assertEquals(true, Logos.load(art.logo!!)?.second)
    }
}
