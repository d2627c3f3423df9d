package tv.lorvizo.account

/**
 * The account service refused a call: [status] is the HTTP status, [code] the service's error code
 * (for the log), [message] its sentence for people (null when it gave none). [plusRequired]: the
 * account needs Plus for this. [signedOut]: the screen's token is no longer valid, so the caller
 * forgets the account.
 */
class AccountException(
    val status: Int,
    val code: String? = null,
    override val message: String? = null,
    val plusRequired: Boolean = false,
    val signedOut: Boolean = false,
) : Exception(message)
