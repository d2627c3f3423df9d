/*
 * Stores each help-code field as one key in a per-account properties file, finding the file
 * through the account supplier on every access. Writes reload the whole file, change one key and
 * save it again, all under the instance lock.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.help.HelpMemory
import java.io.File
import java.security.MessageDigest
import java.util.Properties

/**
 * [HelpMemory] that keeps the family-help code and its details in a properties file in [dir],
 * one file per account (named by the SHA-256 of the account id). Nothing is stored while
 * [account] returns null.
 */
class HelpMemoryFile(
    private val dir: File,
    private val account: () -> String?,
) : HelpMemory {

    /**
     * Hex-encoding the 32-byte digest gives a 64-character name part, so each account id maps to
     * its own file.
     */
    private fun file(): File? = account()?.let { acc ->
        val key = MessageDigest.getInstance("SHA-256").digest(acc.toByteArray())
            .joinToString("") { "%02x".format(it) }
        File(dir, "family-help-$key.properties")
    }

    @Synchronized
    private fun read(key: String): String? {
        val f = file()?.takeIf { it.isFile } ?: return null
        // Any load failure reads as null, like a missing key.
        return runCatching { Properties().apply { f.inputStream().use { load(it) } }.getProperty(key) }.getOrNull()
    }

    @Synchronized
    private fun write(key: String, value: String?) {
        val f = file() ?: return
        // Loading first keeps the other keys; otherwise each write would leave only one.
        val props = Properties().apply { if (f.isFile) f.inputStream().use { load(it) } }
        if (value == null) props.remove(key) else props.setProperty(key, value)
        f.parentFile.mkdirs()
        f.outputStream().use { props.store(it, "Family help on this screen") }
    }

    override var code: String?
        get() = read("code")
        set(value) = write("code", value)
    /**
     * A missing or non-numeric value reads as 0.
     */
    override var codeExpiresAt: Long
        get() = read("expires")?.toLongOrNull() ?: 0L
        set(value) = write("expires", value.toString())
    override var codeUri: String?
        get() = read("uri")
        set(value) = write("uri", value)
    override var codeUriComplete: String?
        get() = read("complete")
        set(value) = write("complete", value)

    var lastCardVisit: String?
        get() = read("card")
        set(value) = write("card", value)
}
