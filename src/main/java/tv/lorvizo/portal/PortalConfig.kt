package tv.lorvizo.portal

import kotlinx.serialization.Serializable

/**
 * Where a middleware portal lives and the set-top box it is asked as: the portal address and the
 * box's MAC address. Part of a Stalker playlist's config (its JSON form goes to the account).
 *
 * A minimal form written with the source model so SourceConfig compiles; the portal package
 * owns it and may add fields (with defaults, so stored configs still decode).
 */
@Serializable
data class PortalConfig(
    val url: String,
    val mac: String,
)
