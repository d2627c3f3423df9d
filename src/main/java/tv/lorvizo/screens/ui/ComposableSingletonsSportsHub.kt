/*
 * Keeps two fixed composable lambdas as vals of a singleton object, so each is built once and the
 * same instance is shared: one fills a row, the other a lazy-list item.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

object ComposableSingletonsSportsHub {
  internal val hiddenResultStripRow: @Composable RowScope.() -> Unit = {
    HiddenResultStrip()
  }

  /**
   * The label is uppercased on every composition, and gets 16 dp of padding above and 4 dp below.
   */
  internal val constructorStandingsItem: @Composable LazyItemScope.() -> Unit = {
    Txt(
        w.library.constructorStandings.uppercase(),
        Hq.Type.caption,
        Modifier.padding(top = 16.dp, bottom = 4.dp),
        Hq.Colors.textTertiary)
  }
}
