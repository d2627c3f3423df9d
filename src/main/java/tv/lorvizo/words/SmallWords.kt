package tv.lorvizo.words

import tv.lorvizo.help.HelpWords

/** The menus of a continue-watching card. */
class VodWords {
    val markWatched = "Mark watched"
    val play = "Play"
    fun playHere(name: String?) = if (name.isNullOrBlank()) "Play" else "Play “$name”"
    val stop = "Stop"
    val stopDeleting = "Stop and remove"
    val stopFollowing = "Stop following"
    val stopTogetherEpisode = "Stop this episode for everyone watching together?"
    val watchTogether = "Watch together"
}

/** The screen that holds a kids profile this computer can't serve. */
class KidsWords {
    val macTimeUnavailable = "Watching time for this profile is kept on the TV, so this computer can't play for it. Choose another profile."
    fun worldFor(name: String) = "$name's world"
    fun worldOnTv(name: String) = "$name's world is on the TV. Choose another profile to watch here."
}

class NavWords {
    val sports = "Sports"
}

/** Notices of the sports column. The upper-case names are what the callers read. */
@Suppress("PropertyName")
class SportsWords {
    val EMPTY = "No games to show right now."
    val OFF = "Sports is switched off. Switch it on in Settings."
}

/** The menu of a game. */
class ActionWords {
    val findElsewhere = "Find it elsewhere"
    val follow = "Follow"
    val openSource = "Open the source"
    val share = "Share"
    val unfollow = "Unfollow"
}

class FeedsWords {
    val watchLive = "Watch live"
}

class EpWords {
    val forYou = "Next episodes for you"
}

class PlaylistWords {
    val signInToStart = "Sign in to start."
}

class ProfileWords {
    val chooseProfile = "Choose a profile"
}

/**
 * The words the adult hub's pages take from the words, handed whole to
 * `lineup.AdultHub.label(w.adult, minutes)`: the running time under a poster.
 */
class AdultWords {
    fun minutes(minutes: Int) = "$minutes min"
}

/** The family-help texts, handed whole to help.FamilyHelpModel through `{ w.help }`. */
class FamilyHelpWords : HelpWords {
    override val wrongPin = "Wrong PIN. Try again."
    override val tooManyTries = "Too many tries. Wait a little and try again."
    override val offline = "Couldn't reach family help. Check the connection and try again."
    override val failed = "That didn't work. Try again."
    override fun codeUntil(time: String) = "The code works until $time."
    override fun added(name: String) = "Added $name"
    override fun changed(name: String) = "Changed $name"
    override fun removed(name: String) = "Removed $name"
    val askFamily = "Ask family for help"
}
