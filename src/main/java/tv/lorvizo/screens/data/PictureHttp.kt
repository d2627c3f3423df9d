package tv.lorvizo.screens.data

import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The fetch behind picture downloads.
 */
class PictureHttp(connectSeconds: Long, readSeconds: Long) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(connectSeconds, TimeUnit.SECONDS)
        .readTimeout(readSeconds, TimeUnit.SECONDS)
        .build()

    /** The HTTP status and the body bytes (null when the request did not succeed). */
    fun get(url: String): Pair<Int, ByteArray?> {
        // use closes the response, so the body must be read inside this block; network failures
        // still throw from execute.
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = if (response.isSuccessful) response.body?.bytes() else null
            // Non-2xx statuses are returned with null bytes instead of throwing.
            return response.code to bytes
        }
    }
}
