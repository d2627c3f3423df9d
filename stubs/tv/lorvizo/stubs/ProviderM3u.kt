// Part of the playlist provider stand-in (ProviderStub): the extended M3U playlist, its XMLTV
// guides, and the stream links the playlist names.
package tv.lorvizo.stubs

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream

/**
 * Answers the M3U side of the provider: `/playlist.m3u`, `/guide.xml[.gz]`, `/guides/<id>.xml[.gz]`,
 * `/live/<channel>.<ts|m3u8>` (with `utc`/`lutc` for a shifted catch-up), `/archive/<channel>.ts`
 * (`utc`, `duration`), `/movie/<id>.<ext>` and `/series/<episode>.<ext>`. False when the path is
 * none of these.
 */
internal fun ProviderStub.m3uRoutes(call: StubCall): Boolean {
    val p = call.path
    val name = p.substringAfterLast('/')
    val id = name.substringBefore('.')
    when {
        p == "/playlist.m3u" -> call.send(200, playlist(), "audio/x-mpegurl")
        p == "/guide.xml" || p == "/guide.xml.gz" -> sendGuide(call, "main", p.endsWith(".gz"))
        p.startsWith("/guides/") && (p.endsWith(".xml") || p.endsWith(".xml.gz")) ->
            if (data.guides.any { it.id == id }) sendGuide(call, id, p.endsWith(".gz")) else call.send(404, """{"error":"guide"}""")
        p.startsWith("/live/") -> {
            val c = data.channel(id) ?: return call.send(404, """{"error":"channel"}""").let { true }
            val utc = call.query["utc"]?.toLongOrNull()
            // A shifted live link behaves the same way: utc only chooses between a 404 and the
            // clip list, with no content from that moment in the past.
            if (utc != null && (c.catchup != "shift" || !inArchive(c, utc))) call.send(404, """{"error":"archive"}""")
            else sendStream(call, name, live = utc == null)
        }
        p.startsWith("/archive/") -> {
            val c = data.channel(id)
            val utc = call.query["utc"]?.toLongOrNull()
            val duration = call.query["duration"]?.toLongOrNull()
            // A real catch-up source serves the stretch of archive that utc and duration ask for,
            // but here both only decide between an answer and a 404. Any accepted request gets the
            // same list of clip copies, so the recording's start and length never follow the
            // request.
            if (c == null || utc == null || duration == null || duration <= 0 || !inArchive(c, utc)) call.send(404, """{"error":"archive"}""")
            else sendStream(call, name, live = false)
        }
        p.startsWith("/movie/") ->
            if (data.movies.any { it.id == id }) sendStream(call, name, live = false) else call.send(404, """{"error":"movie"}""")
        p.startsWith("/series/") ->
            if (data.episodes().any { it.third.id == id }) sendStream(call, name, live = false) else call.send(404, """{"error":"episode"}""")
        else -> return false
    }
    return true
}

private fun attr(name: String, value: Any?) = if (value == null) "" else " $name=\"$value\""

/** Live channels, then movies and series episodes, as an extended M3U with its guide in the header. */
internal fun ProviderStub.playlist(): String = buildString {
    append("#EXTM3U url-tvg=\"$base/guide.xml.gz\"\n")
    val groups = data.groups.associateBy { it.id }
    for (c in data.channels) {
        append("#EXTINF:-1")
        append(attr("tvg-id", c.epgId))
        append(attr("tvg-name", c.name))
        append(attr("tvg-logo", art("channel-${c.id}")))
        append(attr("tvg-chno", c.number.takeIf { it > 0 }))
        append(attr("group-title", groups[c.group]?.title))
        if (c.catchupDays > 0) {
            append(attr("catchup", c.catchup))
            append(attr("catchup-days", c.catchupDays))
            if (c.catchup == "default") append(attr("catchup-source", "$base/archive/${c.id}.ts?utc={utc}&duration={duration}"))
        }
        append(",${c.name}\n$base/live/${c.id}.ts\n")
    }
    val movieCats = data.movieCategories.associateBy { it.id }
    for (m in data.movies) {
        val title = m.title + (m.year?.let { " ($it)" } ?: "")
        append("#EXTINF:-1${attr("tvg-name", title)}${attr("tvg-logo", art("movie-${m.id}"))}")
        append("${attr("group-title", "Movies: " + movieCats[m.category]?.title)},$title\n$base/movie/${m.id}.mp4\n")
    }
    val seriesCats = data.seriesCategories.associateBy { it.id }
    for ((s, season, e) in data.episodes()) {
        val title = "%s S%02d E%02d".format(s.title, season.number, e.number)
        append("#EXTINF:-1${attr("tvg-name", title)}${attr("tvg-logo", art("series-${s.id}"))}")
        append("${attr("group-title", "Series: " + seriesCats[s.category]?.title)},$title\n$base/series/${e.id}.mp4\n")
    }
}

private val xmltvTime = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * The XMLTV guide [guideId]: the channels it lists (and its decoys), with their programmes from
 * the start of the longest archive until two days ahead.
 */
internal fun ProviderStub.guide(guideId: String): String = buildString {
    val guide = data.guides.first { it.id == guideId }
    val now = now()
    val from = (now - maxOf(1, data.channels.maxOf { it.catchupDays }) * 86_400L) / 3600 * 3600
    val to = now + 2 * 86_400L
    val listed = data.channels.filter { it.guide == guideId && it.listedAs != null }
        .map { Triple(it.listedAs!!, it.name, it.schedule) } + guide.decoys.map { Triple(it.id, it.name, it.schedule) }
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"${esc(guide.title)}\">\n")
    for ((id, name, _) in listed) {
        append("  <channel id=\"${esc(id)}\"><display-name>${esc(name)}</display-name><icon src=\"${art("guide-$id")}\"/></channel>\n")
    }
    for ((id, _, schedule) in listed) {
        for (pr in data.programmes(schedule, from, to)) {
            append("  <programme start=\"${xmltvTime.format(Instant.ofEpochSecond(pr.start))}\" stop=\"${xmltvTime.format(Instant.ofEpochSecond(pr.stop))}\" channel=\"${esc(id)}\">")
            append("<title lang=\"en\">${esc(pr.slot.title)}</title>")
            pr.slot.description?.let { append("<desc lang=\"en\">${esc(it)}</desc>") }
            pr.slot.category?.let { append("<category lang=\"en\">${esc(it)}</category>") }
            append("</programme>\n")
        }
    }
    append("</tv>\n")
}

private fun ProviderStub.sendGuide(call: StubCall, guideId: String, gzip: Boolean) {
    val xml = guide(guideId).encodeToByteArray()
    if (!gzip) return call.send(200, xml, "application/xml")
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(xml) }
    call.send(200, out.toByteArray(), "application/gzip")
}
