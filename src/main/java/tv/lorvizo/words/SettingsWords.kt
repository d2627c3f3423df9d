package tv.lorvizo.words

/** Settings: colours, sizes, intervals, skip lengths, the adult hub. */
class SettingsWords {
    val adultHubDefaultName = "After dark"
    val adultHubEmpty = "Nothing here yet."
    val adultHubFlaggedOne = "Flagged as adult"
    val amber = "Amber"
    val atTheCredits = "At the credits"
    val bigJumps = "For getting through a film or a recording quickly."
    val blue = "Blue"
    val coral = "Coral"
    val dontPlayIt = "Don't play it"
    val extraLarge = "Extra large"
    val green = "Green"
    fun intervalDays(days: Int) = counted(days.toLong(), "day", "days")
    fun intervalHours(hours: Int) = counted(hours.toLong(), "hour", "hours")
    val large = "Large"
    val lime = "Lime"
    val medium = "Medium"
    fun minutesShort(minutes: Int) = "$minutes min"
    val orange = "Orange"
    val pinRemoved = "PIN removed"
    val pink = "Pink"
    val purple = "Purple"
    val rose = "Rose"
    fun secondsShort(seconds: String) = "$seconds s"
    val skipButtonsDetailMac = "How far ← and → skip back and forward."
    val skipButtonsMac = "Small skips"
    val skipRingMac = "Big jumps"
    val skipSizes = "How far to skip"
    val sky = "Sky"
    val slate = "Slate"
    val small = "Small"
    val teal = "Teal"
    val violet = "Violet"
    val whenItEnds = "When it ends"
}
