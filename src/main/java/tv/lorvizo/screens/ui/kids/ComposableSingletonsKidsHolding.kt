/*
 * Holds one shared composable lambda for a row scope, which shows the localized who's-watching
 * title as full-width centered text at 20sp.
 */
package tv.lorvizo.screens.ui.kids

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import tv.lorvizo.words.w

internal object ComposableSingletonsKidsHolding {
    /**
     * Kept as a property of an object, so it is built once and every caller gets that same lambda
     * instance.
     */
    val `lambda-708404867`: @Composable RowScope.() -> Unit = {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = w.account.whosWatchingTitle,
                fontSize = 20.sp,
                textAlign = TextAlign.Center,
            )
        }
}
