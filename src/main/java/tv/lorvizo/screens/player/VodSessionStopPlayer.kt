package tv.lorvizo.screens.player

/** Stops the [player]. */
internal fun VodSession.stopPlayer() {
    // Not suspending; stop() calls this on the worker context.
    player.stop()
}
