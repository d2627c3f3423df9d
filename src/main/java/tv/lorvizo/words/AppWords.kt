package tv.lorvizo.words

/** Short notes the app says in passing (toasts) and the errors it reports. */
class AppWords {
    fun addedTo(listName: String) = "Added to $listName"
    val adultNotTogether = "Adult titles can't be watched together."
    val aiHelpWithPlus = "Help from your AI comes with Plus."
    val cantRewind = "This channel can't be rewound."
    fun couldntChangeIt(reason: String?) = because("Couldn't change it", reason)
    val couldntDeleteIt = "Couldn't delete it. Try again."
    val couldntDownloadSubtitles = "Couldn't download the subtitles."
    val couldntMakeLink = "Couldn't make the link. Try again."
    fun couldntMoveIt(reason: String?) = because("Couldn't move it", reason)
    val couldntReachOpenSubtitles = "Couldn't reach OpenSubtitles. Try again later."
    val couldntSaveIt = "Couldn't save it. Try again."
    val couldntSendIt = "Couldn't send it. Try again."
    fun couldntSendItBecause(reason: String?) = because("Couldn't send it", reason)
    val feedbackNeedsSignInMac = "Sign in on this computer to send feedback."
    val guidesCouldntBeRead = "The guides couldn't be read."
    val moreThanOnePlaylistWithPlus = "More than one playlist comes with Plus."
    val noChannelBefore = "There's no channel before this one."
    fun noChannelNumber(number: Int) = "No channel $number"
    val noPlaylist = "There's no playlist yet."
    val noRecentChannels = "No recent channels yet."
    fun noSubtitlesFor(title: String) = "No subtitles found for $title"
    fun notInYourChannels(name: String) = "$name isn't in your channels any more."
    fun nowWatchingAs(name: String) = "Now watching as $name"
    val playlistStillLoading = "The playlist is still loading. Try again in a moment."
    val portalPlaylistName = "Portal"
    fun removedFrom(listName: String) = "Removed from $listName"
    val reportsComeWithPlus = "Reports come with Plus."
    fun seasonName(season: Int) = "Season $season"
    val sentRecently = "A report was sent a moment ago. Try again in a few minutes."
    val sentToAccount = "Sent. It's in your reports."
    val signInForAiHelp = "Sign in to get help from your AI."
    val signInForSubtitles = "Sign in to find subtitles online."
    val signInToSendReports = "Sign in to send reports."
    val signedIn = "Signed in"
    fun subtitlesEarlier(seconds: String) = "Subtitles ${seconds}s earlier"
    fun subtitlesIn(language: String) = "Subtitles in $language"
    val subtitlesInStep = "Subtitles in step"
    fun subtitlesLater(seconds: String) = "Subtitles ${seconds}s later"
    fun toChangeHomeOf(name: String?) = if (name == null) "To change this Home" else "To change $name's Home"
    fun toLeaveProfile(name: String?) = if (name == null) "To leave this profile" else "To leave $name"
    val undo = "Undo"
}

/** "[what]." or "[what]: [reason]" when a reason is known. */
internal fun because(what: String, reason: String?) =
    if (reason.isNullOrBlank()) "$what." else "$what: $reason"
