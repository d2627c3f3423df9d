/*
 * Checks how extra XMLTV guides are merged into an M3U source's own guide. The guide helper wraps
 * an M3uSource in GuidedSource, loads the lineup and streams programmes for every channel over a
 * window from one hour back to three hours ahead, grouped by channel id. The second test builds a
 * GuideReport across the guide feeds and ranks listings for a channel.
 */
package tv.lorvizo.source

import kotlinx.coroutines.runBlocking
import tv.lorvizo.stubs.ProviderStub
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GuidesTest {
    private val stub = ProviderStub(0)
    /**
     * Epoch seconds, the unit that streamGuide and the programme times use.
     */
    private val now = System.currentTimeMillis() / 1000
    private val extra get() = "${stub.base}/guides/extra.xml.gz"

    @AfterTest fun stop() = stub.server.stop()

    private suspend fun guide(config: SourceConfig.M3u): Map<String, List<SourceProgramme>> {
        val source = GuidedSource.over(M3uSource(config), config) {}
        val channels = source.loadLineup {}.channels.map { GuideChannel(it.id, it.epgId, it.name) }
        val got = mutableListOf<SourceProgramme>()
        source.streamGuide(channels, now - 3600, now + 3 * 3600) { got += it }
        return got.groupBy { it.channelId }
    }

    @Test fun `extra guides serve channels by guide id, by name when asked, and by the viewer's pick`() = runBlocking {
        val plain = SourceConfig.M3u("${stub.base}/playlist.m3u", guides = listOf(extra))
        val byId = guide(plain)
        // Sport Two is matched in the extra guide by its guide id, but Kids Fun, which is matched
        // only by name, stays out while name matching is off.
        assertTrue("sport.two.alt" in byId)
        assertTrue(byId.keys.none { it == "Kids Fun" })

        // Name matching is turned on, and sport.one is pointed at the extra guide's sport.two.old
        // listing.
        val picked = plain.withGuideByName(true).withGuidePick("sport.one", GuidePick(extra, "sport.two.old", "Sport 2 Classic"))
            as SourceConfig.M3u
        val all = guide(picked)
        assertTrue(all.getValue("Kids Fun").isNotEmpty())
        // The pick replaces the playlist's own guide: the decoy plays the news schedule.
        val titles = all.getValue("sport.one").map { it.title }.toSet()
        assertTrue(titles.isNotEmpty() && titles.all { it in setOf("Morning Headlines", "Business Hour", "Weather Watch", "World Report") }, "$titles")
        // No two news.one programmes share a start time, even though two guides are read.
        assertEquals(all.getValue("news.one").size, all.getValue("news.one").distinctBy { it.start }.size)
    }

    @Test fun `a guide report ranks the listing that fits a channel first`() = runBlocking {
        val config = SourceConfig.M3u("${stub.base}/playlist.m3u", guides = listOf(extra, "${stub.base}/guides/none.xml"))
        val source = M3uSource(config)
        val lineup = source.loadLineup {}
        val channels = lineup.channels.map { GuideReport.Channel(it.id, it.name, it.groupId, it.epgId) }
        val report = GuideReport.build(source, config, channels, now) {}
        // The playlist's own guide is listed first, then the extra feed, and the missing none.xml
        // is reported as not ok.
        assertEquals(listOf(true, true, false), report.feeds.map { it.ok })
        assertEquals("playlist", report.feeds[0].source)
        // An exact guide-id match heads the short list.
        assertEquals("sport.two.alt", report.shortList("sport.two.alt", "Sport Two").first().id)
        val kids = report.shortList("Kids Fun", "Kids Fun")
        // Kids Fun is matched by name to kidsfun.tv, and guideOf names the feed that holds that
        // listing.
        assertEquals("kidsfun.tv", kids.first().id)
        assertEquals(extra, report.guideOf(kids.first()))
        // A listing for a different channel is kept out of the short list.
        assertTrue(kids.none { it.id == "news.one" })
    }
}
