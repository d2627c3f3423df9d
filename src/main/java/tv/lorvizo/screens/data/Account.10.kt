package tv.lorvizo.screens.data

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.Me
import tv.lorvizo.account.Profile
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.name
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.sha256Of
import tv.lorvizo.screens.compat.writeText
import tv.lorvizo.source.SourceConfig

class Account internal constructor(
    private val dir: File,
    private val store: Store,
    private val api: AccountApi,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val file = File(dir, "account.json")
    var saved: Saved? = load()
        private set
    var onSynced: suspend () -> Unit = {}
    var onSignedOut: () -> Unit = {}
    private var identityGeneration = 0L

    /** Runs a request, forgetting the session if the server no longer knows it. */
    private suspend fun <T> talk(block: suspend () -> T): T =
        try {
            block()
        } catch (err: AccountException) {
            if (err.signedOut) forget()
            throw err
        }

    private fun load(): Saved? =
        runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrNull()

    private fun write() {
        // Nothing is written while signed out.
        val snap = saved ?: return
        dir.mkdirs()
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), snap))
        // Read access is cleared for everyone before being granted back to the owner alone; the
        // order matters because the second call only adds a permission.
        tmp.setReadable(false, false)
        tmp.setReadable(true, true) // readable by the owner only
        // Written to a temp file first and renamed, so a crash mid-write does not leave a
        // truncated account.json behind.
        tmp.renameTo(file)
    }

    private fun digest(text: String): String =
        hex(sha256Of(text.encodeToByteArray()).take(6))

    private fun need(): AccountApi = api

    /**
     * Work started under one identity counts as current only while the generation, token and user
     * id captured at its start all still hold.
     */
    private fun isCurrent(
        generation: Long,
        token: String,
        captured: Saved,
    ): Boolean = identityGeneration == generation &&
        saved?.token == token &&
        saved?.me?.id == captured.me.id

    private fun checkCurrent(
        generation: Long,
        token: String,
        captured: Saved,
    ) {
        if (!isCurrent(generation, token, captured)) {
            // Thrown as a cancellation so coroutine callers stop quietly instead of reporting an
            // error.
            throw CancellationException("Account changed")
        }
    }

    /** Stores when the channel was last playing. */
    private fun followPlaying(at: Long) {
        if (saved == null) return
        saved = saved?.copy(lastPlayedAt = at)
        write()
    }

    private fun onSent(generation: Long, token: String, captured: Saved, sent: List<String>) {
        // Checked first, so a stale identity never records items as sent.
        checkCurrent(generation, token, captured)
        store.sent(sent)
    }

    companion object {
        /**
         * Which remote playlist to link to: the one [link] names if the server still
         * has it, [LinkStep.Forget] if it is gone, else the one whose source
         * fingerprint matches [config], or [LinkStep.BackUp] when none does.
         */
        fun linkStep(
            config: SourceConfig,
            link: String?,
            remote: List<RemotePlaylist>,
        ): LinkStep {
            remote.firstOrNull { it.id == link }?.let { return LinkStep.Link(it.id) }
            // A stale link yields Forget even when another playlist's fingerprint would match;
            // matching by fingerprint only happens with no link at all.
            if (link != null) return LinkStep.Forget
            // If the fingerprint cannot be computed, nothing matches and the result is BackUp.
            val fp = runCatching { SourceFingerprint.of(config) }.getOrNull()
            val mine = remote.firstOrNull { fp != null && it.sourceFp == fp }
            return if (mine != null) LinkStep.Link(mine.id) else LinkStep.BackUp
        }
    }

    sealed interface LinkStep {
        data class Link(val id: String) : LinkStep
        data object BackUp : LinkStep
        data object Forget : LinkStep
    }

    /** Account state persisted between runs. */
    @Serializable
    data class Saved(
        val token: String,
        val deviceId: String,
        val deviceName: String,
        val me: Me,
        val profiles: List<Profile> = emptyList(),
        val profileId: String = "",
        val cursor: String? = null,
        val syncedAt: Long = 0,
        val playlists: List<RemotePlaylist> = emptyList(),
        val playlistId: String = "",
        val localLink: String? = null,
        val lastPlayedAt: Long? = null,
        val kidsCacheStamp: String? = null,
    )
}
