package tv.lorvizo.screens.platform

import kotlinx.serialization.json.JsonObject

/** What this device reports about itself. */
interface DeviceInfo {
    /**
     * appVersion, versionName and release are separate strings and need not match.
     */
    val appVersion: String
    /** Release id for the update channel. */
    val release: String
    val versionName: String
    val name: String
    val productName: String
    val model: String
    val systemName: String
    val systemVersion: String

    /** Whether this form uses the production account environment. */
    val productionAccount: Boolean

    /** The device's self-description as JSON. */
    fun facts(): JsonObject
}
