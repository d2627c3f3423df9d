package tv.lorvizo.screens.platform

/**
 * The release carried by Available, Downloading and Installing, and optionally by Failed.
 */
interface UpdateRelease {
    /** The channel's own release id. */
    val release: String
    /** Whether the offer must be installed. */
    val required: Boolean
    /** Release note lines to show. */
    val lines: List<String>
}
