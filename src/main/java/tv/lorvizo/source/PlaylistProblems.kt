/*
 * Turns a load failure into one sentence for the viewer. It searches the error and its causes for
 * the first HTTP, format, DNS, connection, timeout or TLS error and words the message by that
 * kind, using the playlist's name when one is given.
 */
package tv.lorvizo.source

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException
import javax.net.ssl.SSLException

/** Why a playlist failed to load, in words for the viewer. */
object PlaylistProblems {
    fun reason(e: Throwable, playlistName: String? = null): String {
        val name = playlistName?.takeIf { it.isNotBlank() } ?: "The playlist"
        // The search starts at e itself, so a matching error thrown directly wins over anything it
        // wraps. With no match the outer error is kept, and the else branch shows its message or
        // its class name.
        val cause = generateSequence(e) { it.cause }.firstOrNull {
            it is SourceHttpException || it is SourceFormatException || it is UnknownHostException ||
                it is ConnectException || it is HttpTimeoutException || it is SocketTimeoutException || it is SSLException
        } ?: e
        return when (cause) {
            is SourceHttpException -> when (cause.status) {
                // For a playlist named "Sports", a 403 reads "Sports's provider turned the account
                // away (403)"; the possessive is always made by appending 's.
                401, 403 -> "$name's provider turned the account away (${cause.status})"
                404, 410 -> "$name's address was not found at ${hostOf(cause.url)}"
                in 500..599 -> "$name's provider has a server problem (${cause.status})"
                else -> "$name's provider answered ${cause.status}"
            }
            is SourceFormatException -> "$name: ${cause.message}"
            is UnknownHostException -> "$name's server could not be found${cause.message?.let { " ($it)" }.orEmpty()}"
            is ConnectException -> "$name's server is not answering"
            is HttpTimeoutException, is SocketTimeoutException -> "$name's server took too long to answer"
            is SSLException -> "$name's server has no working secure connection"
            else -> e.message?.takeIf { it.isNotBlank() } ?: "$name could not be loaded (${e.javaClass.simpleName})"
        }
    }
}
