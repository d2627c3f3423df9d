/*
 * Builds a remote playlist, storing its source config as parsed JSON, then asks the account's API
 * to create it.
 */
package tv.lorvizo.screens.data

import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.source.SourceConfig

/** Creates a playlist placed after the saved ones. */
internal suspend fun Account.addPlaylistBody(name: String, color: Int, config: SourceConfig): RemotePlaylist {
    val api = need()
    // Position equals the saved playlist count: three saved gives 3, nothing saved gives 0.
    val p = RemotePlaylist(
        name = name,
        color = color,
        position = saved?.playlists?.size ?: 0,
        config = json.parseToJsonElement(SourceConfig.encode(config)),
    )
    return api.createPlaylist(p)
}
