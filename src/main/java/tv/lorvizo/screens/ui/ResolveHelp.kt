package tv.lorvizo.screens.ui

import tv.lorvizo.help.FamilyHelpModel
import tv.lorvizo.help.Helper

// A helper whose visit is still running is stopped; otherwise the helper is let in.
suspend fun resolveHelp(model: FamilyHelpModel, player: Helper, now: Long) =
    if (player.visit?.until ?: 0L > now) model.stopNow(player) else model.letIn(player)
