/*
 * Picks the StreamRequest builder: a null start calls resolveNow, otherwise archiveNow gets start.
 */
package tv.lorvizo.screens.player

import tv.lorvizo.source.StreamRequest

/**
 * Precondition: archiveNow must be non-null whenever start is non-null.
 */
private suspend fun resolveOrArchive(
  start: Long?,
  resolveNow: suspend () -> StreamRequest,
  archiveNow: (suspend (Long) -> StreamRequest)?
): StreamRequest =
  if (start == null) resolveNow() else archiveNow!!(start)
