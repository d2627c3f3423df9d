/*
 * Calls stop() on the receiving live session's player from suspending code.
 */
package tv.lorvizo.screens.player

private suspend fun LiveSession.stopPlayerAfterStop() {
  player.stop()
}
