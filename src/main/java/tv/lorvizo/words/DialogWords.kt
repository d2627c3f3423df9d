package tv.lorvizo.words

import kotlin.math.abs

/**
 * The dialogs the window opens over its pages: signing in, a playlist's editor, the terms, a
 * crash, family help and the sports to follow.
 */
class DialogWords {
    val signIn = "Sign in"
    fun goToAndEnter(address: String) = "Or go to $address and enter this code:"
    val withEmail = "Or sign in with your e-mail address"
    val emailAddress = "E-mail address"
    val sendCode = "Send a code"
    fun codeSentTo(address: String) = "A code went to $address."
    val code = "Code"
    val sendAgain = "Send it again"

    val addPlaylist = "Add a playlist"
    fun changePlaylist(name: String) = "Change $name"
    val address = "Address"
    val backups = "Backup addresses"
    val backupsHint = "One a line"
    val username = "Username"
    val password = "Password"
    val mac = "MAC address"
    fun needed(what: String) = "$what is needed."
    val streamFormat = "Stream format"
    val formatAuto = "As the playlist gives it"
    val formatTs = "MPEG-TS (.ts)"
    val formatHls = "HLS (.m3u8)"
    val colour = "Colour"
    val guideOffset = "Guide offset"
    /** "None", "+1:30", "−0:30". */
    fun offsetValue(minutes: Int) = if (minutes == 0) "None" else
        (if (minutes > 0) "+" else "−") + "${abs(minutes) / 60}:${(abs(minutes) % 60).toString().padStart(2, '0')}"
    val updateEvery = "Update every"
    val sharePortalSession = "Share the portal's session between screens"
    val provider = "The provider"
    val providerName = "Their name"
    val providerContact = "How to reach them: e-mail, web or phone"
    val providerExpires = "When it runs out, as 2026-05-01"
    val providerNotes = "Notes"
    val saveProvider = "Save the provider's details"
    val providerNotesComeWithPlus = "Notes about the provider come with Plus."
    val extraConnections = "More connections"
    fun connectionNumber(n: Int) = "Connection $n"
    val addConnection = "Add a connection"
    val save = "Save"

    val termsTitle = "Before you start"
    val iAccept = "I accept"

    val lowMemory = "It ran out of memory."

    val familyHelp = "Family help"
    val familyHelpDetail = "Someone you trust can help from their phone: give them a code, and let them in when they ask."
    val giveACode = "Give someone a code"
    val pinForCode = "The parental PIN, to make a code"
    val makeCode = "Make a code"
    val takeCodeBack = "Take the code back"
    fun wantsToHelp(name: String) = "$name entered the code and wants to help."
    val letThemHelp = "Let them help"
    val no = "No"
    val noHelpersYet = "No one helps yet."
    val letIn = "Let in"
    val stopVisit = "Stop the visit"
    val remove = "Remove"
    fun visitOf(name: String, time: String) = "$name's visit, $time"
    val undone = "Undone"

    val followTitle = "Teams and leagues to follow"
    val leagues = "Leagues"
    val teams = "Teams"
}
