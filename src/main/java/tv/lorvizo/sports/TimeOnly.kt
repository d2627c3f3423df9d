package tv.lorvizo.sports

/** Reminders with no channel: kept under a pseudo channel id made from the title. */
object TimeOnly {
    private const val PREFIX = "@time:"

    /** The pseudo channel id of a title's reminder. */
    fun id(title: String): String = PREFIX + title.trim()

    fun isId(channelId: String): Boolean = channelId.startsWith(PREFIX)
}
