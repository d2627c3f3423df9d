package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.ParentalPin
import tv.lorvizo.account.ParentalRules
import tv.lorvizo.account.PinGuard
import tv.lorvizo.account.Plain
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.words.W

/**
 * The parental PIN.
 *
 * The PIN's source of truth is the account. What's kept on this Mac is a
 * copy of it, used when no one is signed in or the account can't be reached.
 *
 * @property hasPin A PIN is set: on the account, or by this Mac.
 * @property kind The PIN's kind, e.g. "numbers".
 * @property fromAccount It is the account's, not this Mac's copy.
 * @property oldPinToo This Mac's own old PIN, set aside, still works here too.
 * @property oldUntil When that window closes
 */
class Parental(
    private val store: Store,
    private val account: Account,
    private val log: EventLog,
) {
    data class State(
        val hasPin: Boolean = false,
        val kind: String? = "numbers",
        val fromAccount: Boolean = false,
        val oldPinToo: Boolean = false,
        val oldUntil: Long? = null,
    )

    var state by mutableStateOf(State())
        private set

    /** Throttles this Mac's own offline tries. */
    private val guard = PinGuard()

    private var copy by kept("pinHash")
    private var copyKind by kept("pinKind")
    private var version by kept("pinVersion")
    private var old by kept("pinOld")
    private var oldSince by kept("pinOldSince")

    init {
        // State is valid before the first reconcile, using only what is stored.
        refresh()
    }

    /**
     * A cached account profile is ignored once signed out.
     */
    private fun remote(): ParentalPin? =
        account.me?.parentalPin?.takeIf { account.signedIn }

    /** Re-read the state for the UI, without reaching the account. */
    fun refresh() {
        val r = remote()
        val oldPair = oldPin()
        state =
            if (r == null) {
                State(hasPin = copy != null, kind = copyKind ?: "numbers")
            } else if (r.set) {
                State(
                    hasPin = true,
                    kind =
                        if (oldPair == null || oldPair.first == r.pinKind) {
                            r.pinKind
                        } else {
                            null
                        },
                    fromAccount = true,
                    oldPinToo = oldPair != null,
                    oldUntil =
                        oldSince
                            ?.toLongOrNull()
                            ?.takeIf { oldPair != null && it > 0 }
                            // seven days
                            ?.plus(604_800_000L),
                )
            } else {
                State(hasPin = copy != null, kind = copyKind ?: "numbers")
            }
    }

    /** Bring this Mac's copy in line with the account's parental PIN. */
    fun reconcile() {
        val r = remote()
        if (r == null) {
            refresh()
            return
        }
        when (ParentalRules.decide(r, version?.toLongOrNull(), copy != null)) {
            ParentalRules.Step.Keep -> Unit

            // copyKind is kept. Only the hash and version go.
            ParentalRules.Step.DropCopy -> {
                copy = null
                version = null
                log.add(
                    "parental PIN: changed or removed in the account; this Mac's copy dropped",
                )
            }

            ParentalRules.Step.KeepOwnAside -> {
                // Stored as "kind|hash", where copy already holds the stored form. The copy is
                // cleared, so only the set-aside PIN works locally after this.
                old = "${copyKind ?: "numbers"}|$copy"
                oldSince = nowMillis().toString()
                copy = null
                log.add(
                    "parental PIN: the account has one; this Mac's own still works here until it's used",
                )
            }
        }
        refresh()
    }

    /**
     * Check an entered PIN.
     *
     * @param pin The entered PIN.
     * @param stillCurrent Whether the result is still wanted, asked again after each step.
     * @return A message to show, or `null` if it's right.
     */
    suspend fun verify(pin: String, stillCurrent: () -> Boolean = { true }): String? {
        if (!stillCurrent()) return W.account.couldntSaveItSentence
        val r = remote() ?: return localCheck(pin)

        // This Mac's own PIN, set aside when the account got one, still works.
        if (oldMatches(pin)) return null

        return try {
            account.checkParentalPin(pin)
            // The account call may finish after the caller stopped waiting. The result is then
            // dropped and nothing is stored.
            if (!stillCurrent()) return W.account.couldntSaveItSentence
            if (r.set) {
                remember(pin, r.updatedAt)
                return null
            }

            // Signed in, but no PIN on the account yet, so Mac's own becomes the account's.
            if (!ParentalRules.matches(copy, pin)) return ParentalRules.WRONG
            // Failure is ignored and the PIN still counts as right, because it matched the local
            // copy.
            upload(pin)
            null
        } catch (e: AccountException) {
            if (!stillCurrent()) return W.account.couldntSaveItSentence
            when (e.status) {
                429 -> ParentalRules.TOO_MANY

                // A wrong PIN, returned directly: a verdict.
                403, 400 -> ParentalRules.WRONG

                // The account can't check it here: this Mac's copy decides.
                404, 401 -> {
                    localCheck(pin)
                }

                else -> offlineCheck(pin)
            } // everything else: as if offline
        } catch (e: Exception) {
            // Rethrown so cancelling the coroutine isn't treated as being offline.
            if (e is CancellationException) throw e
            if (!stillCurrent()) return W.account.couldntSaveItSentence
            offlineCheck(pin)
        }
    }

    /**
     * Set the PIN to the account, or to this Mac when no one is signed in.
     *
     * @param pin The new PIN.
     * @param current The current PIN: required to replace one.
     * @return A message to show, or `null` if it worked.
     */
    suspend fun set(pin: String, current: String?): String? {
        val r =
            remote() ?: run {
                // Not signed in: to this Mac.
                if (copy != null && (current == null || localCheck(current) != null)) {
                    return W.account.enterParentalPinToChange
                }
                setLocal(pin)
                return null
            }
        return try {
            // Send the current PIN only when the account has one.
            val presented = if (r.set) current else null
            val now = account.setParentalPin(pin, presented)
            remember(pin, now.updatedAt)
            account.parentalChanged(now)
            refresh()
            null
        } catch (e: AccountException) {
            when (e.status) {
                403 -> W.account.enterParentalPinToChange
                // The account can't store it, so the PIN is kept on this Mac instead.
                404 -> {
                    setLocal(pin)
                    null
                } // kept on this Mac instead
                429 -> ParentalRules.TOO_MANY
                else -> e.message
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Plain.reach(e, true)
        }
    }

    /**
     * Remove the PIN from the account and from this Mac.
     *
     * @param current The account's current PIN, required to verify on the account.
     * @return A message to show, or `null` if it worked.
     */
    suspend fun remove(current: String?): String? {
        val r = remote()
        if (r != null && r.set) {
            try {
                account.removeParentalPin(current)
                account.parentalChanged(ParentalPin(set = false))
            } catch (e: AccountException) {
                return when (e.status) {
                    403 -> W.account.enterParentalPinToRemove
                    429 -> ParentalRules.TOO_MANY
                    else -> e.message
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                return Plain.reach(e, true)
            }
        }
        // Reached on success, or when the account has no PIN to remove. Every local trace is then
        // cleared.
        copy = null
        version = null
        old = null
        oldSince = null
        refresh()
        return null
    }

    /** Signed out: keep this Mac's copy, or bring back its own PIN set aside earlier. */
    fun signedOut() {
        val o = oldPin()
        // A current copy wins over the set-aside one.
        if (copy == null && o != null) {
            copy = o.second
            copyKind = o.first
        }
        // With no version, the next signed-in reconcile treats the copy as never synced.
        version = null
        old = null
        oldSince = null
        refresh()
    }

    private fun setLocal(pin: String) {
        copy = ParentalRules.stored(pin)
        copyKind = ParentalRules.kindOf(pin)
        refresh()
    }

    private suspend fun upload(pin: String) {
        runCatching { account.setParentalPin(pin, null) }.onSuccess { now ->
            remember(pin, now.updatedAt)
            account.parentalChanged(now)
            log.add("parental PIN: this Mac's PIN is now the account's")
        }
    }

    /**
     * A missing updatedAt is stored as version "0", so reconcile still sees a recorded version.
     * Clearing the set-aside PIN means it stops working once the account's PIN is confirmed.
     */
    private fun remember(pin: String, at: Long?) {
        if (!ParentalRules.matches(copy, pin)) setLocal(pin)
        version = (at ?: 0L).toString()
        old = null
        oldSince = null
        guard.right()
        refresh()
    }

    private fun localCheck(pin: String): String? =
        if (ParentalRules.matches(copy, pin)) null else ParentalRules.WRONG

    private fun offlineCheck(pin: String): String? {
        // With nothing stored locally there is no way to judge the PIN offline, so no try is
        // counted.
        if (copy == null && oldPin() == null) return CANT_CHECK
        val left = guard.waitLeftMs()
        // Rounds up to whole seconds: 1500 ms left shows 2, and 1 ms shows 1.
        if (left > 0) return W.account.tooManyTriesWait((left + 999) / 1_000)
        if (ParentalRules.matches(copy, pin) || oldMatches(pin)) {
            guard.right()
            return null
        }
        guard.wrong()
        return ParentalRules.WRONG
    }

    private fun oldPin(): Pair<String, String>? {
        // A missing or unparsable timestamp counts as 0 for the expiry test. An expired entry is
        // wiped from the store here, which is why reading state can also write.
        val posted = oldSince?.toLongOrNull() ?: 0L
        if (ParentalRules.oldExpired(posted, nowMillis())) {
            if (old != null) log.add("parental PIN: this Mac's old PIN ran out after 7 days")
            old = null
            oldSince = null
            return null
        }
        // Stored as "kind|hash".
        return old?.split('|', limit = 2)?.takeIf { it.size == 2 }?.let { (k, h) -> k to h }
    }

    private fun oldMatches(pin: String): Boolean = ParentalRules.matches(oldPin()?.second, pin)

    private fun kept(name: String) =
        object {
            operator fun getValue(
                thisRef: Any?,
                property: Any?,
            ): String? {
                // Values live under the device-local scope and survive restarts. Writing null
                // passes a null value to the store.
                val v = store.get("local", "device", name)?.value as? JsonPrimitive
                return v?.contentOrNull ?: v?.longOrNull?.toString()
            }

            operator fun setValue(
                thisRef: Any?,
                property: Any?,
                value: String?,
            ) {
                store.put("local", "device", name, value?.let { JsonPrimitive(it) })
            }
        }

    companion object {
        val CANT_CHECK get() = W.account.cantCheckPinMac
    }
}
