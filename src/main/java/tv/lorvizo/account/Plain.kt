package tv.lorvizo.account

import java.io.IOException

/** Failures as plain sentences for people. */
object Plain {
    /**
     * For a call that could not be made or was refused: an unreachable service says so ([account]
     * true names the account, false the internet); anything else goes to [other] when given, else
     * the service's own sentence or the failure's message.
     */
    fun reach(e: Throwable, account: Boolean, other: ((Throwable) -> String)? = null): String = when {
        e is IOException -> if (account) CANT_REACH_ACCOUNT else CANT_REACH
        other != null -> other(e)
        e is AccountException -> e.message ?: refused(e)
        else -> e.message ?: SOMETHING
    }

    /** For a PIN check that failed: wrong, too many tries, or could not be checked. */
    fun pin(e: Throwable, account: Boolean): String = when {
        e is AccountException && e.status == 429 -> ParentalRules.TOO_MANY
        e is AccountException && (e.status == 403 || e.status == 400) -> ParentalRules.WRONG
        e is IOException -> if (account) "Can't check the PIN with the account right now. Check the internet connection and try again." else CANT_REACH
        else -> reach(e, account)
    }

    private fun refused(e: AccountException): String = when {
        e.signedOut -> "This screen was signed out of the account. Sign in again."
        e.plusRequired -> "That comes with Plus."
        e.status >= 500 -> "The account is having trouble right now. Try again in a few minutes."
        else -> "The account said no (${e.status})."
    }

    private const val CANT_REACH_ACCOUNT = "Can't reach the account right now. Check the internet connection and try again."
    private const val CANT_REACH = "Can't reach the internet right now. Check the connection and try again."
    private const val SOMETHING = "Something went wrong. Try again."
}
