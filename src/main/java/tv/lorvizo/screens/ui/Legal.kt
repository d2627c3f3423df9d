package tv.lorvizo.screens.ui

import tv.lorvizo.screens.compat.appText

/**
 * The bundled legal documents, with front-matter title, version and draft flag.
 */
object Legal {
    /** The documents a user accepts on first run. */
    val FIRST_RUN: List<String> = listOf("disclaimer", "terms")

    /** Reads one document, or null when it is missing or cannot be read. */
    fun read(name: String): LegalText? =
        runCatching {
            // A missing file makes the `!!` throw, and runCatching turns that into a null result.
            val raw = appText("hq/legal/$name.md")!!
            // Front matter is the text between the first "---\n" and the next "\n---". With no
            // opening marker, the whole file is searched for fields.
            val front = raw.substringAfter("---\n").substringBefore("\n---")
            val title = field(front, "title").ifEmpty { name }
            val version = field(front, "version")
            // The body is what comes after the "\n---" that closes the front matter. With no
            // closing "\n---" at all, the whole file is the body.
            val body = raw.substringAfter("---\n").substringAfter("\n---", raw).trim()
            // Only the exact value true marks a draft.
            val draft = field(front, "draft") == "true"
            LegalText(name, title, version, body, draft)
        }.getOrNull()

    /**
     * The version trail for the acceptance record; "?" where a document has no version.
     */
    fun firstRunVersions(): String =
        FIRST_RUN.joinToString(", ") { name -> "$name ${read(name)?.version ?: "?"}" }

    /**
     * The key must start a line. The value may be quoted and stops at a quote or newline; an
     * absent key gives "".
     */
    private fun field(front: String, key: String): String =
        Regex("^$key:\\s*\"?([^\"\\n]*)\"?", RegexOption.MULTILINE).find(front)?.groupValues?.get(1)?.trim().orEmpty()
}
