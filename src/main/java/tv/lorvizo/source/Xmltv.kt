package tv.lorvizo.source

import java.io.InputStream
import java.text.Normalizer
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * Reads XMLTV guides. Channels come before programmes in a guide (its DTD says so), so
 * [read] hands over every listing before the first programme.
 */
internal object Xmltv {
    private val factory = XMLInputFactory.newFactory().apply {
        setProperty(XMLInputFactory.SUPPORT_DTD, false)
        setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        setProperty(XMLInputFactory.IS_COALESCING, true)
    }

    /**
     * Reads [input]: [onListings] gets every channel of the guide (named after [guide]) once,
     * before any programme; [onProgramme] gets each programme with its listing id as channel id.
     */
    fun read(
        input: InputStream,
        guide: String,
        onListings: (List<GuideListing>) -> Unit,
        onProgramme: (SourceProgramme) -> Unit,
    ) {
        val r = factory.createXMLStreamReader(input, "UTF-8")
        val listings = ArrayList<GuideListing>()
        var handed = false
        fun hand() { if (!handed) { handed = true; onListings(listings) } }
        try {
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) continue
                when (r.localName) {
                    "channel" -> listings += channel(r, guide)
                    "programme" -> { hand(); programme(r)?.let(onProgramme) }
                }
            }
        } finally {
            r.close()
        }
        hand()
    }

    private fun channel(r: XMLStreamReader, guide: String): GuideListing {
        val id = r.getAttributeValue(null, "id").orEmpty()
        var name: String? = null
        var icon: String? = null
        children(r) { child ->
            when (child) {
                "display-name" -> r.elementText.trim().let { if (name == null && it.isNotEmpty()) name = it }
                "icon" -> { icon = r.getAttributeValue(null, "src"); skip(r) }
                else -> skip(r)
            }
        }
        return GuideListing(id, name, guide, icon)
    }

    private fun programme(r: XMLStreamReader): SourceProgramme? {
        val channel = r.getAttributeValue(null, "channel")
        val start = r.getAttributeValue(null, "start")?.let(::time)
        val stop = r.getAttributeValue(null, "stop")?.let(::time)
        var title: String? = null
        var desc: String? = null
        var category: String? = null
        children(r) { child ->
            when (child) {
                "title" -> r.elementText.trim().let { if (title == null) title = it }
                "desc" -> r.elementText.trim().let { if (desc == null && it.isNotEmpty()) desc = it }
                "category" -> r.elementText.trim().let { if (category == null && it.isNotEmpty()) category = it }
                else -> skip(r)
            }
        }
        if (channel == null || start == null) return null
        return SourceProgramme(channel, start, stop?.takeIf { it > start } ?: (start + 3600), title.orEmpty(), desc, category)
    }

    /** Calls [each] for every child element of the element [r] is on, leaving [r] on its end. */
    private inline fun children(r: XMLStreamReader, each: (String) -> Unit) {
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> each(r.localName)
                XMLStreamConstants.END_ELEMENT -> return
            }
        }
    }

    private fun skip(r: XMLStreamReader) {
        var depth = 1
        while (depth > 0 && r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> depth++
                XMLStreamConstants.END_ELEMENT -> depth--
            }
        }
    }

    /** "20261216053000 +0100" (seconds, zone and separators optional) in epoch seconds, or null. */
    fun time(text: String): Long? {
        val m = Regex("""^\s*(\d{4})(\d{2})(\d{2})(\d{2})?(\d{2})?(\d{2})?\s*([+-]\d{2}:?\d{2}|Z|UTC|GMT)?""").find(text) ?: return null
        val g = m.groupValues
        val local = runCatching {
            java.time.LocalDateTime.of(g[1].toInt(), g[2].toInt(), g[3].toInt(),
                g[4].ifEmpty { "0" }.toInt(), g[5].ifEmpty { "0" }.toInt(), g[6].ifEmpty { "0" }.toInt())
        }.getOrNull() ?: return null
        val zone = g[7].replace(":", "")
        val offsetS = if (zone.length == 5) (zone.substring(1, 3).toInt() * 3600 + zone.substring(3, 5).toInt() * 60) * (if (zone[0] == '-') -1 else 1) else 0
        return local.toEpochSecond(java.time.ZoneOffset.UTC) - offsetS
    }

    /**
     * A channel name reduced to what identifies it: no accents, case, punctuation, country
     * prefix ("UK:", "US |") or picture tags (HD, FHD, UHD, 4K, SD, HEVC).
     */
    fun key(name: String): String {
        val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
        return plain
            .replace(Regex("^\\s*[a-z]{2,3}\\s*[:|]\\s*"), "")
            .replace(Regex("\\b(hd|fhd|uhd|4k|sd|hevc|h265|h\\.265|1080p|720p|50fps)\\b"), "")
            .replace(Regex("[^\\p{L}\\p{N}+]"), "")
    }
}
