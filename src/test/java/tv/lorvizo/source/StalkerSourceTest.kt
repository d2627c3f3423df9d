/*
 * Tests StalkerSource against the stub portal. A token from one handshake is kept in a
 * SessionStore and reused by later sources, or is taken from a SharedSession. A token the portal
 * rejects leads to exactly one new handshake, and the new token is written to both places. The
 * other tests read the lineup, a live link, the guide and VOD, and check that an unregistered MAC
 * fails with PortalTurnedAway.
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
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.portal.PortalTurnedAway
import tv.lorvizo.portal.SessionStore
import tv.lorvizo.portal.SharedSession
import tv.lorvizo.stubs.ProviderStub

class StalkerSourceTest {
    private val stub = ProviderStub(0)
    private val portal = PortalConfig("${stub.base}/c/", "00:1a:79:12:34:56")

    /** Kept as values, the way the account keeps a session. */
    private class SavedSession : SessionStore {
        var saved: Map<String, String>? = null
        override fun load() = saved
        override fun save(kv: Map<String, String>) { saved = kv }
    }

    /**
     * A store that holds only a token and starts empty.
     */
    private fun tokenOnly() = object : SessionStore { override var token: String? = null }

    @AfterTest
    fun stop() = stub.server.stop()

    @Test
    fun `handshake once, then the kept, shared or refreshed token`() = runBlocking {
        val session = SavedSession()
        StalkerSource(portal, session, null) {}.loadLineup {}
        // The stub counts portal handshakes, so token reuse can be measured.
        assertEquals(1, stub.portal.handshakes.get())
        // The first load must leave a token in the store; the !! fails the test if it does not.
        val token = session.token!!

        // A new source with the same store reuses the token.
        assertEquals(7, StalkerSource(portal, session, null) {}.loadLineup {}.channels.size)
        // So does one handed the token by another screen of the account.
        val shared = object : SharedSession {
            var offered: String? = token
            override suspend fun token() = offered
            override suspend fun share(token: String) { offered = token }
        }
        // The store passed here is empty, so the token can come only from the shared session.
        StalkerSource(portal, tokenOnly(), shared) {}.loadLineup {}
        // Still one handshake after three loads.
        assertEquals(1, stub.portal.handshakes.get())

        // A token the portal no longer knows gets one fresh handshake, kept and shared.
        session.token = "GONE"
        shared.offered = "GONE"
        StalkerSource(portal, session, shared) {}.loadLineup {}
        assertEquals(2, stub.portal.handshakes.get())
        assertNotEquals("GONE", session.token)
        // The fresh token is saved and also offered to the shared session.
        assertEquals(session.token, shared.offered)
    }

    @Test
    fun `channels, a live link, the guide and movies and series`() = runBlocking {
        val source = StalkerSource(portal, tokenOnly(), null) {}
        val lineup = source.loadLineup {}
        // Group ids keep the portal's order, and only the last group is expected to be flagged
        // adult.
        assertEquals(listOf("news", "sports", "kids", "music", "late"), lineup.groups.map { it.id })
        assertTrue(lineup.groups.last().adult)
        val news = lineup.channels.first { it.id == "101" }
        assertEquals(72, news.archiveHours)
        assertEquals("2031-06-30", lineup.expires)
        // The channel's stream command is turned into a URL that plays.
        val link = source.resolveStream(news.stream)
        val http = HttpClient.newHttpClient()
        // The live link streams without end: its status comes with its headers, and the body is left.
        assertEquals(200, http.send(HttpRequest.newBuilder(URI(link.url)).build(), HttpResponse.BodyHandlers.ofInputStream()).let { it.body().close(); it.statusCode() })

        val now = System.currentTimeMillis() / 1000
        val guide = mutableListOf<SourceProgramme>()
        source.streamGuide(lineup.channels.map { GuideChannel(it.id, it.epgId, it.name) }, now - 3600, now + 7200) { guide += it }
        assertTrue(guide.any { it.channelId == "101" && it.start <= now && now < it.stop })

        // Category ids take an m: or s: prefix in front of the portal's ids.
        assertEquals(listOf("m:10", "m:11", "m:12", "s:20", "s:21"), source.vodCategories().map { it.id })
        val movie = source.vodPage("m:11", 1).items.first()
        assertEquals("Weekend Plans", movie.title)
        assertTrue(source.resolveVod(movie.play).url.startsWith(stub.base))
        val series = source.vodPage("s:20", 1).items.single()
        val seasons = source.seasons(series)
        assertEquals(listOf(1, 2), seasons.map { it.number })
        assertEquals(listOf("New Captain", "Salt"), source.episodes(series, seasons[1]).map { it.title })
    }

    @Test
    fun `an unknown MAC address is turned away`() = runBlocking {
        val session = tokenOnly()
        // A MAC that differs from the registered one.
        val stranger = StalkerSource(portal.copy(mac = "00:1A:79:00:00:01"), session, null) {}
        assertFailsWith<PortalTurnedAway> { stranger.loadLineup {} }
        // Even resolving a stream command is refused for that MAC.
        assertFailsWith<PortalTurnedAway> { stranger.resolveStream("ffmpeg http://localhost/ch/101") }
        // A refused session leaves no token behind.
        assertNull(session.token)
    }
}
