/*
 * Renders two parts of the home screen: a notice for each playlist whose provider card runs out,
 * and a header row with an edit button that highlights on hover. RunsOutLines walks app.playlists
 * in order and skips any playlist for which ProviderCards.runsOut returns null. HomeHeader uses
 * one interaction source for both hover tracking and clicks.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.lorvizo.account.ProviderCards
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

// One line per playlist whose provider runs out; lines that are not just "soon" get the family help below.
@Composable
internal fun RunsOutLines(app: AppState) {
  // Read once before the loop, so every playlist is checked against the same date.
  val today = ProviderCards.today()
  app.playlists.forEach { pl ->
    val saved = app.account.providerCard(pl.id)
    val isStalker = pl.config is SourceConfig.Stalker
    // A null result skips only this playlist and the loop goes on to the next one.
    val ro = ProviderCards.runsOut(pl.name, saved, today, isStalker) ?: return@forEach
    val contact = ro.contact
    val suffix = if (contact != null) "  ·  ${contact.kind} ${contact.text}" else ""
    // Only lines with a contact are clickable. Lines that are soon use the secondary colour, and
    // all others use the danger colour.
    Txt(ro.text + suffix, Hq.Type.callout,
      modifier = Modifier.padding(start = 2.dp, bottom = 4.dp)
        .then(if (contact != null) Modifier.clickable { openInBrowser(contact.link) } else Modifier),
      color = if (ro.soon) Hq.Colors.textSecondary else Hq.Colors.danger)
    // This runs once for each playlist whose line is not soon, so several such playlists add
    // several help blocks.
    if (!ro.soon) FamilyHelpFailure(app)
  }
}

@Composable
internal fun HomeHeader(onEdit: () -> Unit) {
  // Remembered so the same source, and with it the hover state, lasts across recompositions.
  val press = remember { MutableInteractionSource() }
  val hover = press.hovered()
  Row(
    modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    Txt(w.common.home, Hq.Type.callout)
    // The indication is null, so the only click feedback is the hover background. The last padding
    // comes after clip and clickable, so it lies inside the clickable pill.
    Row(
      modifier = Modifier
        .padding(start = 8.dp)
        .clip(Hq.Shapes.pill)
        .background(if (hover) Hq.Colors.hover else Color.Transparent)
        .hoverable(press)
        .clickable(interactionSource = press, indication = null, onClick = onEdit)
        .padding(horizontal = 10.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Icon(Icons.Rounded.Edit, 14.dp)
      Txt("  " + w.common.editHome, Hq.Type.caption,
        color = if (hover) Hq.Colors.textPrimary else Hq.Colors.textSecondary)
    }
  }
}
