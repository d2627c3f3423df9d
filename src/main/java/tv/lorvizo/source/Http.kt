package tv.lorvizo.source

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.zip.GZIPInputStream

/** A server answered [status] for [url]. */
class SourceHttpException(val status: Int, val url: String) : IOException("HTTP $status from ${hostOf(url)}")

/** What came back was not what was asked for (not a playlist, not a guide). */
class SourceFormatException(message: String) : IOException(message)

internal fun hostOf(url: String): String = runCatching { URI(url.trim()).host }.getOrNull() ?: url

/** Plain GETs for the sources: playlists, guides and the like. */
internal object SourceHttp {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    const val USER_AGENT = "Lorvizo/1.0"

    /**
     * The body of [url], unzipped when it is gzip, for [read] to consume. Throws
     * [SourceHttpException] for an answer other than 2xx.
     */
    suspend fun <T> get(url: String, timeoutS: Long = 60, read: (InputStream) -> T): T = runInterruptible(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI(url.trim()))
            .timeout(Duration.ofSeconds(timeoutS))
            .header("User-Agent", USER_AGENT)
            .header("Accept-Encoding", "gzip")
            .GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            if (response.statusCode() !in 200..299) throw SourceHttpException(response.statusCode(), url)
            read(unzipped(body))
        }
    }

    suspend fun text(url: String, timeoutS: Long = 60): String = get(url, timeoutS) { it.readBytes().decodeToString() }

    /** [input] itself, or its gzip content when it starts with the gzip magic bytes. */
    fun unzipped(input: InputStream): InputStream {
        val b = BufferedInputStream(input, 64 * 1024)
        b.mark(2)
        val gz = b.read() == 0x1f && b.read() == 0x8b
        b.reset()
        return if (gz) GZIPInputStream(b, 64 * 1024) else b
    }
}
