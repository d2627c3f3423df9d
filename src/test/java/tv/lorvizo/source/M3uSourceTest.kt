/*
 * Exercises M3uSource against the ProviderStub HTTP server. The playlist becomes groups and
 * channels, the guide is streamed for a window and looked up for a past day, and VOD is read as
 * categories, pages, search, seasons and episodes. Resolved and catch-up links are then requested
 * over HTTP, and only their status codes are checked. The last test runs the pure M3uPlaylist
 * parser on an inline playlist.
 */
package tv.lorvizo.source

import kotlinx.coroutines.runBlocking
import tv.lorvizo.stubs.ProviderStub
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class M3uSourceTest {
    private val stub = ProviderStub(0)
    /**
     * Epoch seconds, matching programme start and stop values.
     */
    private val now = System.currentTimeMillis() / 1000

    @AfterTest fun stop() = stub.server.stop()

    /**
     * Makes a GET request, throws the body away and returns only the HTTP status code.
     */
    private fun status(url: String) = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode()

    @Test fun `the stand-in's playlist gives its groups, channels, guide and titles`() = runBlocking {
        val source = M3uSource(SourceConfig.M3u("${stub.base}/playlist.m3u"))
        val lineup = source.loadLineup {}
        // Groups keep the order in which the playlist first uses them.
        assertEquals(listOf("NEWS", "Sports", "Kids & Family", "Music", "Late Night"), lineup.groups.map { it.title })
        assertEquals(7, lineup.channels.size)
        val news = lineup.channels.first { it.name == "Lorvizo News" }
        // The news channel's guide id, group, number and 72 archive hours all come from its
        // playlist attributes.
        assertEquals(listOf("news.one", "NEWS", "1", "72"), listOf(news.epgId, news.groupId, "${news.number}", "${news.archiveHours}"))
        assertEquals("${stub.base}/art/channel-101.png", news.logo)
        // Music Box is expected to have number 0.
        assertEquals(0, lineup.channels.first { it.name == "Music Box" }.number)

        val got = mutableListOf<SourceProgramme>()
        // streamGuide returns how many programmes it handed to the callback, so the count must
        // equal what was collected.
        val total = source.streamGuide(lineup.channels.map { GuideChannel(it.id, it.epgId, it.name) }, now - 3600, now + 7200) { got += it }
        assertEquals(got.size, total)
        val byChannel = got.groupBy { it.channelId }
        // At least one news programme covers the present moment.
        assertTrue(byChannel.getValue(news.id).any { now in it.start until it.stop })
        // Sport Two's guide id is not in the playlist's guide, and Kids Fun has none.
        assertEquals(setOf("news.one", "world.news", "sport.one", "music.box", "night.shows"), byChannel.keys)
        val yesterday = source.pastGuide(news.id, now - 86_400)
        // The floor expression is the start of that UTC day; for example, 1_700_000_000 / 86_400 *
        // 86_400 gives 1_699_920_000, and every returned programme must stop after that point.
        assertTrue(yesterday.isNotEmpty() && yesterday.all { it.channelId == news.id && it.stop > (now - 86_400) / 86_400 * 86_400 })

        val categories = source.vodCategories()
        // Movie category ids take an m: prefix and series ids an s: prefix, each followed by the
        // full group title.
        assertEquals(listOf("m:Movies: DRAMA", "m:Movies: Comedy", "m:Movies: After Hours 18+", "s:Series: CRIME", "s:Series: Documentary"), categories.map { it.id })
        val drama = source.vodPage("m:Movies: DRAMA", 1)
        assertEquals(listOf("The Quiet Harbour" to 2019, "Paper Cities" to 2021), drama.items.map { it.title to it.year })
        // The search must turn up exactly one series, which is then walked into its seasons and
        // episodes.
        val show = source.searchVod("harbour").single { it.isSeries }
        val seasons = source.seasons(show)
        assertEquals(listOf(1, 2), seasons.map { it.number })
        assertEquals(listOf(1, 2, 3), source.episodes(show, seasons[0]).map { it.number })
        assertEquals(200, status(source.resolveVod(drama.items[0].play).url))
    }

    @Test fun `catch-up links in both playlist forms reach the archive`() = runBlocking {
        val source = M3uSource(SourceConfig.M3u("${stub.base}/playlist.m3u"))
        val channels = source.loadLineup {}.channels
        for (name in listOf("Lorvizo News", "Sport One")) {
            val c = channels.first { it.name == name }
            val link = source.catchupUrl(c, SourceProgramme(c.id, now - 7200, now - 5400, "x"))
            // The link carries the programme's start and end unchanged.
            assertEquals(now - 7200 to now - 5400, link.startsAt to link.endsAt)
            assertEquals(200, status(link.url), link.url)
            // Before the archive begins the stand-in refuses, so the start really is in the link.
            assertEquals(404, status(source.catchupUrl(c, SourceProgramme(c.id, now - 4 * 86_400, now - 4 * 86_400 + 1800, "x")).url))
        }
    }

    /**
     * A new M3uSource that has never loaded its lineup still builds a catch-up link that works.
     */
    @Test fun `catch-up reaches the archive before the source has read its playlist`() = runBlocking {
        val config = SourceConfig.M3u("${stub.base}/playlist.m3u")
        val news = M3uSource(config).loadLineup {}.channels.first { it.name == "Lorvizo News" }
        assertEquals(200, status(M3uSource(config).catchupUrl(news, SourceProgramme(news.id, now - 7200, now - 5400, "x")).url))
    }

    /**
     * Checks the pure parser on an inline playlist, with no network involved.
     */
    @Test fun `a playlist's attributes are read and broken entries skipped`() {
        val p = M3uPlaylist.parse(
            """
            #EXTM3U x-tvg-url="http://g/one.xml.gz,http://g/two.xml" catchup-days="2"
            #EXTINF:-1 tvg-id="a.uk" tvg-name="A" tvg-logo="http://l/a.png" tvg-chno="7" group-title="News, World" catchup="append" catchup-source="?start={utc}",A, the first
            http://s/a.ts
            #EXTINF:-1 tvg-id="lost",Lost without an address
            #EXTINF:-1 tvg-id="b",B
            not a link
            #EXTINF:-1,C
            #EXTGRP:Music
            http://s/c.ts
            """.trimIndent(),
        )
        // The comma-separated x-tvg-url header is split into one guide address per entry.
        assertEquals(listOf("http://g/one.xml.gz", "http://g/two.xml"), p.guides)
        // An entry with no address line, and one followed by a line that is not a link, are both
        // dropped. The name is taken after the comma that ends the attributes, so its own comma is
        // kept.
        assertEquals(listOf("A, the first", "C"), p.entries.map { it.name })
        val a = p.entries[0]
        // The comma inside the quoted group-title stays part of the value, and catchupDays 2 comes
        // from the header, because the entry itself gives none.
        assertEquals(listOf("a.uk", "http://l/a.png", "7", "News, World", "append", "2"),
            listOf(a.epgId, a.logo, "${a.number}", a.group, a.catchup, "${a.catchupDays}"))
        // #EXTGRP supplies the group for an entry that has no group-title.
        assertEquals("Music", p.entries[1].group)
        // In append mode the catchup-source is added to the stream address, and {utc} becomes the
        // first of the three numbers, 100.
        assertEquals("http://s/a.ts?start=100", M3uPlaylist.archiveUrl(a.url, a.catchup, a.catchupSource, 100, 60, 200))
    }
}
