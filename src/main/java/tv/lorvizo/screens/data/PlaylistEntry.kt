package tv.lorvizo.screens.data

import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.source.Addresses
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

data class PlaylistEntry(
    override val id: String,
    val name: String,
    val config: SourceConfig,
    val colour: Int = -1,
    val updateHours: Int = 24,
    val place: Int = 0,
) : Addresses.Playlist {
    /** The palette row; a colour outside the palette (such as the default -1) falls back to the place. */
    val colourIndex get() = if (colour in 0 until COLOURS) colour else place % COLOURS

    companion object {
        /**
         * The palette size; colourIndex wraps place by it, so place 11 gives row 3.
         */
        const val COLOURS = 8

        /**
         * Returns null when the remote config does not decode, so the caller can drop that
         * playlist.
         */
        fun of(p: RemotePlaylist, place: Int): PlaylistEntry? {
            val config = runCatching { SourceConfig.decode(p.config.toString()) }.getOrNull() ?: return null
            return PlaylistEntry(p.id, p.name, config, p.color, p.updateHours, place)
        }

        /** An entry for a given playlist, named after its source. */
        fun given(config: SourceConfig) = PlaylistEntry("given", nameOf(config), config)

        /** The entry for the playlist kept on this device. */
        fun local(config: SourceConfig, name: String? = null) = PlaylistEntry("local", name?.takeIf { it.isNotBlank() } ?: nameOf(config), config)

        /**
         * As a when expression this must cover every SourceConfig kind; Stalker gets a fixed label
         * rather than a host.
         */
        private fun nameOf(c: SourceConfig): String = when (c) {
            is SourceConfig.Xtream -> SourceFingerprint.hostOf(c.server)
            is SourceConfig.M3u -> SourceFingerprint.hostOf(c.url)
            is SourceConfig.Stalker -> w.app.portalPlaylistName
        }
    }
}
