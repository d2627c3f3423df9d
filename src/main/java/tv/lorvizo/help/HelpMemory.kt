package tv.lorvizo.help

/**
 * Where the code this screen shows is kept between runs: the [code], when it expires
 * ([codeExpiresAt], 0 for none) and the addresses that go with it.
 */
interface HelpMemory {
    var code: String?
    var codeExpiresAt: Long
    var codeUri: String?
    var codeUriComplete: String?
}

/** A [HelpMemory] that lasts as long as the program. */
fun HelpMemory(): HelpMemory = object : HelpMemory {
    override var code: String? = null
    override var codeExpiresAt: Long = 0
    override var codeUri: String? = null
    override var codeUriComplete: String? = null
}
