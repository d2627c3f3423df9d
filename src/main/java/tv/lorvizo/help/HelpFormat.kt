package tv.lorvizo.help

/** Number and date formatting for the family-help texts, in the words' language. */
interface HelpFormat {
    /** The clock time of [ms]. */
    fun time(ms: Long): String

    /** A short date ("3 Mar") of [ms]. */
    fun shortDate(ms: Long): String

    /** The local calendar day (epoch day) of [ms]. */
    fun dayOf(ms: Long): Long

    fun number(n: Int): String
}
