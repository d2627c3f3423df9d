package tv.lorvizo.portal

import kotlinx.serialization.Serializable

/**
 * Where a Stalker portal is and who this device is to it. [url] is the address the provider gave
 * (often ending in `/c/`); [mac] is the device's MAC address, sent as its cookie. [serial] and
 * [deviceId] are sent with the profile call when the provider ties the account to them.
 */
@Serializable
data class PortalConfig(
    val url: String,
    val mac: String,
    val serial: String? = null,
    val deviceId: String? = null,
)
