package tv.lorvizo.platform

import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The wall clock in epoch milliseconds. */
fun nowMillis(): Long = System.currentTimeMillis()

/** Where blocking file and network work runs. */
val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

fun randomUuid(): String = UUID.randomUUID().toString()

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
