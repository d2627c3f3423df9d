package tv.lorvizo.help

/** The family-help texts the model writes; the words' `help` group. */
interface HelpWords {
    val wrongPin: String
    val tooManyTries: String
    /** The account service can't be reached. */
    val offline: String
    /** A step the service refused for another reason, or a helper or ask that is gone. */
    val failed: String
    /** A code shown, working until [time]. */
    fun codeUntil(time: String): String
    fun added(name: String): String
    fun changed(name: String): String
    fun removed(name: String): String
}
