/*
 * Decides whether the kids holding screen covers the profile slot, and draws it.
 * kidsHoldingPresentation turns the current profile key and the loaded settings into Resolving,
 * Ordinary or Holding. KidsHolding draws a palette gradient with a spinner while resolving, or a
 * title, a message and a button that hands the held key back to chooseProfile. Ordinary draws
 * nothing at all. Palette colours are "#RRGGBB" strings, which the private extension at the end
 * parses.
 */
package tv.lorvizo.screens.ui.kids

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.lorvizo.kids.KidsPalette
import tv.lorvizo.words.w

/**
 * Settings count only when their key matches the current profile, so settings left over from an
 * earlier profile read as Resolving rather than wrongly holding or releasing the new one. For
 * example, kidsProfile true, worldOn false and timeConstrained true give Holding with timeOnly
 * true.
 */
fun kidsHoldingPresentation(
    current: KidsHoldingKey?,
    loaded: KidsHoldingSettings?,
): KidsHoldingPresentation =
    if (
        current == null ||
        loaded?.key != current ||
        loaded.capability == KidsHoldingCapability.Unresolved
    ) {
        // This branch is reached by a null current key, null settings (loaded?.key is then null,
        // which differs from any non-null key), a key mismatch, or an Unresolved capability.
        KidsHoldingPresentation.Resolving
    } else when (loaded.capability) {
        // Off wins over the profile flags, so even a kids profile renders as Ordinary.
        KidsHoldingCapability.Off -> KidsHoldingPresentation.Ordinary
        else ->
            if (loaded.kidsProfile && (loaded.worldOn || loaded.timeConstrained)) {
                // Only a kids profile whose world is on or whose time is constrained is held.
                KidsHoldingPresentation.Holding(
                    key = current,
                    name = loaded.profileName,
                    paletteId = loaded.paletteId,
                    timeOnly = !loaded.worldOn,
                )
            } else {
                KidsHoldingPresentation.Ordinary
            }
    }

/**
 * Covers the profile slot while the kids settings are resolving or hold the
 * current profile; ordinary profiles render nothing.
 */
@Composable
fun KidsHolding(
    presentation: KidsHoldingPresentation,
    chooseProfile: (KidsHoldingKey) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before the Box composes nothing, leaving the slot's other content visible.
    if (presentation == KidsHoldingPresentation.Ordinary) return
    val holding = presentation as? KidsHoldingPresentation.Holding
    // While resolving, holding is null, so the palette is looked up with a null id.
    val palette = KidsPalette.get(holding?.paletteId)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        palette.top.toKidsHoldingColour(),
                        palette.bottom.toKidsHoldingColour(),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Resolving shows only the spinner over the gradient.
        if (presentation == KidsHoldingPresentation.Resolving) {
            CircularProgressIndicator(color = Color.White)
            return@Box
        }
        // This check lets the compiler smart-cast presentation to Holding, so name, timeOnly and
        // key can be read below.
        if (presentation !is KidsHoldingPresentation.Holding) return@Box
        // The width is capped at 600dp and the column scrolls, so long localized text stays
        // readable on small screens.
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = w.kids.worldFor(presentation.name),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // timeOnly means the world is off, so the message is about time rather than the world.
            Text(
                text = if (presentation.timeOnly) {
                    w.kids.macTimeUnavailable
                } else {
                    w.kids.worldOnTv(presentation.name)
                },
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 24.sp,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp,
            )
            // The button takes its text colour from the gradient's bottom colour, so it matches
            // the palette behind it.
            Button(
                onClick = { chooseProfile(presentation.key) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color.White,
                    contentColor = palette.bottom.toKidsHoldingColour(),
                ),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 18.dp),
            ) { Text(w.profile.chooseProfile) }
        }
    }
}

// Parses an "#RRGGBB" hex string as an opaque colour.
private fun String.toKidsHoldingColour(): Color =
    Color(0xFF000000 or removePrefix("#").toLong(16))
