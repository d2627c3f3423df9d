// Stand-in for an IPTV playlist provider: the server a viewer's playlist address points at. It
// serves, from its data set in stubs/data/provider (ProviderData), an extended M3U playlist, its
// XMLTV guides and a short playable clip for every stream link (live, catch-up, movie, episode),
// plus small generated images for logos and posters. Other protocols of the same provider join it
// as route functions beside m3uRoutes (see handle).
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

    /** The clip for a stream path ending in .ts, .mp4 or .mkv, or a one-segment HLS list for .m3u8. */
    internal fun sendStream(call: StubCall, path: String) {
        when (path.substringAfterLast('.', "")) {
            "m3u8" -> call.send(200, hlsList(), "application/vnd.apple.mpegurl")
            "ts" -> call.send(200, clip, "video/mp2t")
            "mp4", "mkv", "avi" -> call.send(200, clip, "video/mp2t")
            else -> call.send(404, """{"error":"format"}""")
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
            p == "/clip.ts" -> call.send(200, clip, "video/mp2t")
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

/** Starts the stand-in on the port given (default 8086) and keeps it running. */
fun main(args: Array<String>) {
    val stub = ProviderStub(args.firstOrNull()?.toInt() ?: 8086)
    println("provider stand-in at ${stub.base}: playlist ${stub.base}/playlist.m3u, guide ${stub.base}/guide.xml.gz")
    Thread.currentThread().join()
}
