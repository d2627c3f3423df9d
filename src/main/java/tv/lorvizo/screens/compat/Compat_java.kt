/*
 * Thin forwards to JDK and kotlin.io calls: UTF-8 file text, file attributes in both extension and
 * plain-function form, concurrent collections, digests, locale formatting, URI host parsing and a
 * serial coroutine dispatcher. Nearly every member is one library call that holds no state. The
 * dispatcher's executor thread lives until the dispatcher is closed.
 */
package tv.lorvizo.screens.compat

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlin.io.deleteRecursively
import kotlin.io.readBytes
import kotlin.io.resolve
import kotlin.io.writeBytes

/** File ops and small utilities for the shared screens. */
val File.name: String get() = name
val File.path: String get() = path
val File.absolutePath: String get() = absolutePath
val File.parentFile: File? get() = parentFile
fun File.isFile(): Boolean = this.isFile()
fun File.isDirectory(): Boolean = this.isDirectory()
/**
 * Pinning UTF-8 keeps text independent of the platform default charset.
 */
fun File.readText(): String = readText(Charsets.UTF_8)
fun File.writeText(text: String) = writeText(text, Charsets.UTF_8)
fun File.appendText(text: String) = appendText(text, Charsets.UTF_8)
fun File.readLines(): List<String> = readLines(Charsets.UTF_8)
fun File.readBytes(): ByteArray = this.readBytes()
fun File.writeBytes(array: ByteArray) = this.writeBytes(array)
fun File.deleteRecursively(): Boolean = this.deleteRecursively()
fun File.resolve(relative: String): File = this.resolve(relative)

// The same operations in the call form some callers use, e.g. getName(file).
@JvmName("nameOf") fun getName(file: File): String = file.name
/**
 * JvmName keeps each of these apart from the extension getters above, which compile to the same
 * JVM signature, such as getName(File).
 */
@JvmName("pathOf") fun getPath(file: File): String = file.path
@JvmName("absolutePathOf") fun getAbsolutePath(file: File): String = file.absolutePath
@JvmName("parentFileOf") fun getParentFile(file: File): File? = file.parentFile
@JvmName("isFileOf") fun isFile(file: File): Boolean = file.isFile
@JvmName("readBytesOf") fun readBytes(file: File): ByteArray = file.readBytes()
@JvmName("writeBytesOf") fun writeBytes(file: File, array: ByteArray) = file.writeBytes(array)

/**
 * Monotonic clock for elapsed time, unrelated to wall-clock time.
 */
fun nanoTime(): Long = System.nanoTime()

fun <R> synchronized_(lock: Any, block: () -> R): R = synchronized(lock, block)

/**
 * ConcurrentHashMap rejects null keys and values, whatever K and V allow.
 */
fun <K, V> concurrentMap(): MutableMap<K, V> = ConcurrentHashMap()
fun <T> concurrentSet(): MutableSet<T> = ConcurrentHashMap.newKeySet()

/**
 * A fresh MessageDigest is made on each call because instances aren't thread-safe; the result is
 * 20 bytes.
 */
fun sha1(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-1").digest(bytes)

/**
 * Locale.US fixes month and day names, and the zone is the JVM default. SimpleDateFormat is built
 * on each call because it isn't thread-safe.
 */
fun formatUs(epochMs: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.US).format(Date(epochMs))

/** Display name of language `tag`, localized in `inTag`. */
fun languageName(tag: String, inTag: String): String =
    Locale.forLanguageTag(tag).getDisplayLanguage(Locale.forLanguageTag(inTag))

/** Lowercased host of [url], or null when it has no host or does not parse as a URI. */
fun uriHost(url: String): String? =
    runCatching { URI(url).host?.lowercase() }.getOrNull()

/** A single daemon thread's serial dispatcher. */
fun singleThreadDispatcher(name: String): ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { r ->
        Thread(r, name).apply { isDaemon = true }
    }.asCoroutineDispatcher()
