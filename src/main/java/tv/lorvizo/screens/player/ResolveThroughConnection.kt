/*
 * Produces a StreamRequest, optionally handing the build to a picture connection.
 */
package tv.lorvizo.screens.player

import tv.lorvizo.connections.PictureConnection
import tv.lorvizo.source.StreamRequest

internal suspend fun resolveThroughConnection(
  connection: PictureConnection?,
  start: Long?,
  resolveNow: suspend () -> StreamRequest,
  archiveNow: (suspend (Long) -> StreamRequest)?
): StreamRequest =
  if (connection == null) {
    // No connection, so build directly; a non-null start requires a non-null archiveNow.
    if (start == null) resolveNow() else archiveNow!!(start)
  } else {
    // The same choice, wrapped in a lambda for connection.resolve to run.
    connection.resolve { if (start == null) resolveNow() else archiveNow!!(start) }
  }
