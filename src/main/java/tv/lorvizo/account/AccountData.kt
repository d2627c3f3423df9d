package tv.lorvizo.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import tv.lorvizo.connections.ConnectionLease
import tv.lorvizo.connections.ConnectionPins
import tv.lorvizo.connections.ExtraConnection
import tv.lorvizo.help.HelpSummary
import tv.lorvizo.ratings.PopularTitle
import tv.lorvizo.tmdb.CastMember
import tv.lorvizo.tmdb.TmdbTitle

/** The signed-in account as the service describes it ([AccountApi.me]). */
@Serializable
data class Me(
    val id: String,
    val email: String? = null,
    val plus: Boolean = false,
    /** The kids world is on (only told to clients that announce kids support). */
    val kidsWorld: Boolean = false,
    /** The account's family help; null when the service offers it none. */
    val familyHelp: HelpSummary? = null,
    val parentalPin: ParentalPin? = null,
    /** The account keeps notes about each playlist's provider. */
    val providerNotes: Boolean = false,
    val usage: Usage = Usage(),
) {
    /** How much of the account is in use: [tvs] is the number of screens signed in. */
    @Serializable
    data class Usage(val tvs: Int = 0)
}

/** Whether the account has a parental PIN, its kind ("numbers" or "letters") and when it last changed. */
@Serializable
data class ParentalPin(
    val set: Boolean = false,
    val pinKind: String? = null,
    val updatedAt: Long? = null,
)

/** A profile of the account; [color] is a palette key, [hasPin] says it has a PIN of its own. */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val color: String = "violet",
    val kids: Boolean = false,
    val hasPin: Boolean = false,
    val position: Int = 0,
)

/**
 * A playlist kept in the account. [config] is the source configuration's JSON
 * (`SourceConfig.encode`), [sourceFp] its [SourceFingerprint]. [earlierHistory] is set only on the
 * answer to a create: how many things a removed playlist of the same source left to bring back.
 */
@Serializable
data class RemotePlaylist(
    val id: String = "",
    val name: String = "",
    val color: Int = -1,
    val position: Int = 0,
    val enabled: Boolean = true,
    val updateHours: Int = 24,
    val config: JsonElement = JsonObject(emptyMap()),
    val sourceFp: String? = null,
    val provider: ProviderCard? = null,
    val connections: List<ExtraConnection>? = null,
    val pins: ConnectionPins? = null,
    val earlierHistory: Int? = null,
) {
    /** The same as [position]; some callers call it the order. */
    val order: Int get() = position
}

/**
 * One synced row: [profileId] "" is the whole account, "local" never leaves the device. A removed
 * row stays as a tombstone ([deleted]); [cleared] names a deliberate clear (e.g. "adult").
 * Rows merge newer-wins by [updatedAt].
 */
@Serializable
data class SyncItem(
    val profileId: String,
    val kind: String,
    val key: String,
    val value: JsonElement = JsonNull,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val cleared: String? = null,
)

/** One page of changes since a cursor; [now] is the service's clock. */
@Serializable
data class SyncPage(
    val items: List<SyncItem> = emptyList(),
    val cursor: String? = null,
    val more: Boolean = false,
    val now: Long? = null,
)

/** A row the service did not take, and why. */
@Serializable
data class Rejected(val profileId: String = "", val kind: String = "", val key: String, val reason: String)

/**
 * How a paged push went: [sent] were taken, [rejected] refused, [tooLarge] never sent (over the
 * size a row may have), [left] still waiting because a page failed with [error].
 */
data class PushResult(
    val sent: List<SyncItem>,
    val rejected: List<Rejected>,
    val tooLarge: List<SyncItem>,
    val left: List<SyncItem>,
    val error: Throwable?,
)

/** A started device sign-in: the screen shows [userCode] and [verifyUrl] and polls with [deviceCode]. */
@Serializable
data class DeviceStart(
    val deviceCode: String,
    val userCode: String = "",
    val verifyUrl: String = "",
    val expiresAt: Long = 0,
    /** Seconds between polls. */
    val interval: Int = 5,
)

/** A finished sign-in: this screen's token, its device record and the account. */
@Serializable
data class DeviceToken(
    val deviceToken: String,
    val device: DeviceRef,
    val account: Me,
) {
    @Serializable
    data class DeviceRef(val id: String, val name: String)
}

/** A screen signed in to the account. */
@Serializable
data class Device(
    val id: String,
    val name: String,
    val model: String = "",
    val appVersion: String = "",
    val lastSeen: Long = 0,
    /** The screen asking. */
    val current: Boolean = false,
)

/** People invited to the account and not yet joined. */
@Serializable
data class Invites(val invites: List<Invite> = emptyList()) {
    @Serializable
    data class Invite(val email: String, val sentAt: Long = 0)
}

/** The code and address of sent feedback. */
@Serializable
data class FeedbackLink(val code: String, val url: String)

/** A time-limited link to stream facts and the log, made for an assistant. */
@Serializable
data class Share(
    val code: String,
    val url: String,
    val expiresAt: Long,
    val deviceName: String? = null,
)

/** A report the account holds; [at] in ms. */
@Serializable
data class ReportSummary(
    val kind: String,
    val device: String? = null,
    val summary: String = "",
    val at: Long = 0,
)

/** A check another screen or the web asked this screen to run; [kind] "check" or "guides". */
@Serializable
data class PendingCheck(
    val id: String,
    val playlistId: String? = null,
    val kind: String = "check",
)

/** What a playlist check found, step by step. */
@Serializable
data class CheckReport(val steps: List<CheckStep>)

/** One step of a check; [state] is "ok", "fail", "warn" or "skip". */
@Serializable
data class CheckStep(
    val step: String,
    val state: String,
    val title: String,
    val detail: String = "",
    val fix: CheckFix? = null,
) {
    override fun toString(): String = "$step $state: $title" + (if (detail.isNotEmpty()) " ($detail)" else "")
}

/** A fix a check offers: [kind] "format", "address" or "guide", [value] the format or address index. */
@Serializable
data class CheckFix(val kind: String, val value: String, val label: String)

/** A requested check's answer, sent back to the account. */
@Serializable
data class CheckResult(val steps: List<CheckStep> = emptyList(), val error: String? = null)

/** The leases every screen of the account holds on a playlist's connections now. */
@Serializable
data class ConnectionsNow(val leases: List<ConnectionLease> = emptyList())

/**
 * What the movie database says about a title, passed on by the service: art, rating ([rating] the
 * average of [votes]), related titles, cast, genres and studios, and its [overview] (see [synopsis]).
 */
@Serializable
data class Art(
    val tmdbId: Int? = null,
    val title: String? = null,
    val year: Int? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val logo: String? = null,
    val rating: Double? = null,
    val votes: Int? = null,
    val overview: String? = null,
    val related: List<TmdbTitle> = emptyList(),
    val cast: List<CastMember>? = null,
    val genres: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
)

/** The title's synopsis: the movie database's overview, else [fallback] (the playlist's own). */
fun Art.synopsis(fallback: String?): String? = overview?.takeIf { it.isNotBlank() } ?: fallback

/** The movie database's popular movies or series. */
@Serializable
data class PopularTitles(val titles: List<PopularTitle> = emptyList())

/** A title's intro; both zero means none known. */
@Serializable
data class IntroTimes(val startMs: Long = 0, val endMs: Long = 0)

/** A key the service holds for an outside service; an empty [userAgent] lets the caller build one. */
@Serializable
data class AppKey(val apiKey: String, val userAgent: String = "")

/** Whether a portal playlist's session is shared between the account's screens. */
@Serializable
data class PortalSession(val sharing: Boolean = false, val token: String? = null)

/** How many synced things a history restore brought back. */
@Serializable
data class Restored(val restored: Int = 0)

/**
 * The service has history from a removed playlist of the same source as the new playlist
 * [playlistId] ([items] things); it can be brought back or set aside.
 */
data class HistoryOffer(val playlistId: String, val name: String, val items: Int) {
    companion object {
        fun of(made: RemotePlaylist): HistoryOffer? =
            made.earlierHistory?.takeIf { it > 0 }?.let { HistoryOffer(made.id, made.name, it) }
    }
}
