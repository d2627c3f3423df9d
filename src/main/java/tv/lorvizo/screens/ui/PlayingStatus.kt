package tv.lorvizo.screens.ui

import tv.lorvizo.screens.player.VodSession

/** Whether [it] is [VodSession.Status.Playing]. */
internal fun isPlayingStatus(it: VodSession.Status): Boolean = it == VodSession.Status.Playing
