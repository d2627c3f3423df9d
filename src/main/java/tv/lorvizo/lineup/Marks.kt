package tv.lorvizo.lineup

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * The viewer's own mark on a provider group: a new [name], a place in the group order
 * ([sortKey], lower first; null keeps the source order), [hidden], and [locked] behind the
 * parental PIN.
 */
data class GroupMark(
    val name: String? = null,
    val sortKey: Int? = null,
    val hidden: Boolean = false,
    val locked: Boolean = false,
)

/** The viewer's own mark on a channel: a new [name], a place in its group, [hidden]. */
data class ChannelMark(
    val name: String? = null,
    val sortKey: Int? = null,
    val hidden: Boolean = false,
)

/**
 * The JSON of synced "group" and "channel" mark rows (and of movie and series group rows):
 * `name`, `sortKey`, `hidden`, `locked`, `markedFirst`; a channel row also names its `group` and
 * `title` so the rows read well on their own. A mark left at its defaults has no row (null).
 */
object LineupSync {
    /** One mark as synced; [position] is stored as `sortKey`. */
    data class Marks(
        val hidden: Boolean = false,
        val name: String? = null,
        val position: Int? = null,
        val locked: Boolean = false,
        val markedFirst: Boolean = false,
    )

    fun marksOf(obj: JsonObject?): Marks {
        if (obj == null) return Marks()
        fun str(k: String) = (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        fun int(k: String) = (obj[k] as? JsonPrimitive)?.intOrNull
        fun bool(k: String) = (obj[k] as? JsonPrimitive)?.booleanOrNull == true
        return Marks(bool("hidden"), str("name"), int("sortKey"), bool("locked"), bool("markedFirst"))
    }

    fun groupValue(m: Marks): JsonObject? = if (m == Marks()) null else buildJsonObject { fill(m) }

    fun channelValue(m: Marks, group: String?, title: String?): JsonObject? =
        if (m == Marks()) null else buildJsonObject {
            fill(m)
            group?.let { put("group", it) }
            title?.let { put("title", it) }
        }

    private fun kotlinx.serialization.json.JsonObjectBuilder.fill(m: Marks) {
        m.name?.let { put("name", it) }
        m.position?.let { put("sortKey", it) }
        if (m.hidden) put("hidden", true)
        if (m.locked) put("locked", true)
        if (m.markedFirst) put("markedFirst", true)
    }
}
