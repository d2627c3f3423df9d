package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.CheckResult
import tv.lorvizo.account.Device
import tv.lorvizo.account.FeedbackLink
import tv.lorvizo.account.Invites
import tv.lorvizo.account.PendingCheck
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.ReportSummary
import tv.lorvizo.account.Share
import tv.lorvizo.account.scrubForReport
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.platform.DeviceInfo
import tv.lorvizo.source.GuidePick

/**
 * recoveryFacts is read on every deviceFacts() call, so reassigning it affects the next payload
 * built.
 */
internal class Account internal constructor(
    private val device: DeviceInfo,
    private val api: AccountApi,
    var recoveryFacts: () -> JsonObject = { JsonObject(emptyMap()) },
) {
    // Sends a scrubbed snapshot of the screen, stream and events as feedback
    suspend fun sendFeedback(screen: String, stream: Map<String, String>, events: List<String>): FeedbackLink =
        need().sendFeedback(
            buildJsonObject {
                // Feedback wraps its fields in a "snapshot" object, while sendReport puts the same
                // facts at the top level.
                put("snapshot", buildJsonObject {
                    put("appVersion", device.versionName)
                    put("device", deviceFacts())
                    put("stream", scrubbed(stream))
                    put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
                    put("screen", screen)
                })
            },
        )

    suspend fun sendReport(kind: String, summary: String, stream: Map<String, String>, events: List<String>): String =
        need().sendReport(
            buildJsonObject {
                // Time of sending, from nowMillis(), not the time of the events.
                put("at", nowMillis())
                put("kind", kind)
                // Only the free-text summary is scrubbed; kind is sent as given.
                put("summary", summary.scrubForReport())
                put("appVersion", device.versionName)
                put("device", deviceFacts())
                put("stream", scrubbed(stream))
                put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
            },
        )

    // Sends the report exactly as given. Unlike sendReport, no scrubbing, timestamp or device
    // facts are added here.
    internal suspend fun sendReportAsIs(report: JsonObject): String = need().sendReport(report)

    // Creates a share carrying a scrubbed snapshot
    suspend fun shareForAi(stream: Map<String, String>, events: List<String>): Share = need().createShare(
        buildJsonObject {
            // Same facts as feedback, but with no screen, timestamp or "snapshot" wrapper.
            put("appVersion", device.versionName)
            put("device", deviceFacts())
            put("stream", scrubbed(stream))
            put("events", JsonArray(events.map { JsonPrimitive(it.scrubForReport()) }))
        },
    )

    suspend fun invites(): Invites = need().invites()

    suspend fun pendingCheck(guides: Boolean = false): PendingCheck? =
        need().pendingCheck(guides)

    suspend fun startedGuideReport(id: String) = need().startedGuideReport(id)
    suspend fun sendGuideReport(id: String, json: String) = need().sendGuideReport(id, json)
    suspend fun guideReportFailed(id: String, message: String) = need().guideReportFailed(id, message)

    suspend fun setGuidePick(playlistId: String, channelId: String, pick: GuidePick?): RemotePlaylist? = talk {
        need().setGuidePick(playlistId, channelId, pick)
    }

    // Report what a requested on-device check saw.
    suspend fun startedCheck(id: String) = need().startedCheck(id)
    suspend fun reportCheck(id: String, result: CheckResult) = need().reportCheck(id, result)

    suspend fun shares(): List<Share> = need().shares()
    suspend fun stopShare(code: String) = need().stopShare(code)
    suspend fun reports(): List<ReportSummary> = need().reports()

    // Device facts
    internal fun deviceFacts(): JsonObject = buildJsonObject {
        device.facts().forEach { (k, v) -> put(k, v) }
        // Put last, so this replaces any "recoveries" entry from device.facts(). With the default
        // provider it is an empty object.
        put("recoveries", recoveryFacts())
    }

    // Only values are scrubbed; keys are sent as they are. For example, {"url": u} becomes {"url":
    // u.scrubForReport()}.
    private fun scrubbed(stream: Map<String, String>): JsonObject =
        JsonObject(stream.mapValues { JsonPrimitive(it.value.scrubForReport()) })

    suspend fun devices(): List<Device> = talk {
        need().devices()
    }
}
