package tv.lorvizo.screens.player

import tv.lorvizo.connections.PictureConnection

/** Reports the playback [connection] as stopped. */
internal suspend fun stopConnection(connection: PictureConnection) {
    // Suspends until the stop is reported; any exception reaches the caller.
    connection.stopped()
}
