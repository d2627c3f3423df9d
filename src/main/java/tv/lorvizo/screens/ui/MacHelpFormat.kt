/*
 * Adapts the compat helpers to the help engine's formatting interface, so each method passes its
 * millisecond or integer input to one helper.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.help.HelpFormat
import tv.lorvizo.screens.compat.clockText
import tv.lorvizo.screens.compat.localEpochDay
import tv.lorvizo.screens.compat.wordsDate
import tv.lorvizo.screens.compat.wordsInteger

/** Number and date formatting handed to the shared help engine. */
object MacHelpFormat : HelpFormat {
    /**
     * Milliseconds are divided by 1000 before clockText, so 90000 ms becomes 90.
     */
    override fun time(ms: Long) = clockText(ms / 1000)
    override fun shortDate(ms: Long) = wordsDate(ms, "d MMM")
    override fun dayOf(ms: Long) = localEpochDay(ms)
    override fun number(n: Int) = wordsInteger(n)
}
