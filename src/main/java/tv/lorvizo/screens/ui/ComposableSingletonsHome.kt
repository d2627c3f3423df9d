/*
 * Keeps composable content lambdas as top-level values, so each is created once and the same
 * instance is reused rather than rebuilt on recomposition; each one renders fixed strings and
 * takes no parameters or state.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.words.w

// Internal compose lambda for Home content
internal val homeHeaderLambda: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Star, 28.dp, Hq.Colors.accent)
        // The 16dp start padding separates the text column from the 28dp icon, and the column
        // stacks the title above the detail.
        Column(modifier = Modifier.padding(start = 16.dp)) {
            Txt(w.home.pickYourChannels, Hq.Type.headline)
            // maxLines = 2 keeps a long detail string within two lines.
            Txt(w.home.pickYourChannelsDetail, Hq.Type.callout, maxLines = 2)
        }
    }
}

// Spacer list item of 96dp height
internal val homeSpacerLambda: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(96.dp))
}

/**
 * Shows the same pickYourChannels string as the header title, but in the callout style and without
 * an icon.
 */
internal val homeRowLambda: @Composable RowScope.() -> Unit = {
    Txt(w.home.pickYourChannels, Hq.Type.callout)
}
