/*
 * Renders a 2:3 poster tile whose border, click handling and context menu depend on which
 * callbacks are passed in. One interaction source feeds hover, focus and the hoverable and
 * focusable modifiers, so the border and the onHover callback follow the same state. A pointer
 * position kept in state is updated both by a raw pointer loop and by the menu press callback, and
 * it is read when the menu opens. A null ok leaves the tile unclickable and unfocusable, and a
 * null onMenu drops the menu handling and the hold action. Overlays are declared after the artwork
 * inside the box, so they draw above it.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.controls.Hint
import tv.lorvizo.screens.ui.Hq.Brand
import tv.lorvizo.screens.ui.Hq.Colors
import tv.lorvizo.screens.ui.Hq.Shapes
import tv.lorvizo.screens.ui.Hq.Type
import tv.lorvizo.source.TitleLines
import tv.lorvizo.words.w

// A poster tile: artwork or title logo with tag, rating, together and progress overlays and a
// caption below; reacts to hover, focus, clicks and the context menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable fun PosterCard(
    title: String, poster: String?, width: Dp, onClick: () -> Unit,
    onMenu: ((IntOffset) -> Unit)? = null, onHover: () -> Unit = {},
    progress: Float? = null, tag: String? = null, caption: String? = null,
    rating: String? = null, together: Boolean = false, logo: String? = null,
    ok: String? = w.controls.open,
) {
    // Passed to both hoverable and focusable below, so the hover and focus flags come from this
    // single source; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hover = hovered(interaction)
    val focused = interaction.collectIsFocusedAsState().value
    // Keyed on hover, so onHover fires once each time hover becomes true, not on every
    // recomposition; becoming false restarts the effect, which then does nothing.
    LaunchedEffect(hover) { if (hover) onHover() }
    val logoImage = rememberLogo(poster)
    // Tile-local position in pixels that stays at Offset.Zero until the first pointer event, so a
    // menu opened before any pointer activity opens at (0, 0).
    var pointer by remember { mutableStateOf(Offset.Zero) }

    Column(Modifier.width(width)) {
        // The second hint entry exists only when a menu callback is given.
        val hint = Hint(ok, w.controls.more.takeIf { onMenu != null })
        // The hold action opens the menu at IntOffset.Zero, not at the pointer; it is remembered
        // per onMenu instance so the lambda stays stable across recompositions.
        val menuAction = onMenu?.let { remember(it) { { it(IntOffset.Zero) } } }
        Box(
            Modifier.width(width).aspectRatio(2f / 3f).hinted(hint, onHold = menuAction)
                .clip(Shapes.card)
                .background(standInBrush(title))
                .then(
                    if (hover || focused) {
                        // Focus wins: a tile that is both focused and hovered gets the accent
                        // border, while hover alone gets a near-opaque white one.
                        Modifier.border(
                            width = 2.dp,
                            color = if (focused) Colors.accent
                                else Color.White.copy(alpha = .9f),
                            shape = Shapes.card,
                        )
                    } else {
                        Modifier
                    },
                )
                .hoverable(interaction, enabled = ok != null || onMenu != null)
                .pointerInput(Unit) {
                    // Keeps the last pointer position, where the context menu opens.
                    awaitPointerEventScope {
                        // Runs until the modifier leaves composition; the Unit key means
                        // recomposition never restarts it.
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer change is read, so when several pointers are
                            // down the first one sets the position.
                            val local = event.changes.firstOrNull()?.position
                            if (local != null) pointer = local
                        }
                    }
                }
                .then(
                    if (ok == null) {
                        Modifier
                    } else {
                        // The key handler, the pointer click and the semantics action all call the
                        // same onClick, and focusable shares the interaction source so keyboard
                        // focus drives the border.
                        Modifier
                            .keyClick(onClick)
                            .focusable(interactionSource = interaction)
                            .onClick(onClick = onClick)
                            .semantics {
                                // Returning true reports the accessibility action as handled, and
                                // the ok text serves as its label.
                                onClick(label = ok) { onClick(); true }
                            }
                    },
                )
                .then(
                    if (onMenu == null) {
                        Modifier
                    } else {
                        // The press callback overwrites pointer, so the menu opens where the press
                        // happened even if the last move was elsewhere.
                        Modifier.menuClick(
                            onPress = { figure -> pointer = figure },
                            onMenu = { onMenu(IntOffset(pointer.x.toInt(), pointer.y.toInt())) },
                        )
                    },
                ),
        ) {
            // An image from rememberLogo fills the tile cropped; otherwise a centred title logo is
            // shown, with the title text as its fallback content.
            if (logoImage != null) {
                Image(
                    bitmap = logoImage,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
            } else {
                // The logo is bounded by the tile width minus 20dp and by 60% of the width; for a
                // 150dp tile that gives 130dp by 90dp.
                TitleLogo(
                    url = logo,
                    title = title,
                    maxWidth = width - 20.dp,
                    maxHeight = width * .6f,
                    modifier = Modifier.align(Alignment.Center),
                ) { Txt(title, Type.headline, lines = 3) }
            }
            if (tag != null) Box(
                Modifier.align(Alignment.TopStart).padding(6.dp)
                    .clip(Shapes.control)
                    .background(Colors.accent)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            ) { Txt(tag, style = Type.caption, color = Color.White) }
            // The badges rise from 6dp to 18dp when a progress bar is shown, so they clear the 3dp
            // bar and its 8dp padding.
            rating?.let { RatingBadge(it, Modifier.align(Alignment.BottomStart).padding(start = 6.dp, bottom = if (progress != null) 18.dp else 6.dp)) }
            if (together) TogetherBadge(Modifier.align(Alignment.BottomEnd).padding(end = 6.dp, bottom = if (progress != null) 18.dp else 6.dp))
            if (progress != null) Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)
                    .height(3.dp).clip(Shapes.pill)
                    .background(Color(0x55FFFFFF)),
            ) {
                // progress is the filled fraction of the track; 0.25 fills a quarter of its width.
                Box(Modifier.fillMaxWidth(progress).height(3.dp).background(Brand.gradient))
            }
        }
        // The caption goes through TitleLines.underPoster before display and wraps to at most
        // three lines.
        caption?.let { Txt(TitleLines.underPoster(it), style = Type.caption, modifier = Modifier.padding(top = 5.dp), lines = 3) }
    }
}
