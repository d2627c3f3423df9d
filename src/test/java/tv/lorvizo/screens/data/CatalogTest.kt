/*
 * Drives Catalog against a ProviderStub, covering three cases: an M3U playlist loads until the
 * state flow reaches Ready and the guide arrives; a page that finishes after a newer load is
 * dropped; a missing playlist fails with a readable message. Each test shares one Catalog on a
 * Default-dispatcher scope, with an EventLog in a fresh temporary folder, and setting
 * ChannelLogos.dir points logo files into that folder too. After each test the scope is cancelled
 * and the stub server stopped, so no background work outlives the test.
 */
package tv.lorvizo.screens.data

import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodPage
import tv.lorvizo.stubs.ProviderStub

class CatalogTest {
    private val stub = ProviderStub(0)
    private val scope = CoroutineScope(Dispatchers.Default)
    private val dir = createTempDirectory().toFile()
    /**
     * ChannelLogos.dir is set as a side effect of building the Catalog, so logos land in this
     * test's folder.
     */
    private val catalog = Catalog(scope, EventLog(dir)).also { ChannelLogos.dir = dir.resolve("logos") }

    @AfterTest fun stop() { scope.cancel(); stub.server.stop() }

    @Test fun `an M3U playlist loads its lineup, then its guide`(): Unit = runBlocking {
        catalog.load(SourceConfig.M3u("${stub.base}/playlist.m3u"))
        // withTimeout turns a load that never reaches Ready into a failure after ten seconds
        // instead of a hang.
        val ready = withTimeout(10_000) { catalog.state.first { it is Catalog.State.Ready } } as Catalog.State.Ready
        // Numbered channels first, by number; the unnumbered one last.
        assertEquals(7, ready.channels.size)
        assertEquals("Music Box", ready.channels.last().name)
        // Each neighbouring pair, leaving out the last channel, must be in non-decreasing number
        // order.
        assertTrue(ready.channels.dropLast(1).zipWithNext().all { (a, b) -> a.number <= b.number })
        // The guide arrives after Ready, and guideAt stays 0 until it has, so this polls every 50
        // ms.
        withTimeout(10_000) { while (catalog.guideAt == 0L) delay(50) }
        val news = ready.channels.first { it.name == "Lorvizo News" }
        // nowNext takes seconds, hence the division by 1000; a non-null first element shows the
        // guide has an entry for this channel right now.
        assertNotNull(catalog.nowNext(news.id, nowMillis() / 1000).first)
    }

    @Test fun `a page still coming for the old playlist stays out of the new one`(): Unit = runBlocking {
        val late = CompletableDeferred<VodPage>()
        // wrap decorates the Source so that categories and pages come from this test: page 1
        // answers at once, while any later page waits on late until the test completes it.
        catalog.load(SourceConfig.M3u("${stub.base}/playlist.m3u"), wrap = { s -> object : Source by s {
            override suspend fun vodCategories() = listOf(VodCategory("c", "Films"))
            override suspend fun vodPage(categoryId: String, page: Int) =
                if (page == 1) VodPage(listOf(VodItem("1", VodKind.Movie, "One")), 2, 2) else late.await()
        } })
        withTimeout(10_000) { catalog.pages.first { "c" in it } }
        // loadMore asks for the next page, which now hangs on late while the playlist is loaded
        // again without the wrap.
        catalog.loadMore("c")
        catalog.load(SourceConfig.M3u("${stub.base}/playlist.m3u"))
        // Completing late only now delivers item Two after the reload.
        late.complete(VodPage(listOf(VodItem("2", VodKind.Movie, "Two")), 2, 2))
        // Waiting until loadingMore is false lets the stale request settle, so the check below
        // sees its final effect on category c.
        withTimeout(10_000) { while (catalog.loadingMore("c")) delay(20) }
        assertTrue(catalog.vod.value["c"].orEmpty().none { it.id == "2" })
    }

    @Test fun `a playlist that isn't there fails with the reason`() = runBlocking {
        // The failure message must begin with the name set here.
        catalog.playlistName = "Home"
        catalog.load(SourceConfig.M3u("${stub.base}/nothing.m3u"))
        val failed = withTimeout(10_000) { catalog.state.first { it is Catalog.State.Failed } } as Catalog.State.Failed
        assertTrue(failed.message.startsWith("Home's address was not found"), failed.message)
    }
}
