package tv.lorvizo.connections

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import tv.lorvizo.source.GuideChannel
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.SourceLineup
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.StreamRequest
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodPage
import tv.lorvizo.source.VodSeason

class ConnectedSourceTest {
    /** The account service's leases, one lease per connection, seen from each device. */
    private class Leases {
        val held = mutableMapOf<String, Pair<String, Int>>()
        fun of(device: String) = object : ConnectionDiscovery {
            override suspend fun leases() = synchronized(held) {
                held.map { (c, d) -> ConnectionLease(c, d.second, d.first, d.first == device) }
            }
            override suspend fun hold(connection: String, slot: Int, takeOver: Boolean): Boolean = synchronized(held) {
                val other = held[connection]
                if (other != null && other != device to slot && !takeOver) return false
                held.entries.removeAll { it.value == device to slot }
                held[connection] = device to slot
                true
            }
            override suspend fun release(slot: Int) = synchronized(held) { held.entries.removeAll { it.value == device to slot }; Unit }
        }
    }

    /** A provider account that only makes links, saying whose they are. */
    private class Links(val user: String) : Source {
        override suspend fun resolveStream(stream: String) = StreamRequest("http://provider/live/$user/$stream.ts")
        override suspend fun resolveVod(play: String) = StreamRequest("http://provider/movie/$user/$play")
        override suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long) = StreamRequest("")
        override suspend fun loadLineup(progress: (String) -> Unit): SourceLineup = TODO()
        override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onBatch: (List<SourceProgramme>) -> Unit): Int? = TODO()
        override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> = TODO()
        override suspend fun vodCategories(): List<VodCategory> = TODO()
        override suspend fun vodPage(categoryId: String, page: Int): VodPage = TODO()
        override suspend fun searchVod(query: String): List<VodItem> = TODO()
        override suspend fun vodDetails(item: VodItem): VodItem = TODO()
        override suspend fun seasons(series: VodItem): List<VodSeason> = TODO()
        override suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode> = TODO()
        override fun forgetSeries(series: VodItem) = TODO()
    }

    private val config = SourceConfig.Xtream("http://provider", "anna", "secret")

    private fun device(leases: Leases, name: String, extras: List<ExtraConnection> = emptyList(), pin: String? = null) = ConnectedSource(
        Links("anna"), config, PlaylistConnections(extras),
        scan = { _, c -> Links((c as SourceConfig.Xtream).username) },
        discovery = leases.of(name),
        memory = object : ConnectionMemory { var id: String? = null; override fun get() = id; override fun set(id: String?) { this.id = id } },
        pin = { pin }, pinCleared = {},
        timing = ConnectionTiming(leaseWaitMs = 0, queueMs = 300),
    )

    @Test
    fun aConnectionInUseIsTakenOverAndTheOtherScreenNoticesIt() = runBlocking<Unit> {
        val leases = Leases()
        val lounge = device(leases, "Lounge")
        val kitchen = device(leases, "Kitchen")
        val watching = PictureConnection(0) { lounge }
        assertEquals("http://provider/live/anna/7.ts", watching.resolve { lounge.resolveStream("7") }.url)

        val wanting = PictureConnection(0) { kitchen }
        val refused = assertFailsWith<ConnectionsInUse> { wanting.resolve { kitchen.resolveStream("9") } }
        assertEquals(listOf("Lounge"), refused.holders)
        assertNull(watching.playing())

        wanting.takeOver()
        assertTrue(wanting.resolve { kitchen.resolveStream("9") }.url.endsWith("/9.ts"))
        assertEquals("Kitchen", watching.playing())
        assertFailsWith<ConnectionTakenOver> { watching.trouble(started = true) }
    }

    @Test
    fun aPictureHereTakingTheConnectionTellsTheOtherPicture() = runBlocking<Unit> {
        val lounge = device(Leases(), "Lounge")
        val first = PictureConnection(0) { lounge }
        val second = PictureConnection(1) { lounge }
        first.resolve { lounge.resolveStream("1") }
        second.takeOver()
        assertEquals("picture 2 here", first.playing())
    }

    @Test
    fun screensShareOutTheConnectionsAndMoveOffOneTheProviderRefuses() = runBlocking<Unit> {
        val leases = Leases()
        val extra = ExtraConnection("c2", "Second", username = "ben", password = "pw")
        val lounge = device(leases, "Lounge", listOf(extra))
        val first = PictureConnection(0) { lounge }
        val second = PictureConnection(1) { lounge }
        assertTrue(first.resolve { lounge.resolveStream("1") }.url.contains("/anna/"))
        assertTrue(second.resolve { lounge.resolveStream("2") }.url.contains("/ben/"))
        assertEquals("Second", second.addressNow())

        // The second screen stops; the first, refused on the main connection, moves to the freed one.
        second.stop()
        assertTrue(first.trouble(started = false))
        assertTrue(first.resolve { lounge.resolveStream("1") }.url.contains("/ben/"))
        // With both refused lately there is nowhere else to go.
        assertEquals(false, first.trouble(started = false))
    }
}
