/*
 * Suspends on the given picture connection's stopped() call until it returns.
 */
package tv.lorvizo.screens.player

import tv.lorvizo.connections.PictureConnection

private suspend fun awaitStopConnection(connection: PictureConnection) {
  connection.stopped()
}
