package tv.lorvizo.screens.ui

import tv.lorvizo.screens.player.VideoEngine

/** Audio tracks, subtitle tracks and stream facts of the player, or null once the owner no longer holds the options. */
internal suspend fun loadPlayerTracks(
    app: AppState,
    owner: AppState.OptionsOwner,
): Triple<Pair<List<VideoEngine.Track>, Int>, Pair<List<VideoEngine.Track>, Int>, VideoEngine.StreamFacts?>? =
    if (app.optionsOwnerValid(owner))
        /**
         * The three reads are not atomic; the owner is checked only once, before them.
         */
        Triple(app.player.audioTracks(), app.player.subtitleTracks(), app.player.streamFacts())
    else null
