package tv.lorvizo.screens.data

import kotlinx.serialization.Serializable
import tv.lorvizo.account.Me
import tv.lorvizo.account.Profile
import tv.lorvizo.account.RemotePlaylist

class Account {

    /**
     * Only token, deviceId, deviceName and me are required when decoding; every other field falls
     * back to its default if absent.
     */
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
