/*
 * Shows the picture-in-picture window. It picks one player, draws its picture full size, and lays
 * a drag strip and a hover-only control pill over it. Pause state comes from the vod flow while
 * app.watching is set, and from the live flow otherwise; the play button's toggle uses the same
 * test. PipButton draws each round icon control.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.words.w

/**
 * Picture-in-Picture mini player: the active player's picture fills the
 * window ([Picture]), with a slim drag strip across the top and a control
 * row on hover.
 */
@Composable
fun PipContent(app: AppState, onBack: () -> Unit, dragArea: @Composable (Modifier) -> Unit) {
    // remember keeps one source across recompositions; it is shared by hoverable and
    // collectIsHoveredAsState, so hovering anywhere over the window sets hovered.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val livePaused by app.live.paused.collectAsState()
    val vodPaused by app.vod.paused.collectAsState()
    val multi = app.multi
    // In multi view this uses the screen at index multi.sound; with two screens and sound = 2,
    // getOrNull gives null and app.player is used.
    val player = multi?.let { it.screens.getOrNull(it.sound)?.player } ?: app.player
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .hoverable(source),
    ) {
        // The picture comes first in the Box, so the drag strip and controls draw over it.
        player.Picture(Modifier.fillMaxSize(), app.pictureMode)
        // Window drag strip across the top.
        dragArea(Modifier.fillMaxWidth().padding(top = 0.dp).size(width = 10000.dp, height = 28.dp))

    // The pill leaves composition entirely while the pointer is outside the window.
    if (hovered) Row(
        Modifier
            .align(Alignment.Center)
            .clip(Hq.Shapes.pill)
            .background(Color(0xAA000000))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val paused = if (app.watching != null) vodPaused else livePaused
        PipButton(Icons.Rounded.OpenInFull, w.player.backToLorvizo, onBack)
        PipButton(
            if (paused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
            if (paused) w.common.play else w.player.pause,
            {
                // app.watching is read when clicked, so the toggle can hit a different player than
                // the icon shown if the mode changed without recomposition.
                if (app.watching != null) app.vod.togglePause() else app.live.togglePause()
            },
        )
        PipButton(
            if (app.muted) Icons.Rounded.VolumeOff else Icons.Rounded.VolumeUp,
            if (app.muted) w.player.soundOn else w.player.mute,
            app::toggleMute,
        )
        // Closing only clears app.pip; it does not call onBack.
        PipButton(Icons.Rounded.Close, w.player.closePictureInPicture, { app.pip = false })
    }
    }
}

@Composable
private fun PipButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the press indication inside the 32 dp circle.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label becomes the icon's content description.
        Icon(icon, label, tint = Color.White, modifier = Modifier.size(20.dp))
    }
}
