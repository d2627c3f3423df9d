package tv.lorvizo.account

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.max
import kotlin.math.min
import tv.lorvizo.platform.nowMillis

/** How this screen's copy of the parental PIN relates to the account's, and how PINs are kept. */
object ParentalRules {
    const val WRONG = "That PIN isn't right."
    const val TOO_MANY = "Too many tries. Wait a few minutes, then try again."

    /** How long this screen's own PIN, set aside when the account got one, still works here. */
    const val OLD_PIN_MS = 7 * 24 * 3_600_000L

    enum class Step {
        /** The copy stands as it is. */
        Keep,
        /** The account changed or removed its PIN since the copy was taken: drop the copy. */
        DropCopy,
        /** The account has a PIN and this screen's own was never synced: set it aside for a while. */
        KeepOwnAside,
    }

    /**
     * [remote] is the account's PIN, [version] the account stamp the copy was taken at (null: the
     * copy is this screen's own), [hasCopy] whether a copy is kept.
     */
    fun decide(remote: ParentalPin, version: Long?, hasCopy: Boolean): Step = when {
        !hasCopy -> Step.Keep
        !remote.set -> if (version != null) Step.DropCopy else Step.Keep
        version == null -> Step.KeepOwnAside
        version != (remote.updatedAt ?: 0L) -> Step.DropCopy
        else -> Step.Keep
    }

    /** Whether [pin] is the one kept as [stored]; nothing kept matches nothing. */
    fun matches(stored: String?, pin: String): Boolean {
        val parts = stored?.split(':') ?: return false
        if (parts.size != 4 || parts[0] != SCHEME) return false
        val rounds = parts[1].toIntOrNull() ?: return false
        val salt = parts[2].unhex() ?: return false
        val want = parts[3].unhex() ?: return false
        return MessageDigest.isEqual(hash(pin, salt, rounds), want)
    }

    /** The salted hash of [pin] to keep in place of the PIN. */
    fun stored(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return "$SCHEME:$ROUNDS:${salt.hex()}:${hash(pin, salt, ROUNDS).hex()}"
    }

    /** "numbers" for a PIN of digits only, else "letters". */
    fun kindOf(pin: String): String = if (pin.isNotEmpty() && pin.all { it in '0'..'9' }) "numbers" else "letters"

    /** Whether a PIN set aside at [postedMs] has run out at [nowMs]. */
    fun oldExpired(postedMs: Long, nowMs: Long): Boolean = nowMs - postedMs >= OLD_PIN_MS

    private const val SCHEME = "pbkdf2"
    private const val ROUNDS = 20_000

    private fun hash(pin: String, salt: ByteArray, rounds: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, rounds, 256)).encoded

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun String.unhex(): ByteArray? =
        if (length % 2 != 0) null else runCatching { chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()
}

/**
 * Paces PIN tries checked on this screen alone: the first [FREE] wrong tries cost nothing, then each
 * one makes the next try wait longer (30 s, doubling, at most 15 minutes). A right PIN starts over.
 */
class PinGuard(private val now: () -> Long = { nowMillis() }) {
    private var wrongs = 0
    private var lastWrong = 0L

    @Synchronized
    fun right() {
        wrongs = 0
    }

    @Synchronized
    fun wrong() {
        wrongs++
        lastWrong = now()
    }

    /** How long before the next try may be judged; 0 when it may be now. */
    @Synchronized
    fun waitLeftMs(): Long {
        if (wrongs < FREE) return 0
        val wait = min(FIRST_WAIT_MS shl min(wrongs - FREE, 10), MAX_WAIT_MS)
        return max(0L, lastWrong + wait - now())
    }

    private companion object {
        const val FREE = 3
        const val FIRST_WAIT_MS = 30_000L
        const val MAX_WAIT_MS = 15 * 60_000L
    }
}
