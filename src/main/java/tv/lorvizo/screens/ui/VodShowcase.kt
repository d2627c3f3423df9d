package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.ui.HeroBackdrop.Panel
import tv.lorvizo.screens.ui.Hq.Colors
import tv.lorvizo.screens.ui.Hq.Shapes
import tv.lorvizo.screens.ui.Hq.Type
import tv.lorvizo.source.TitleLines
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.w

/**
 * 9f / 16f = 0.5625, the value handed to every Panel.Wide built here.
 */
internal const val WIDE_POSTER = 9f / 16f

/// Titles the backdrop samples poorly (busy/illegible under text) — a wide *poster* reads cleaner.
internal val POSTER_WIDE_TITLES =
    setOf(
        "titanic",
        "a beautiful mind",
        "twilight",
        "miracle",
        "ray",
        "dream girls",
        "hitch",
        "500 days of summer",
    )

/// How the hero renders its panel: a wide picture when one is available, else the backdrop.
@Composable
internal fun heroPanelForItem(item: VodItem): HeroBackdrop.Panel =
    rememberWidePicture(item)?.let { Panel.Wide(it, WIDE_POSTER) } ?: Panel.Backdrop

/// A wide, title-less art image for ambient use (hero panels, info rows). Honors an explicit, non-live
/// backdrop; otherwise it falls back to TMDB art for the item's kind.
@Composable
internal fun rememberWidePicture(item: VodItem): String? {
    val tmdb = Tmdb.current
    // A backdrop that is blank or identical to the poster counts as absent, so the poster is never
    // reused as wide art.
    val explicit = item.backdrop.takeUnless { it.isNullOrBlank() || it == item.poster }
    val wanted =
        explicit?.hasLiveFrame != true ||
            (item.title.lowercase() in POSTER_WIDE_TITLES)
                .also { avoid -> if (avoid) item.poster?.takeUnless(String::isBlank)?.hasLiveFrame != true }
    // Reached only when the explicit backdrop has a live frame and the title is not in
    // POSTER_WIDE_TITLES; any other case takes TMDB art.
    if (!wanted) return explicit
    // Catchup items fall to the Movie branch along with movies.
    return rememberTmdbArt(tmdb, item, if (item.kind == VodKind.Series) TmdbKind.Tv else TmdbKind.Movie)
}

/// The title block under a hero: kind label, logo or title, rating and facts, subtitle, synopsis.
/// With `fill = 1` the text column spans the full width. [logo] defaults to the item's [titleLogo].
@Composable
internal fun Showcase(
    item: VodItem,
    subtitle: String?,
    fill: Float = 0.62f,
    lines: Int = 3,
    logoWidth: Dp = 340.dp,
    logoHeight: Dp = 76.dp,
    logo: String? = titleLogo(item),
    fact: String? = null,
) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(24.dp),
    verticalAlignment = Alignment.Top,
) {
    // Only whether fill is below 1 matters here. Below 1, weight lets the column share the row
    // with the poster; otherwise it spans the full width.
    Column(
        (if (fill < 1f) Modifier.weight(1f) else Modifier.fillMaxWidth()).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(
            when (item.kind) {
                VodKind.Movie -> w.library.kindMovie
                VodKind.Series -> w.library.kindSeries
                VodKind.Catchup -> w.library.kindCatchUp
            },
            Type.caption,
            color = Colors.accent,
        )
        TitleLogo(logo, item.title, logoWidth, logoHeight, Modifier.padding(vertical = 2.dp)) {
            Txt(item.title, Type.largeTitle, maxLines = 2)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // No chip is drawn when titleRating returns null; the facts line still shows.
            titleRating(item)?.let { rating ->
                Row(
                    Modifier
                        .clip(Shapes.control)
                        .background(Color(0x1FFFFFFF))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Star, tint = RATING_GOLD, size = 12.dp)
                    // The leading space separates the label from the star icon.
                    Txt(" " + rating.label, Type.caption, color = Colors.textPrimary)
                }
            }
            Txt(TitleLines.facts(item, fact), Type.callout)
        }
        subtitle?.takeIf(String::isNotBlank)?.let { Txt(it, Type.callout, color = Colors.textPrimary) }
        // Any non-null description is shown, cut to `lines` lines; blank subtitles are skipped
        // above.
        item.description?.let { Txt(it, Type.body, color = Colors.textSecondary, maxLines = lines) }
    }
    // Without a backdrop, a narrow showcase shows the 2:3 poster beside the text column.
    if (fill < 1f && item.backdrop == null) {
        // Height is heroHeight minus 12dp and width follows from 2:3, e.g. a 480dp hero gives a
        // 468dp by 312dp poster.
        RemoteImage(
            item.poster,
            Modifier
                .height(heroHeight(item) - 12.dp)
                .aspectRatio(2f / 3f)
                .shadow(24.dp, Shapes.card)
                .clip(Shapes.card),
        )
    }
}

/// The shared watch-progress bar: the *theme's* own resume track over the cover surface.
@Composable
internal fun ProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    clamp: Boolean = true,
) = Box(modifier.height(height).clip(Shapes.control), contentAlignment = Alignment.CenterStart) {
    Box(Modifier.fillMaxSize().background(Colors.surfaceRaised))
    // Later children draw on top, so the resume fill covers the cover track. With clamp, 1.3
    // becomes 1 and -0.2 becomes 0.
    Box(Modifier.fillMaxHeight().fillMaxWidth(if (clamp) fraction.coerceIn(0f, 1f) else fraction).background(Colors.accent))
}

/// An unwatched-episode count in the theme's accent. The episode glyph is hidden for a standalone stream.
@Composable
internal fun EpisodeBadge(count: Int, standalone: Boolean = false) {
    Row(
        Modifier.clip(Shapes.control).background(Colors.surfaceRaised).padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!standalone) Icon(Icons.Rounded.Newspaper, size = 16.dp, tint = Colors.accent)
        Txt(w.library.newCount(count), Type.caption.copy(fontWeight = FontWeight.SemiBold), color = Colors.accent)
    }
}

/// Seasons as a slim capsule dropdown, optionally with a caption label. Hidden for a single season.
@Composable
internal fun SeasonSelector(
    seasons: List<VodSeason>,
    selected: VodSeason,
    onSelect: (VodSeason) -> Unit,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
) {
    // Zero or one season renders nothing, so callers need no separate empty check.
    if (seasons.size <= 1) return
    // Only season 0 is labelled Specials. Others are labelled by list position, not season.number,
    // so for seasons [0, 2, 3] season 2 reads as the second entry. indexOf matches by equality, so
    // equal entries share the first one's label.
    MenuButton(
        entries = seasons,
        selected = selected,
        labelOf = { season ->
            if (season.number == 0) w.library.specials else w.library.seasonByOrder(seasons.indexOf(season) + 1)
        },
        onSelect = onSelect,
        label = w.library.seasonLabel.takeIf { showLabel },
        width = 60.dp..180.dp,
        modifier = modifier,
    )
}
