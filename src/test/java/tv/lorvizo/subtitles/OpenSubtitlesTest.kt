/*
 * Runs the subtitles client against a local stub that accepts only the key test-key. An episode
 * search with year, season and episode is expected to find one release, whose downloaded file
 * holds the expected line. A movie search in two languages returns both. A wrong key fails with
 * the service's own message.
 */
package tv.lorvizo.subtitles

import java.io.IOException
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.stubs.SubtitlesStub

class OpenSubtitlesTest {
    private val stub = SubtitlesStub(key = "test-key")

    @AfterTest fun stop() = stub.stop()

    @Test
    fun searchesAnEpisodeAndDownloadsItsFile() = runBlocking<Unit> {
        val client = OpenSubtitles(apiKey = "test-key", base = stub.base, userAgent = OpenSubtitles.userAgentFor("1.0"))
        // The title carries a language prefix and a quality tag, which the search is expected to
        // see past.
        val found = client.search(SubtitleQuery("EN - Harbour Police [HD]", 2020, 1, 2), listOf("en"))
        assertEquals(listOf("Harbour.Police.S01E02.Fog.720p"), found.map { it.release })
        val file = client.download(found.single(), Files.createTempDirectory("subs").toFile())
        assertTrue(file.readText().contains("The fog came in at midnight."))

        val movie = client.search(SubtitleQuery("The Quiet Harbour (2019)", null, null, null), listOf("fr", "en"))
        assertEquals(setOf("en", "fr"), movie.map { it.language }.toSet())
    }

    @Test
    fun aWrongKeyIsRefusedInTheServicesWords() = runBlocking<Unit> {
        val client = OpenSubtitles(apiKey = "other", base = stub.base, userAgent = "Lorvizo v1.0")
        val e = assertFailsWith<IOException> { client.search(SubtitleQuery("The Quiet Harbour", 2019, null, null), emptyList()) }
        assertEquals("You cannot consume this service", e.message)
    }
}
