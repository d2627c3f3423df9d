package tv.lorvizo.screens.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import tv.lorvizo.ratings.TitleMatch
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.tmdb.CastMember
import tv.lorvizo.tmdb.InPlaylist
import tv.lorvizo.tmdb.Logos
import tv.lorvizo.tmdb.TmdbTitle
import tv.lorvizo.words.w

internal val dark = concurrentMap<String, Boolean>()

/** The logo URL of [item] from the ratings host's art, asking the host to fetch the
 *  art when the item changes; null when there is no ratings host. */
@Composable
fun titleLogo(item: VodItem): String? {
    val host = LocalRatings.current ?: return null
    val art by host.ratings.art.collectAsState()
    // Keyed on kind, id and title, so art is requested again only when one of them changes, not on
    // every recomposition.
    LaunchedEffect(item.kind, item.id, item.title) { host.ratings.wantArt(item) }
    return host.ratings.artOf(item, art)?.logo
}

/** The backdrop URL of [item] from the art already loaded; null when there is no
 *  ratings host. */
@Composable
fun titleBackdrop(item: VodItem): String? {
    val host = LocalRatings.current ?: return null
    val art by host.ratings.art.collectAsState()
    // Unlike titleLogo this never calls wantArt, so it stays null until the art for this item has
    // been requested.
    return host.ratings.artOf(item, art)?.backdrop
}

/** The logo at [url], sized to its own proportions within [maxWidth] × [maxHeight].
 *  A dark mark gets a light halo behind it, any other a soft drop shadow.
 *  [fallback] is shown until the image has loaded. */
@Composable
fun TitleLogo(
    url: String?,
    title: String,
    maxWidth: Dp,
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit,
) {
    // The decoded image, and whether the mark is dark.
    val loaded by produceState<Pair<ImageBitmap, Boolean>?>(null, url) {
        // The state is not reset when url changes, so the previous logo stays on screen until the
        // new one loads; a null url sets it to null and brings back the fallback.
        value = url?.let { Logos.load(it) }
    }
    // Copied to a local so the null check can smart-cast the delegated state.
    val art = loaded
    if (art == null) { Box(modifier) { fallback() }; return }
    val (image, isDark) = art
    // Width over height, with the height floored at 1 so a zero-height bitmap cannot divide by
    // zero; a 400 × 100 image gives 4.0.
    val (w, h) = Logos.box(image.width.toFloat() / image.height.coerceAtLeast(1), maxWidth, maxHeight)
    Box(modifier.size(w.dp, h.dp)) {
        // Tinted, blurred copies of the mark drawn underneath it.
        for ((halo, spread, dy) in when (isDark) {
            true -> listOf(
                Triple(Color.White.copy(alpha = 0.95f), 2.dp, 0.dp),
                Triple(Color.White.copy(alpha = 0.6f), 9.dp, 0.dp),
            )
            false -> listOf(Triple(Color.Black.copy(alpha = 0.75f), 6.dp, 2.dp))
        }) {
            // Unbounded edge treatment lets the blur spread past the box instead of being cut off
            // at its edges.
            Image(
                bitmap = image, contentDescription = null, contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(halo),
                modifier = Modifier.fillMaxSize().offset(y = dy).blur(spread, BlurredEdgeTreatment.Unbounded),
            )
        }
        // Drawn last so it sits on top, and it is the only copy with a content description, so the
        // title is announced once.
        Image(
            bitmap = image, contentDescription = title, contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * The movies and series of the playlist that match [titles], without [except].
 * While adult content is hidden, adult categories and censored items are left out.
 */
fun inPlaylist(app: AppState, titles: List<TmdbTitle>, except: VodItem? = null): List<VodItem> {
    // With no titles to match, the catalog is not scanned at all.
    if (titles.isEmpty()) return emptyList()
    val loaded = app.catalog.vod.value
    val out = app.adultOut
    val items = listOf(VodKind.Movie, VodKind.Series).flatMap { kind ->
        app.catalog.categoriesOf(kind)
            .filter { !(out && app.adultCategory(it.id)) }
            .flatMap { loaded[it.id] ?: emptyList() }
    }.filter {
        // && binds tighter than ||, so an item is dropped when it is censored while adult content
        // is hidden, or when it has the same kind and id as except.
        !(out && it.censored || except != null && it.kind == except.kind && it.id == except.id)
    }
    // Kinds are matched under TMDB's media type names, "movie" or "tv".
    return InPlaylist.matching(
        titles,
        items,
        { if (it.kind == VodKind.Movie) "movie" else "tv" },
        TitleRatings.Companion::titleKey,
    )
}

/** The cast of a title as a row of cards: photo, name and character. */
@Composable
fun CastRow(cast: List<CastMember>, onSelect: (CastMember) -> Unit) {
    RowTitle(w.library.cast)
    SideRow {
        // Keyed by cast id, so two members with the same id in one list make the lazy row fail.
        items(cast, key = { it.id }) { m ->
            Column(
                modifier = Modifier
                    .width(CAST_WIDTH)
                    .clickable { onSelect(m) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Top),
            ) {
                CastPhoto(m, CAST_PHOTO)
                Txt(m.name, Hq.Type.callout, maxLines = 2)
                if (m.character.isNotEmpty()) Txt(m.character, Hq.Type.callout, maxLines = 2)
            }
        }
    }
}

/** A round photo of a cast member, drawn over their initials. */
@Composable
internal fun CastPhoto(m: CastMember, size: Dp, modifier: Modifier = Modifier) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Hq.Colors.surfaceRaised)
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The initials stay visible when there is no photo and are covered once one is drawn over
        // them.
        Txt(m.initials, Hq.Type.headline)
        if (m.photo != null) RemoteImage(url = m.photo, modifier = Modifier.fillMaxSize())
    }
}

/** A popup about a cast member of [on]: who they are, whom they play, and the other
 *  titles with them in the playlist. */
@Composable
fun PersonPanel(app: AppState, m: CastMember, on: VodItem, onClose: () -> Unit) {
    // Null means the lookup is still running. When no person is found the list is empty, which
    // shows the nothing-else message.
    val titles by produceState(null as List<VodItem>?, m.id) {
        value = app.account.person(m.id)?.let { inPlaylist(app, it.titles, on) } ?: emptyList()
    }
    // The title without its decoration, unless nothing else is left.
    val name = TitleMatch.stripDecoration(on.title).ifBlank { on.title }

    // Focusable so the popup takes key input and dismiss requests while it is open.
    androidx.compose.ui.window.Popup(
        alignment = Alignment.Center,
        onDismissRequest = onClose,
        properties = androidx.compose.ui.window.PopupProperties(focusable = true),
    ) {
        Column(
            modifier = Modifier
                .widthIn(min = 520.dp, max = 860.dp)
                .shadow(28.dp, Hq.Shapes.panel)
                .background(Hq.Colors.surfaceRaised, Hq.Shapes.panel)
                .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
                .padding(24.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                CastPhoto(m, 96.dp)
                Column {
                    Txt(m.name, Hq.Type.largeTitle, maxLines = 1)
                    if (m.character.isNotEmpty())
                        Txt(w.library.characterIn(m.character, name), Hq.Type.callout, maxLines = 1)
                }
            }
            Spacer(Modifier.height(10.dp))
            val others = titles
            when {
                // Still searching.
                others == null -> Txt(
                    w.library.lookingInYourPlaylist, Hq.Type.callout,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                others.isEmpty() -> Txt(
                    w.library.nothingElseWithInPlaylist(m.name), Hq.Type.headline,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                else -> TitlesLine(app, w.library.alsoWithInPlaylist(m.name), others, onClose)
            }
            Spacer(Modifier.height(12.dp))
            PillButton(w.library.backTo(name), onClose, false)
        }
    }
}

/** A titled row of playlist items; [onOpen] runs when one is opened. */
@Composable
fun TitlesLine(app: AppState, title: String, items: List<VodItem>, onOpen: () -> Unit = {}) {
    TitleRow(app, title, items, onOpen = onOpen) { }
}

/** Width of one cast card. */
internal val CAST_WIDTH = 120.dp

/** Size of the photo on a cast card. */
internal val CAST_PHOTO = 92.dp
