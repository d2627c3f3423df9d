package tv.lorvizo.account

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * What the account keeps about a playlist's provider: free-text fields a person writes ([name],
 * [contact], [expires], [notes]) and what the provider itself [reported].
 */
@Serializable
data class ProviderCard(
    val name: String? = null,
    val contact: String? = null,
    /** The date the subscription runs out, as the person wrote it. */
    val expires: String? = null,
    val notes: String? = null,
    val reported: Reported? = null,
) {
    /** What the provider said: when the subscription runs out and how many connections it allows. */
    @Serializable
    data class Reported(val expires: String? = null, val maxConnections: Int? = null)

    /** The free-text field named [key] ("name", "contact", "expires", "notes"); empty when unset. */
    fun field(key: String): String = when (key) {
        "name" -> name
        "contact" -> contact
        "expires" -> expires
        "notes" -> notes
        else -> null
    }.orEmpty()
}

/** Whether a playlist's subscription runs out soon or ran out, from its provider card. */
object ProviderCards {
    /** How to reach the provider: [kind] "E-mail", "Web" or "Phone", [link] to open. */
    data class Contact(val kind: String, val text: String, val link: String)

    /** [soon]: it runs out within [SOON_DAYS] days; false: it ran out. */
    data class RunsOut(val text: String, val soon: Boolean, val contact: Contact?)

    const val SOON_DAYS = 7L

    fun today(): LocalDate = LocalDate.now()

    /**
     * The line for playlist [name], or null when its card gives no date or the date is further than
     * [SOON_DAYS] days away. The date written on the card wins over the reported one.
     */
    fun runsOut(name: String, card: ProviderCard?, today: LocalDate, isStalker: Boolean): RunsOut? {
        val ends = (card?.expires?.let(::dateOf) ?: card?.reported?.expires?.let(::dateOf)) ?: return null
        val days = ChronoUnit.DAYS.between(today, ends)
        if (days > SOON_DAYS) return null
        val what = if (isStalker) "$name's portal subscription" else "$name's subscription"
        val text = when {
            days < 0 -> "$what ran out on $ends."
            days == 0L -> "$what runs out today."
            days == 1L -> "$what runs out tomorrow."
            else -> "$what runs out in $days days."
        }
        return RunsOut(text, days >= 0, card?.contact?.let(::contactOf))
    }

    /** A date written as 2026-05-01 (a time after it is ignored), or as seconds or ms since 1970. */
    internal fun dateOf(text: String): LocalDate? {
        val t = text.trim()
        if (t.isEmpty()) return null
        t.toLongOrNull()?.let { n ->
            if (n <= 0) return null
            val ms = if (n < 100_000_000_000L) n * 1000 else n
            return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        return runCatching { LocalDate.parse(t.take(10)) }.getOrNull()
    }

    private fun contactOf(text: String): Contact? {
        val t = text.trim()
        return when {
            t.isEmpty() -> null
            Regex("""^[\w.+-]+@[\w-]+(\.[\w-]+)+$""").matches(t) -> Contact("E-mail", t, "mailto:$t")
            t.startsWith("http://") || t.startsWith("https://") -> Contact("Web", t, t)
            t.startsWith("www.") -> Contact("Web", t, "https://$t")
            t.startsWith("@") || t.startsWith("t.me/") -> Contact("Telegram", t, "https://t.me/" + t.removePrefix("@").removePrefix("t.me/"))
            Regex("""^\+?[\d\s().-]{6,}$""").matches(t) -> Contact("Phone", t, "tel:" + t.filter { it.isDigit() || it == '+' })
            else -> null
        }
    }
}
