package tv.lorvizo.source

import kotlinx.coroutines.CancellationException
import java.io.IOException

/** Where the address that last answered for a playlist is kept (null: the primary). */
interface AddressMemory {
    fun get(): String?
    fun set(address: String?)
}

/** An [AddressMemory] that lasts as long as the object. */
class InMemoryAddresses : AddressMemory {
    @Volatile private var address: String? = null
    override fun get(): String? = address
    override fun set(address: String?) { this.address = address }
}

/** The addresses of a playlist: keys for storing the chosen one, and labels for the log. */
object Addresses {
    /** A playlist as the device store knows it. */
    interface Playlist {
        val id: String
    }

    /** The device-store key of the address chosen for one connection of [entry]. */
    fun key(entry: Playlist, connection: String): String = "address:${entry.id}:$connection"

    /** "primary (host)" for index 0, "backup 2 (host)" for index 2. */
    fun label(index: Int, address: String): String =
        (if (index == 0) "primary" else "backup $index") + " (${hostOf(address)})"

    /** Every address, the primary first. */
    fun of(config: SourceConfig): List<String> = config.addresses
}

/** Stream links in a fixed format: "ts" or "m3u8" swap a link's .ts/.m3u8 ending; "auto" keeps it. */
internal object StreamFormat {
    fun apply(url: String, format: String): String {
        if (format != "ts" && format != "m3u8") return url
        val path = url.substringBefore('?')
        val rest = url.substring(path.length)
        val ext = path.substringAfterLast('/').substringAfterLast('.', "")
        return if (ext == "ts" || ext == "m3u8") path.dropLast(ext.length) + format + rest else url
    }
}

/**
 * A source reached through whichever of [config]'s addresses answers: the remembered one first,
 * then the others in order. The address that answers is remembered in [memory] (null for the
 * primary) and reported through [answering] when it changes; live and catch-up links follow
 * [config]'s fixed stream format. [open] opens the source for an address index and its config.
 */
class AddressedSource(
    private val config: SourceConfig,
    private val open: (Int, SourceConfig) -> Source,
    private val memory: AddressMemory,
    private val answering: (String) -> Unit,
) : Source {
    private val addresses = config.addresses.ifEmpty { listOf(config.url) }
    private val opened = HashMap<Int, Source>()
    @Volatile private var current: Int = memory.get()?.let { addresses.indexOf(it) }?.takeIf { it >= 0 } ?: 0

    private fun sourceAt(i: Int): Source = synchronized(opened) {
        opened.getOrPut(i) { open(i, if (i == 0) config else config.atAddress(addresses[i])) }
    }

    /** [block] on the current address, then on each other one while the failure is the address's. */
    private suspend fun <T> attempt(block: suspend (Source) -> T): T {
        val first = current
        var failure: IOException? = null
        for (k in addresses.indices) {
            val i = (first + k) % addresses.size
            try {
                val result = block(sourceAt(i))
                if (i != current) {
                    current = i
                    memory.set(if (i == 0) null else addresses[i])
                    answering(addresses[i])
                }
                return result
            } catch (e: IOException) {
                failure = e
            } catch (e: CancellationException) {
                throw e
            }
        }
        throw failure ?: IOException("no address")
    }

    override fun addressNow(): String = addresses[current]

    override suspend fun loadLineup(progress: (String) -> Unit): SourceLineup = attempt { it.loadLineup(progress) }

    override suspend fun guideAddresses(): List<String> = attempt { it.guideAddresses() }

    override suspend fun streamGuide(channels: List<GuideChannel>, from: Long, to: Long, onBatch: (List<SourceProgramme>) -> Unit): Int? =
        attempt { it.streamGuide(channels, from, to, onBatch) }

    override suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme> = attempt { it.pastGuide(channelId, at) }

    override suspend fun vodCategories(): List<VodCategory> = attempt { it.vodCategories() }

    override suspend fun vodPage(categoryId: String, page: Int): VodPage = attempt { it.vodPage(categoryId, page) }

    override suspend fun searchVod(query: String): List<VodItem> = attempt { it.searchVod(query) }

    override suspend fun vodDetails(item: VodItem): VodItem = attempt { it.vodDetails(item) }

    override suspend fun seasons(series: VodItem): List<VodSeason> = attempt { it.seasons(series) }

    override suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode> = attempt { it.episodes(series, season) }

    override fun forgetSeries(series: VodItem) {
        synchronized(opened) { opened.values.toList() }.forEach { it.forgetSeries(series) }
    }

    override suspend fun resolveVod(play: String): StreamRequest = attempt { it.resolveVod(play) }

    override suspend fun resolveStream(stream: String): StreamRequest =
        attempt { it.resolveStream(stream) }.let { it.copy(url = StreamFormat.apply(it.url, config.streamFormat)) }

    override suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long): StreamRequest =
        attempt { it.resolveArchive(channelId, stream, start, durationS) }.let { it.copy(url = StreamFormat.apply(it.url, config.streamFormat)) }
}
