/*
 * SHA-256 hashing and lowercase hex rendering of bytes.
 */
package tv.lorvizo.screens.compat

import tv.lorvizo.platform.sha256

fun sha256Of(bytes: ByteArray): ByteArray = sha256(bytes)

fun ByteArray.hex(): String = asList().hex()

/**
 * Masking then adding 0x100 keeps leading zeros: byte -1 gives "1ff", trimmed to "ff".
 */
fun Iterable<Byte>.hex(): String = joinToString("") {
    ((it.toInt() and 0xff) + 0x100).toString(16).substring(1)  // 2-digit lowercase hex
}
