// Stand-in for an IPTV playlist provider: the server a viewer's playlist address points at. It
// serves, from its data set in stubs/data/provider (ProviderData), an extended M3U playlist, its
// XMLTV guides and a short playable clip, repeated, for every stream link (without end for a live
// one, as a few minutes' file for catch-up, a movie or an episode), plus small generated images
// for logos and posters. Other protocols of the same provider join it as route functions beside
// m3uRoutes (see handle).
// Start: ProviderStub(port) in-process (port 0 takes a free one; `base` is its address), or
// `mvn -q exec:java -Dmain.class=tv.lorvizo.stubs.ProviderStubKt -Dexec.args=PORT`.
// The playlist is then at <base>/playlist.m3u.
package tv.lorvizo.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class ProviderStub(
    port: Int = 0,
    val dir: File = ProviderData.defaultDir(),
    /** The stand-in's clock in epoch seconds; tests may fix it. */
    val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    val data: ProviderData = ProviderData.load(dir)
    private val clip: ByteArray = File(dir, "clip.ts").readBytes()

    /** The portal's handshake and play-link tokens (ProviderPanels). */
    val portal = PortalSessions()
    val server = StubServer(port) { call -> handle(call) }
    val base: String get() = server.base

    private fun handle(call: StubCall) {
        if (call.method != "GET" && call.method != "HEAD") return call.send(405, """{"error":"method"}""")
        if (panelRoutes(call) || m3uRoutes(call)) return
        mediaRoutes(call)
    }

    /**
     * The clip for a stream path ending in .ts, .mp4 or .mkv: for a [live] link repeated without
     * end, as fast as it plays (the first two copies at once, to fill the player's buffer); for any
     * other (a film, an episode, a recording) [FILE_COPIES] copies of it as a finished HLS list,
     * which the player gives a length and seeks in (a TS file over HTTP gets no length from
     * libVLC). A one-segment HLS list for .m3u8.
     */
    internal fun sendStream(call: StubCall, path: String, live: Boolean) {
        when (path.substringAfterLast('.', "")) {
            "m3u8" -> call.send(200, hlsList(), "application/vnd.apple.mpegurl")
            "ts", "mp4", "mkv", "avi" ->
                if (live) call.stream("video/mp2t") { n -> if (n > 1) Thread.sleep(clipTicks / 90); clipCopy(n) }
                else call.send(200, fileList(), "application/vnd.apple.mpegurl")
            else -> call.send(404, """{"error":"format"}""")
        }
    }

    /** How many packets of each stream (by PID) carry a payload: each copy's continuity counters run on by as many. */
    private val payloads = clip.indices.step(188).filter { clip[it + 3].toInt() and 0x10 != 0 }.groupingBy { pid(clip, it) }.eachCount()

    /** The clip's length in 90 kHz ticks: from its first clock reference to its last, and one step more. */
    private val clipTicks: Long = clip.indices.step(188).mapNotNull { at -> pcrAt(clip, at)?.let { readClock(clip, it, true) } }
        .let { pcrs -> (pcrs.last() - pcrs.first()) * pcrs.size / (pcrs.size - 1) }

    /** What a film's, an episode's or a recording's link gives: [FILE_COPIES] copies of the clip (`/clip.ts?copy=n`), listed. */
    private fun fileList() = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${clipTicks / 90_000 + 1}\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
        (0 until FILE_COPIES).joinToString("") { "#EXTINF:${clipTicks / 90_000.0},\n$base/clip.ts?copy=$it\n" } + "#EXT-X-ENDLIST\n"

    /**
     * Copy [n] of the clip: its clocks (PCR, PTS, DTS) and continuity counters run on from copy
     * n - 1, so that copies one after another play as one stream.
     */
    private fun clipCopy(n: Int): ByteArray {
        val out = clip.copyOf()
        for (at in out.indices step 188) {
            val cc = out[at + 3].toInt()
            if (cc and 0x10 != 0) out[at + 3] = ((cc and 0xf0) or ((cc + n * payloads.getValue(pid(out, at))) and 15)).toByte()
            pcrAt(out, at)?.let { shiftClock(out, it, n * clipTicks, true) }
            // A packet that starts a PES: its PTS, and its DTS when it has one.
            val pes = at + if (cc and 0x20 != 0) 5 + (out[at + 4].toInt() and 0xff) else 4
            if (out[at + 1].toInt() and 0x40 != 0 && cc and 0x10 != 0 && pes + 19 <= at + 188 &&
                out[pes] == 0.toByte() && out[pes + 1] == 0.toByte() && out[pes + 2] == 1.toByte()) {
                val flags = out[pes + 7].toInt()
                if (flags and 0x80 != 0) shiftClock(out, pes + 9, n * clipTicks, false)
                if (flags and 0x40 != 0) shiftClock(out, pes + 14, n * clipTicks, false)
            }
        }
        return out
    }

    private fun pid(b: ByteArray, at: Int) = ((b[at + 1].toInt() and 0x1f) shl 8) or (b[at + 2].toInt() and 0xff)

    /** Where the packet at [at] keeps its PCR, if it has one. */
    private fun pcrAt(b: ByteArray, at: Int): Int? =
        (at + 6).takeIf { b[at + 3].toInt() and 0x20 != 0 && b[at + 4].toInt() and 0xff > 0 && b[at + 5].toInt() and 0x10 != 0 }

    /** A 33-bit clock in 90 kHz ticks at [at]: a PCR's base, or a PES header's PTS or DTS. */
    private fun readClock(b: ByteArray, at: Int, pcr: Boolean): Long {
        val u = { i: Int -> (b[at + i].toLong() and 0xff) }
        return if (pcr) (u(0) shl 25) or (u(1) shl 17) or (u(2) shl 9) or (u(3) shl 1) or (u(4) shr 7)
        else ((u(0) shr 1 and 7) shl 30) or (u(1) shl 22) or ((u(2) shr 1) shl 15) or (u(3) shl 7) or (u(4) shr 1)
    }

    /** Moves the clock at [at] on by [ticks], keeping its marker and reserved bits. */
    private fun shiftClock(b: ByteArray, at: Int, ticks: Long, pcr: Boolean) {
        val v = (readClock(b, at, pcr) + ticks) and 0x1ffffffffL
        if (pcr) {
            for (i in 0..3) b[at + i] = (v shr (25 - 8 * i)).toByte()
            b[at + 4] = ((b[at + 4].toInt() and 0x7f) or ((v and 1).toInt() shl 7)).toByte()
        } else {
            b[at] = ((b[at].toInt() and 0xf1) or ((v shr 30 and 7).toInt() shl 1)).toByte()
            b[at + 1] = (v shr 22).toByte()
            b[at + 2] = ((v shr 14 and 0xfe) or 1).toByte()
            b[at + 3] = (v shr 7).toByte()
            b[at + 4] = ((v shl 1 and 0xfe) or 1).toByte()
        }
    }

    private fun hlsList() = """
        #EXTM3U
        #EXT-X-VERSION:3
        #EXT-X-TARGETDURATION:4
        #EXT-X-MEDIA-SEQUENCE:0
        #EXTINF:3.0,
        $base/clip.ts
        #EXT-X-ENDLIST
    """.trimIndent() + "\n"

    /** Whether [start] lies in a channel's archive: within its catch-up days and in the past. */
    internal fun inArchive(c: ProviderData.Channel, start: Long): Boolean =
        c.catchupDays > 0 && start >= now() - c.catchupDays * 86_400L && start < now()

    /** The address of the generated image [name] (a logo or a poster). */
    internal fun art(name: String) = "$base/art/$name.png"

    private fun mediaRoutes(call: StubCall) {
        val p = call.path
        when {
            p == "/clip.ts" -> call.send(200, clipCopy(call.query["copy"]?.toIntOrNull() ?: 0), "video/mp2t")
            p.startsWith("/art/") && p.endsWith(".png") -> call.send(200, tile(p.removePrefix("/art/").removeSuffix(".png")), "image/png")
        }
    }

    /** A small square in a colour of its own for each name. */
    private fun tile(name: String): ByteArray {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(java.awt.Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.5f, 0.7f))
        g.fillRect(0, 0, 48, 48)
        g.color = java.awt.Color.WHITE
        g.fillRect(12, 12, 24, 24)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

/** A film's, an episode's or a recording's list holds this many copies of the clip: three minutes of a three-second clip. */
private const val FILE_COPIES = 60

/** Starts the stand-in on the port given (default 8086) and keeps it running. */
fun main(args: Array<String>) {
    val stub = ProviderStub(args.firstOrNull()?.toInt() ?: 8086)
    println("provider stand-in at ${stub.base}: playlist ${stub.base}/playlist.m3u, guide ${stub.base}/guide.xml.gz")
    Thread.currentThread().join()
}
