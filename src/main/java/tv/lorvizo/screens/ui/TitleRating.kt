package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.lorvizo.ratings.PopularList
import tv.lorvizo.ratings.Rating
import tv.lorvizo.ratings.TmdbRating
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

// ─────────────────────────────────────────────────────────────────────
// Ambient rating host.
// Provide a [RatingsHost] at the Compose root; every [titleRating]
// call underneath gets the live ratings.
// ─────────────────────────────────────────────────────────────────────

val LocalRatings = staticCompositionLocalOf<RatingsHost?> { null }

/** The rating star's gold. */
val RATING_GOLD = Color(0xFFFFCC00)

/**
 * The item's rating, or null when no host is provided or ratings are hidden.
 * Also asks the host to fetch the item's rating.
 */
@Composable
fun titleRating(item: VodItem): Rating? {
    // Without a provided host, return before collecting any flow or requesting a fetch.
    val host = LocalRatings.current ?: return null
    // Hidden ratings skip the fetch request below as well as the display.
    if (!host.shown) return null
    // Both flows are collected so that an update to either one recomposes this and recomputes the
    // rating.
    val tmdb by host.ratings.tmdb.collectAsState()
    val popular by host.ratings.popular.collectAsState()
    // Recomputed only when the item or either collected value changes, not on every recomposition.
    val rating = remember(item, tmdb, popular) { host.ratings.rating(item, tmdb, popular) }
    // Keyed on kind, id and title, so the request is issued once per title rather than on each
    // recomposition.
    LaunchedEffect(item.kind, item.id, item.title) { host.ratings.want(item) }
    return rating
}

/**
 * A compact pill with a gold star and the rating label.
 */
@Composable
fun RatingBadge(label: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(
                Color.Black.copy(alpha = 0.66f),
                shape = Hq.Shapes.pill,
            )
            .padding(start = 5.dp, end = 7.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Star, tint = RATING_GOLD, size = 12.dp)
        Spacer(Modifier.width(3.dp))
        Txt(label, style = Hq.Type.caption.copy(fontWeight = FontWeight.SemiBold),
            color = Color.White.copy(alpha = 0.92f))
    }
}
