/*
 * Checks that AddressedSource moves from an unreachable primary playlist address to its backup and
 * stores the address that answered. A second source built on the same memory starts from that
 * stored address.
 */
package tv.lorvizo.source

import kotlinx.coroutines.runBlocking
import tv.lorvizo.stubs.ProviderStub
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class AddressedSourceTest {
    private val stub = ProviderStub(0)
    /**
     * Binds a loopback port, reads its number and closes the socket, which leaves an address with
     * no listener.
     */
    private val dead = "http://127.0.0.1:${ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }}/playlist.m3u"

    @AfterTest fun stop() = stub.server.stop()

    @Test fun `a dead primary fails over to the backup, which is remembered and tried first next time`() = runBlocking {
        val live = "${stub.base}/playlist.m3u"
        val config = SourceConfig.M3u(dead, backups = listOf(live), streamFormat = "m3u8")
        val memory = InMemoryAddresses()
        val opened = mutableListOf<Int>()
        val answered = mutableListOf<String>()
        // The factory records the index of each address it opens, and the last lambda records
        // every address that answered.
        fun addressed() = AddressedSource(config, { i, c -> opened += i; M3uSource(c as SourceConfig.M3u) }, memory) { answered += it }

        val first = addressed()
        val channel = first.loadLineup {}.channels.first()
        // Index 0 is the dead primary and index 1 is the backup.
        assertEquals(listOf(0, 1), opened)
        assertEquals(listOf(live), answered)
        assertEquals(live, memory.get())
        assertEquals(live, first.addressNow())
        // A live link is built on the answering address and takes the configured m3u8 extension.
        assertEquals("${stub.base}/live/${channel.stream.substringAfterLast('/').substringBefore('.')}.m3u8", first.playLive(channel).url)

        opened.clear()
        addressed().loadLineup {}
        // The remembered backup is opened directly, and no new answer is reported.
        assertEquals(listOf(1), opened)
        assertEquals(1, answered.size)
    }
}
