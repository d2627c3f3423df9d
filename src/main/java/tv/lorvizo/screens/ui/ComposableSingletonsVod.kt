/*
 * Holds two fixed composable lambdas in a singleton object, so callers reuse one instance instead
 * of making a new lambda each time.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsVod {
  internal val messageLoadingMark: @Composable ColumnScope.() -> Unit = {
    LoadingMark(24.dp)
  }

  /**
   * Adds 40 dp of empty height as a lazy-list item.
   */
  internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
  }
}
