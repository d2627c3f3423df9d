package tv.lorvizo.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import tv.lorvizo.platform.nowMillis

/**
 * When this screen last played something. [value] is sent with every account request; [follow]
 * also reports it through its `send`, at most every [every] ms while playing and once when playing
 * stops.
 */
class LastPlayed(
    initial: Long? = null,
    private val now: () -> Long = { nowMillis() },
    private val every: Long = 5 * 60_000L,
) {
    @Volatile
    var value: Long? = initial
        private set

    @Volatile
    private var sentAt: Long? = null

    /** Follows [playing] until cancelled; a failed send is tried again on the next report. */
    suspend fun follow(playing: Flow<Boolean>, send: suspend (at: Long) -> Unit) {
        var was = false
        playing.collectLatest { on ->
            if (!on) {
                if (was) report(send, force = true)
                was = false
                return@collectLatest
            }
            was = true
            while (true) {
                report(send, force = false)
                delay(TICK_MS)
            }
        }
    }

    /** Signed out: nothing played on this account yet. */
    fun forget() {
        value = null
        sentAt = null
    }

    private suspend fun report(send: suspend (Long) -> Unit, force: Boolean) {
        val at = now()
        value = at
        val last = sentAt
        if (!force && last != null && at - last < every) return
        try {
            send(at)
            sentAt = at
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    private companion object {
        const val TICK_MS = 30_000L
    }
}
