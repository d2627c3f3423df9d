/*
 * Tests XtreamSource against the stub server with its accepted credentials. A wrong password must
 * fail with an HTTP status. The lineup must give account facts and channel attributes, the guide
 * must stay inside its window, and VOD must give categories, pages, details, series seasons and
 * episodes. Links are checked only by the status the stub returns, using a stream body that is
 * closed unread.
 */
package tv.lorvizo.source

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.stubs.ProviderStub

class XtreamSourceTest {
    private val stub = ProviderStub(0)
    /**
     * Shared by the tests, with the credentials the stub accepts.
     */
    private val source = XtreamSource(SourceConfig.Xtream(stub.base, "viewer", "open-sesame"))

    @AfterTest
    fun stop() = stub.server.stop()

    /** The status a player would get opening [request]. */
    // A live link streams without end: its status comes with its headers, and the body is left.
    private fun status(request: StreamRequest): Int = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(request.url)).build(), HttpResponse.BodyHandlers.ofInputStream()).let { it.body().close(); it.statusCode() }

    @Test
    fun `a wrong password is refused`() = runBlocking {
        val wrong = XtreamSource(SourceConfig.Xtream(stub.base, "viewer", "guess"))
        // The lineup request fails with status 401, and the VOD request fails too.
        assertEquals(401, assertFailsWith<SourceHttpException> { wrong.loadLineup {} }.status)
        assertFailsWith<SourceHttpException> { wrong.vodCategories() }
        // Makes the block evaluate to Unit rather than to the caught exception.
        Unit
    }

    @Test
    fun `lineup, account facts, guide, categories and streams`() = runBlocking {
        val lineup = source.loadLineup {}
        assertEquals("2031-06-30", lineup.expires)
        // The lineup reports a limit of 2 connections.
        assertEquals(2, lineup.maxConnections)
        val news = lineup.channels.single { it.id == "101" }
        assertEquals(listOf("news", 72, "news.one"), listOf(news.groupId, news.archiveHours, news.epgId))
        // Channel 901 is expected to be flagged censored.
        assertTrue(lineup.channels.single { it.id == "901" }.censored)
        assertEquals(200, status(source.resolveStream(news.stream)))

        val now = System.currentTimeMillis() / 1000
        val guide = mutableListOf<SourceProgramme>()
        // The window runs from now to two hours ahead, and every programme returned must overlap
        // it.
        val count = source.streamGuide(lineup.channels.map { GuideChannel(it.id, it.epgId, it.name) }, now, now + 7200) { guide += it }
        assertEquals(guide.size, count)
        assertTrue(guide.any { it.channelId == "101" && it.start <= now && now < it.stop })
        assertTrue(guide.all { it.stop > now && it.start < now + 7200 })

        val categories = source.vodCategories().map { it.id }
        assertEquals(listOf("m:10", "m:11", "m:12", "s:20", "s:21"), categories)
        val drama = source.vodPage("m:10", 1)
        assertEquals(listOf("The Quiet Harbour", "Paper Cities"), drama.items.map { it.title })
        // The drama category fits on one page.
        assertEquals(1, drama.pages)
        // The running time, 104 minutes, comes only from the details call.
        val details = source.vodDetails(drama.items.first())
        assertEquals(104, details.minutes)
        assertEquals(200, status(source.resolveVod(details.play)))
        // Items in the s:20 category are series.
        assertEquals(VodKind.Series, source.vodPage("s:20", 1).items.single().kind)
    }

    @Test
    fun `a series' seasons and episodes`() = runBlocking {
        val series = source.vodPage("s:20", 1).items.single()
        val seasons = source.seasons(series)
        assertEquals(listOf(1, 2), seasons.map { it.number })
        val episodes = source.episodes(series, seasons.last())
        assertEquals(listOf("New Captain", "Salt"), episodes.map { it.title })
        assertEquals(46, episodes.first().minutes)
        assertEquals(200, status(source.resolveVod(episodes.first().play)))
    }

    @Test
    fun `the archive link for a past programme`() = runBlocking {
        val now = System.currentTimeMillis() / 1000
        // Takes a programme from a day ago that ended more than an hour back.
        val past = source.pastGuide("101", now - 86_400).first { it.stop < now - 3600 }
        assertTrue(past.title.isNotBlank())
        // The duration is passed as stop minus start.
        val request = source.resolveArchive("101", "101", past.start, past.stop - past.start)
        // The start is rounded down to a whole minute; for example, 1_700_000_030 becomes
        // 1_699_999_980.
        assertEquals(past.start - past.start % 60, request.startsAt)
        assertEquals(200, status(request))
    }
}
