package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.Profile
import tv.lorvizo.account.ProfileRoom
import tv.lorvizo.words.W

/**
 * Profile editing: the PIN gates, the per-profile menu and the sheets it opens.
 */
class ProfileEditor(internal val app: AppState, private val scope: CoroutineScope, private val onNote: (String) -> Unit) {

    /** (profile, theirs) — the PIN gate before editing or adding. A null profile means adding one. */
    private var unlock by mutableStateOf<Pair<Profile?, Boolean>?>(null)

    /** The id of the profile whose menu is open. */
    internal var editing by mutableStateOf<String?>(null)
    /** The id of the profile last unlocked with the parental PIN. */
    private var parentalFor by mutableStateOf<String?>(null)
    /** The profile being renamed. */
    private var naming by mutableStateOf<Profile?>(null)
    /**
     * Whether the name prompt for a new profile is shown.
     */
    private var namingNew by mutableStateOf(false)
    /** The profile choosing its colour. */
    private var colouring by mutableStateOf<Profile?>(null)
    /** The profile being given its PIN, and the PIN it had. */
    private var pinFor by mutableStateOf<Profile?>(null)
    /**
     * Null when the profile had no PIN. Otherwise it is sent as currentPin with the new one.
     */
    private var oldPin by mutableStateOf<String?>(null)
    /** The profile being deleted. */
    private var deleting by mutableStateOf<Profile?>(null)
    /** (profile, subtitle, action) — asks for the profile's own PIN, then runs the action with it. */
    private var confirm by mutableStateOf<Triple<Profile, String, (String) -> Unit>?>(null)
    /** The profile whose limits are shown. */
    private var seeing by mutableStateOf<Profile?>(null)
    /**
     * Whether the no-room notice is shown.
     */
    private var addRefused by mutableStateOf(false)
    /** The id of the profile refused leaving Kids Mode; its note shows in that profile's menu. */
    private var kidsRefused by mutableStateOf<String?>(null)

    /** Kids Mode is on, or leaving needs a PIN. */
    private val restricted: Boolean get() = app.kids || app.limits.leaveNeedsPin

    /** Whether a parental PIN is set. */
    private val parentalPinSet: Boolean get() = app.parental.state.hasPin

    /**
     * Order decides the gate. A profile with its own PIN always asks for it, even the current one.
     * The current profile opens at once unless it is restricted and a parental PIN is set. Any
     * other profile opens at once only when no parental PIN is set.
     */
    fun edit(p: Profile) {
        val current = p.id == app.account.profileId
        // Cleared so that an earlier parental unlock of another profile can't skip the ask in its
        // limits.
        parentalFor = null
        when {
            p.hasPin -> unlock = p to true
            current && (!restricted || !parentalPinSet) -> editing = p.id
            current -> unlock = p to false
            !parentalPinSet -> editing = p.id
            else -> unlock = p to false
        }
    }

    fun add() {
        val me = app.account.saved?.me
        val profiles = app.account.saved?.profiles ?: emptyList()
        when {
            // The room check comes before the PIN gate, so a full account is refused without
            // asking for a PIN.
            ProfileRoom.full(me, profiles) -> addRefused = true
            // Unlike editing another profile, adding needs the parental PIN only when the app is
            // restricted.
            restricted && parentalPinSet -> unlock = (null to false)
            else -> namingNew = true
        }
    }

    /** Shows what the profile can see, behind the parental PIN unless it is set and not yet proven. */
    fun limits(p: Profile, parentalOk: Boolean = false) {
        // A null from verify means the PIN was right. Anything else is handed back to the prompt
        // to show.
        if (parentalPinSet && !parentalOk) {
            app.askPin = AppState.PinAsk(
                W.common.parentalPin,
                W.account.toSeeWhatTheyCanSee(p.name),
            ) { pin ->
                val remaining = app.parental.verify(pin)
                if (remaining == null) seeing = p
                remaining
            }
        } else {
            seeing = p
        }
    }

    /** Runs a change, notes the outcome, and reopens the menu of [reopen] if that profile still exists. */
    private fun change(done: String, reopen: String?, job: suspend () -> Unit): Job = scope.launch {
        onNote(W.common.saving)
        // Any failure becomes the note instead of the done text.
        val problem = runCatching { job() }.exceptionOrNull()?.let {
            if (it is AccountException && it.plusRequired) it.message else it.message ?: W.account.couldntSaveIt
        }
        onNote(problem ?: done)
        // The menu comes back only if the profile is still saved after the job, so a deleted
        // profile never reopens.
        if (reopen != null && app.account.saved?.profiles?.any { it.id == reopen } == true) editing = reopen
    }

    /** Patches the profile's fields and reopens its menu. */
    private fun set(p: Profile, done: String, vararg fields: Pair<String, JsonElement>): Job =
        change(done, p.id) { app.account.updateProfile(p.id, JsonObject(mapOf(*fields))) }

    /** Checks a profile's own PIN: null when right, otherwise what went wrong. */
    private suspend fun profilePin(p: Profile, pin: String): String? =
        runCatching { app.account.checkPin(p.id, pin) }.fold(
            onSuccess = { if (it) null else W.common.wrongPin },
            onFailure = { if ((it as? AccountException)?.status == 429) W.account.tooManyTries15 else it.message ?: W.common.wrongPin },
        )

    @Composable
    fun Sheets() {
        // theirs is true when the profile has its own PIN. False, or a null profile, means the
        // parental gate.
        unlock?.let { (p, theirs) ->
            if (p != null && theirs) {
                // The profile's own PIN, or the parental one where it is set.
                PinEntry(
                    if (parentalPinSet) W.account.pinForOrParental(p.name) else W.common.pinFor(p.name),
                    W.account.toChangeTheirProfile,
                    verify = { pin ->
                        if (parentalPinSet && app.parental.verify(pin) == null) { parentalFor = p.id; null }
                        else profilePin(p, pin)
                    },
                    onClose = { unlock = null },
                ) { unlock = null; editing = p.id }
            } else {
                // The parental gate: adding a profile, or editing another one.
                PinEntry(
                    W.common.parentalPin,
                    if (p == null) W.account.toAddAProfile else W.account.toChange(p.name),
                    verify = app.parental::verify,
                    onClose = { unlock = null },
                ) { unlock = null; parentalFor = p?.id; if (p == null) namingNew = true else editing = p.id }
            }
        }

        // The action runs with the PIN just proven, after the sheet is closed.
        confirm?.let { (p, what, then) ->
            PinEntry(W.common.pinFor(p.name), what, verify = { pin -> profilePin(p, pin) }, onClose = { confirm = null }) {
                confirm = null; then(it)
            }
        }

        // Worked out on each composition, so the prompt's title and the kids flag sent on adding
        // agree.
        val newKids = ProfileRoom.newIsKids(app.account.saved?.me, app.account.saved?.profiles ?: emptyList())
        if (namingNew) {
            TextPrompt(if (newKids) W.account.newKidsProfile else W.account.newProfile, W.account.theirName, onDismiss = { namingNew = false }) {
                namingNew = false; val n = it.trim()
                // A blank name closes the prompt without saving or a note.
                if (n.isNotEmpty()) {
                    change(if (newKids) W.account.addedKids(n) else W.account.added(n), null) { CreateProfileAction(this@ProfileEditor, n, newKids)() }
                }
            }
        }
        if (addRefused) {
            Modal(onDismiss = { addRefused = false }, width = 400.dp) {
                Txt(W.account.noRoomForProfile, Hq.Type.title)
                Txt(ProfileRoom.fullNote(app.account.saved?.me), Hq.Type.callout, maxLines = 3)
                Spacer(Modifier.height(14.dp))
                PillButton("OK", { addRefused = false })
            }
        }

        naming?.let { p ->
            // Cancelling reopens the menu the sheet was opened from.
            TextPrompt(W.common.name, initial = p.name, onDismiss = { naming = null; editing = p.id }) {
                naming = null; val n = it.trim()
                // A blank or unchanged name sends nothing and just reopens the menu.
                if (n.isNotEmpty() && n != p.name) set(p, W.account.renamedTo(n), "name" to JsonPrimitive(n))
                else editing = p.id
            }
        }

        colouring?.let { p ->
            Modal(onDismiss = { colouring = null; editing = p.id }, width = 300.dp) {
                MenuHeader(W.account.colourFor(p.name))
                // Colours match regardless of case.
                PROFILE_COLOURS.forEach { c -> MenuItem(colourName(c), selected = c.equals(p.color, ignoreCase = true), onClick = { colouring = null; set(p, W.account.isColourNow(p.name, colourName(c)), "color" to JsonPrimitive(c)) }) }
            }
        }

        pinFor?.let { p ->
            NewPinEntry(W.account.newPinFor(p.name), { pinFor = null; oldPin = null; editing = p.id }, { pin ->
                val old = oldPin
                runCatching {
                    app.account.updateProfile(p.id, JsonObject(listOfNotNull("pin" to JsonPrimitive(pin), old?.let { "currentPin" to JsonPrimitive(it) }).toMap()))
                }.exceptionOrNull()?.let { it.message ?: W.account.couldntSaveIt }
            }) {
                // oldPin is read here before it is cleared below: null means a first PIN,
                // otherwise a change.
                onNote(if (oldPin == null) W.account.hasPinNow(p.name) else W.account.pinChanged(p.name))
                pinFor = null; oldPin = null; editing = p.id
            }
        }

        deleting?.let { doomed ->
            Modal(onDismiss = { deleting = null; editing = doomed.id }, width = 400.dp) {
                Txt(W.account.deleteProfileQuestion(doomed.name), Hq.Type.title)
                Txt(W.account.deleteProfileNote, Hq.Type.callout, maxLines = 3)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PillButton(W.account.deleteName(doomed.name), {
                        deleting = null
                        // A profile with a PIN is deleted only after its own PIN is proven.
                        if (doomed.hasPin) confirm = Triple(doomed, W.account.toDelete(doomed.name)) { pin: String -> change(W.account.deleted(doomed.name), null) { app.account.deleteProfile(doomed.id, pin) } }
                        else change(W.account.deleted(doomed.name), null) { app.account.deleteProfile(doomed.id, null) }
                    })
                    PillButton(W.common.cancel, { deleting = null; editing = doomed.id }, primary = false)
                }
            }
        }

        // The menu shows only while the id still matches a saved profile. Otherwise nothing is
        // drawn.
        editing?.let { id -> app.account.saved?.profiles?.firstOrNull { it.id == id } }?.let { p ->
            val profiles = app.account.saved?.profiles ?: emptyList()
            Modal(onDismiss = { editing = null; kidsRefused = null }, width = 340.dp) {
                // Closes the menu, then runs the action.
                fun go(action: () -> Unit): () -> Unit = { editing = null; kidsRefused = null; action() }

                MenuHeader(p.name, subtitle = if (p.id == app.account.profileId) W.account.onThisMacNow else null)
                MenuDivider()
                MenuItem(W.common.rename, Icons.Rounded.Edit, onClick = go { naming = p })
                MenuItem(W.account.colourIs(colourName(p.color)), Icons.Rounded.Palette, onClick = go { colouring = p })
                // Not wrapped in go, so a refusal leaves the menu open. An allowed change closes
                // it first.
                MenuItem(if (p.kids) W.account.kidsProfileOn else W.account.kidsProfileOff, Icons.Rounded.ChildCare) {
                    if (ProfileRoom.kidsOffRefused(app.account.saved?.me, profiles, p)) kidsRefused = p.id
                    else go { set(p, if (p.kids) W.account.notKidsNow(p.name) else W.account.kidsNow(p.name), "kids" to JsonPrimitive(!p.kids)) }.invoke()
                }
                // The refusal is said where the tap was, since the menu stays open.
                if (kidsRefused == p.id) Txt(ProfileRoom.kidsOffNote(p), Hq.Type.callout, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), maxLines = 4)
                // A parental unlock of this very profile counts as proof, so the limits open
                // without a second ask.
                MenuItem(W.account.whatTheyCanSee, Icons.Rounded.Visibility, onClick = go { limits(p, parentalFor == p.id) })
                if (p.hasPin) {
                    // The own PIN is proven first, then kept as oldPin for the new-PIN sheet.
                    MenuItem(W.account.changeThePin, Icons.Rounded.Lock, onClick = go { confirm = Triple(p, W.account.toChangeIt) { pin: String -> oldPin = pin; pinFor = p } })
                    // Removal sends a JSON null PIN together with the proven current one.
                    MenuItem(W.account.removeThePin, Icons.Rounded.LockOpen, onClick = go { confirm = Triple(p, W.account.toRemoveIt) { pin: String -> set(p, W.account.hasNoPinNow(p.name), "pin" to JsonNull, "currentPin" to JsonPrimitive(pin)) } })
                } else MenuItem(W.account.setAPin, Icons.Rounded.Lock, onClick = go { pinFor = p })
                // Never the current profile, and never the last one.
                if (p.id != app.account.profileId && profiles.size > 1) MenuItem(W.common.delete, Icons.Rounded.Delete, onClick = go { deleting = p })
            }
        }

        seeing?.let { p -> WhatTheyCanSee(app, p, scope) { seeing = null } }
    }
}
