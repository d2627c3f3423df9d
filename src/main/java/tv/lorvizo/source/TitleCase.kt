package tv.lorvizo.source

/**
 * A provider's name for a category or title in title case: shouted ("ACTION MOVIES") or all
 * lower-case text becomes "Action Movies"; short shouted words ("UK", "HD", "4K") stay as they
 * are, and text already in mixed case is left as written.
 */
fun titleCase(text: String): String {
    val hasUpper = text.any { it.isUpperCase() }
    val hasLower = text.any { it.isLowerCase() }
    if (hasUpper && hasLower) return text
    return text.split(' ').joinToString(" ") { word ->
        val letters = word.count { it.isLetter() }
        when {
            hasUpper && letters <= 2 -> word
            else -> word.lowercase().replaceFirstChar { it.titlecase() }
        }
    }
}
