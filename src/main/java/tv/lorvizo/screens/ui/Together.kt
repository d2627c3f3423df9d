/*
 * Compose UI for watching a title together with other profiles: a filter pill, a badge, a dialog
 * asking how to play, a panel for starting, joining or managing a shared watch, and a dialog
 * offering to restore history. TogetherPanel works as a small state machine. Remembered state
 * holds the current TogetherStep (Shared, Pick or Pin), the set of picked profile ids, and an
 * optional note. Its local start() hands the picks to app.shareTogether and either closes the
 * panel or returns to Pick with the refusal shown. The dialogs close by clearing or answering
 * state held on AppState or its account.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import tv.lorvizo.account.HistoryOffer
import tv.lorvizo.source.VodItem
import tv.lorvizo.together.Together
import tv.lorvizo.words.w

// "Watching together": the dialogs that start, show and leave a shared watch.

/** The "N together" filter pill. */
@Composable
internal fun TogetherFilter(on: Boolean, count: Int, onClick: () -> Unit) {
    // The interaction source is remembered so hover tracking survives recomposition, and hovered()
    // reads it to choose the fill.
    val hover = remember { MutableInteractionSource() }
    val hovered = hovered(hover)
    Row(
        Modifier
            .clip(Hq.Shapes.pill)
            .background(
                when {
                    // When the filter is on, the accent fill turns fully opaque under the pointer
                    // and sits at 0.85 alpha otherwise; when it is off, one of two fixed
                    // translucent fills is used, depending on hover.
                    on -> Hq.Colors.accent.copy(alpha = if (hovered) 1f else 0.85f)
                    hovered -> Color(0x26FFFFFF)
                    else -> Color(0x14FFFFFF)
                },
            )
            .hoverable(hover)
            .clickable(hover, indication = null, onClickLabel = w.common.together, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text colours both follow `on`, so the contents turn white whenever the pill has
        // the accent fill.
        Icon(Icons.Rounded.People, 14.dp, if (on) Color.White else Hq.Colors.textSecondary)
        // The two leading spaces put the gap between icon and label instead of a Spacer.
        Txt(
            "  " + w.library.togetherCount(count),
            Hq.Type.caption,
            color = if (on) Color.White else Hq.Colors.textPrimary,
        )
    }
}

/** A small badge marking a title that's being watched together. */
@Composable
internal fun TogetherBadge(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the caller decides placement; the shaped background is
    // drawn without clipping.
    Box(
        modifier
            .background(Color.Black.copy(alpha = 0.66f), Hq.Shapes.pill)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Icon(Icons.Rounded.People, 14.dp, Color.White.copy(alpha = 0.92f))
    }
}

/** Asks whether to watch together now, wait for the others, or peek. */
@Composable
internal fun TogetherAskDialog(app: AppState, ask: AppState.TogetherAsk) {
    // Maps profile id to display name, and is empty when no account is saved.
    val names = app.account.saved?.profiles?.associate { it.id to it.name }.orEmpty()
    // Ids with no saved profile are dropped, so this list can be shorter than ask.waitFor.
    val waitFor = ask.waitFor.mapNotNull { names[it] }
    // Clears togetherAsk only while it still holds this exact ask (identity check), so closing
    // never dismisses a newer ask that replaced it.
    val close = remember(app, ask) { { if (app.togetherAsk === ask) app.togetherAsk = null } }
    Modal(close) {
        Txt(Together.askTitle(ask.show), Hq.Type.title, maxLines = 2)
        Spacer(Modifier.height(6.dp))
        Txt(Together.askText(waitFor), Hq.Type.callout, maxLines = 2)
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dialog closes before playback starts; together plays with false and peek with
            // true.
            PillButton(Together.TOGETHER, { close(); ask.play(false) })
            // Waiting for the others only closes the dialog and plays nothing.
            PillButton(Together.waitLabel(waitFor), close, primary = false)
            PillButton(Together.PEEK_LABEL, { close(); ask.play(true) }, primary = false)
        }
    }
}

/**
 * "Watch together with…": pick profiles to start or join a shared watch, or manage one that
 * already includes the current profile.
 */
@Composable
internal fun TogetherPanel(app: AppState, item: VodItem, onClose: () -> Unit) {
    // Id of the current profile, checked against the show's members throughout.
    val me = app.account.profileId
    val profiles = app.account.saved?.profiles.orEmpty()
    // Looks up a display name, falling back to w.library.someone for an id with no saved profile.
    val name = remember(profiles) { { id: String -> profiles.firstOrNull { it.id == id }?.name ?: w.library.someone } }
    app.store.items // read only so the panel recomposes when the store's items change
    // The shared watch this title already belongs to, or null, re-read on every recomposition.
    val show = app.library.anyShowFor(item)

    // Straight to the management view when a watch already includes us; otherwise to the picker.
    var step by remember {
        // Computed once, because remember has no keys, so a later change to `show` does not reset
        // the step; the Shared branch copes with that itself.
        mutableStateOf(if (show?.has(me) == true) TogetherStep.Shared else TogetherStep.Pick)
    }
    // Ids of the profiles ticked in the picker.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var note by remember { mutableStateOf<String?>(null) } // "no one added" / a refusal to show in here

    /** Starts or joins the shared watch; on success announces it and closes, otherwise shows the
     * problem in the picker. */
    fun start() {
        // shareTogether returns null on success, or a refusal message that is shown as the note.
        val refusal = app.shareTogether(item, picked.toList())
        if (refusal == null) {
            app.say(w.library.watchingTitleTogether(item.title))
            onClose()
        } else {
            note = refusal
            // Failures always land in the picker, even when start() ran from the Pin step, so the
            // refusal is visible next to the picks.
            step = TogetherStep.Pick
        }
    }

    when (step) {
        // If the watch no longer includes us, the else branch writes `step` during composition,
        // which triggers another pass that renders Pick.
        TogetherStep.Shared -> {
            // Fall back to the picker when the watch no longer includes us.
            if (show != null && show.has(me)) {
                Modal(onClose, 520.dp) {
                    Txt(w.common.watchingTogether, Hq.Type.title)
                    Spacer(Modifier.height(4.dp))
                    // A pending note replaces the line that names the other watchers.
                    Txt(
                        note ?: w.library.titleWithNames(
                            item.title,
                            Together.names(show.others(me).map(name)),
                        ),
                        Hq.Type.callout,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The switch shows the show's askAlone flag and writes changes through
                    // app.setAskAlone.
                    SwitchRow(
                        w.library.noWatchingAlone,
                        w.library.noWatchingAloneDetail,
                        on = show.askAlone,
                        onChange = { on -> app.setAskAlone(show, on) },
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Clears earlier picks and any note so the picker opens fresh.
                        PillButton(w.library.addSomeone, {
                            picked = emptySet()
                            note = null
                            step = TogetherStep.Pick
                        }, primary = false)
                        // Leaves the watch, announces it, and closes in that order.
                        PillButton(w.library.stopWatchingTogether, {
                            app.leaveTogether(show)
                            app.say(w.library.stoppedWatchingTitleTogether(item.title))
                            onClose()
                        }, primary = false)
                        PillButton(w.common.done, onClose)
                    }
                }
            } else step = TogetherStep.Pick
        }
        TogetherStep.Pick -> {
            // Profile ids already in the watch; empty when there is no watch.
            val inShow = show?.profiles.orEmpty().toSet()
            // Candidates to pick: every saved profile except ourselves and current members.
            val others = profiles.filter { it.id != me && it.id !in inShow }
            val newWatch = show == null
            // Three cases: newWatch (no watch yet), joining (a watch without us), or adding to a
            // watch we are already in.
            val joining = show != null && !show.has(me)
            // Kids profiles being added: picked kids, plus ourselves when we are a kids profile
            // not yet in the watch. For example, a kids profile joining with nothing picked gives
            // a list of just itself.
            val kidsAdded = profiles.filter { it.kids && (it.id in picked || (it.id == me && me !in inShow)) }
            Modal(onClose, 520.dp) {
                Txt(
                    if (newWatch) w.library.watchTogetherWith else w.library.addToWatchingTogether,
                    Hq.Type.title,
                )
                Spacer(Modifier.height(4.dp))
                Txt(
                    note ?: when {
                        show == null -> w.library.titleOnePlace(item.title)
                        others.isEmpty() && joining -> w.library.titleJoin(
                            item.title,
                            Together.names(show.profiles.map(name)),
                        )
                        others.isEmpty() -> w.library.everyonesIn
                        else -> item.title
                    },
                    Hq.Type.callout,
                    maxLines = 2,
                )
                Spacer(Modifier.height(10.dp))
                // Each row toggles its id in `picked` and clears the note, so a stale refusal
                // disappears once the picks change.
                others.forEach { p ->
                    val on = p.id in picked
                    // Keyed by profile id so each row keeps its own hover state.
                    val interaction = remember(p.id) { MutableInteractionSource() }
                    val hover = hovered(interaction)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(Hq.Shapes.control)
                            .background(if (hover) Hq.Colors.hover else Color.Transparent)
                            .hoverable(interaction)
                            .clickable(interaction, indication = null, onClick = {
                                picked = if (on) picked - p.id else picked + p.id
                                note = null
                            })
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (on) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
                            18.dp,
                            if (on) Hq.Colors.accent else Hq.Colors.textSecondary,
                        )
                        // Kids profiles get w.library.kidsMark after the name.
                        Txt(
                            "  " + p.name + if (p.kids) "  " + w.library.kidsMark else "",
                            Hq.Type.body,
                            color = Hq.Colors.textPrimary,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The action button is hidden only when there is nobody left to add and we are
                    // not joining.
                    if (others.isNotEmpty() || joining) {
                        // newWatch gives "start", joining with nothing picked gives "join", and
                        // anything else gives "add".
                        val label = when {
                            newWatch -> w.library.startWatchingTogether
                            joining && picked.isEmpty() -> w.library.join
                            else -> w.library.add
                        }
                        // Without picks, only joining may proceed. A kid involved while a guardian
                        // PIN is set routes through the Pin step, and otherwise start() runs at
                        // once.
                        PillButton(label, {
                            when {
                                picked.isEmpty() && !joining -> note = w.library.pickOneMore
                                // Kids joining need the guardian's PIN first.
                                kidsAdded.isNotEmpty() && app.parental.state.hasPin -> step = TogetherStep.Pin
                                else -> start()
                            }
                        })
                    }
                    // Members go back to the management view; everyone else cancels and closes.
                    PillButton(
                        if (show?.has(me) == true) w.common.back else w.common.cancel,
                        {
                            if (show?.has(me) == true) {
                                note = null
                                step = TogetherStep.Shared
                            } else onClose()
                        },
                        primary = false,
                    )
                }
            }
        }
        // Cancelling the PIN returns to the picker with the picks kept; success calls start(),
        // which can still send us back to Pick with a refusal.
        TogetherStep.Pin -> {
            val parental = app.parental
            PinEntry(
                title = w.common.parentalPin,
                subtitle = w.library.forKidsToWatchTogether(
                    Together.names(profiles.filter { it.kids && (it.id in picked || it.id == me) }.map { it.name }),
                ),
                verify = remember(parental) { { pin: String -> parental.verify(pin) } },
                onClose = { step = TogetherStep.Pick },
                onSuccess = { start() },
            )
        }
    }
}

/** Asks whether to bring back [offer] or start fresh. */
@Composable
internal fun HistoryOfferDialog(app: AppState, offer: tv.lorvizo.account.HistoryOffer) {
    // Dismissing the dialog sets the offer aside rather than answering it.
    val close = remember(app, offer) { { app.account.setAside(offer) } }
    Modal(close) {
        Txt(w.playlists.historyOfferTitle, Hq.Type.title, maxLines = 2)
        Spacer(Modifier.height(6.dp))
        Txt(w.playlists.historyOffer(offer.name), Hq.Type.callout, maxLines = 3)
        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Answers run through app.background instead of in the click handler: true brings the
            // history back and false starts fresh.
            PillButton(w.playlists.bringItBack, { app.background { app.account.answerHistory(offer, true) } })
            PillButton(w.playlists.startFresh, { app.background { app.account.answerHistory(offer, false) } }, primary = false)
        }
    }
}
