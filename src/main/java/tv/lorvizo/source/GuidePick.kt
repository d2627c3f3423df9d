package tv.lorvizo.source

import kotlinx.serialization.Serializable

/** The guide listing the viewer chose for a channel: the [guide] address, the listing's [id] and [name]. */
@Serializable
data class GuidePick(
    val guide: String,
    val id: String,
    val name: String,
)
