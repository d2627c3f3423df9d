/*
 * Issues serial-stamped focus requests and later checks whether one still applies. Each request
 * calls cancel first, so it carries a fresh serial and every earlier Request fails permits.
 * permits also needs the same cursor and query, the clear control unfocused, and the text field
 * unfocused unless the request came from it.
 */
package tv.lorvizo.screens.ui

import kotlinx.coroutines.Job

/**
 * Tracks the latest focus request. Each new request, or [cancel], supersedes
 * the earlier ones and cancels the [pending] job.
 */
class GroupFocusIntent {
    class Request(
        val serial: Long,
        val cursor: GroupBrowserState.Cursor?,
        val query: String,
        val fromField: Boolean,
    )

    private var serial = 0L
    var pending: Job? = null

    fun cancel() {
        // Bumping the serial invalidates every Request issued before this call.
        serial++
        pending?.cancel()
        pending = null
    }

    fun request(cursor: GroupBrowserState.Cursor?, query: String, fromField: Boolean = false): Request {
        cancel()
        return Request(serial, cursor, query, fromField)
    }

    fun permits(
        request: Request,
        cursor: GroupBrowserState.Cursor?,
        query: String,
        fieldFocused: Boolean,
        clearFocused: Boolean = false,
    ) =
        request.serial == serial &&
            request.cursor == cursor &&
            request.query == query &&
            !clearFocused &&
            (!fieldFocused || request.fromField)
}
