/*
 * Holds three fixed composable lambdas in a singleton object for player status overlays. All three
 * draw the same stack: a 44 dp loading mark, a 10 dp gap, then one line of body text in the
 * secondary colour.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

object ComposableSingletonsVodPlayerView {
  internal val loadingLambda: @Composable () -> Unit = {
    LoadingMark(44.dp)
    Spacer(Modifier.height(10.dp))
    Txt(
        w.common.loading,
        Hq.Type.body,
        color = Hq.Colors.textSecondary)
  }

  /**
   * Differs from loadingLambda only in its message, so changes to the shared layout must be made
   * in all three lambdas.
   */
  internal val reconnectingLambda: @Composable () -> Unit = {
    LoadingMark(44.dp)
    Spacer(Modifier.height(10.dp))
    Txt(
        w.player.reconnecting,
        Hq.Type.body,
        color = Hq.Colors.textSecondary)
  }

  internal val pictureStalledLambda: @Composable () -> Unit = {
    LoadingMark(44.dp)
    Spacer(Modifier.height(10.dp))
    Txt(
        w.player.pictureStalled,
        Hq.Type.body,
        color = Hq.Colors.textSecondary)
  }
}
