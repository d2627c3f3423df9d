/*
 * Null-tolerant readers for a sync row's JSON value: obj yields it only when it is an object, and
 * each getter returns null for a missing key, a non-primitive value or a primitive that does not
 * parse as that type.
 */
@file:JvmName("LibraryKt")

package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import tv.lorvizo.account.SyncItem

val SyncItem.obj: JsonObject?
    get() = value as? JsonObject

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/**
 * The jsonPrimitive accessor throws for objects and arrays, and runCatching turns that into null.
 */
fun JsonElement.primitiveOrNull(): JsonPrimitive? = runCatching { jsonPrimitive }.getOrNull()
