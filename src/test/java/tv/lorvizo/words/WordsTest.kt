/*
 * Checks English strings of Words. Counts take the singular for 1 and the plural otherwise, and
 * one of them has its own wording for zero. Names join with commas and a final and. Optional
 * parts, such as a reason, a name, or a season and episode, appear only when given.
 */
package tv.lorvizo.words

import kotlin.test.Test
import kotlin.test.assertEquals

class WordsTest {
    private val en = Words("en")

    @Test
    fun countsTakeTheOneOrTheManyForm() {
        assertEquals("In 1 minute", en.home.inMinutes(1))
        assertEquals("In 5 minutes", en.home.inMinutes(5))
        // The number picks the form and the pre-formatted text is what is printed, as 1,234 shows.
        assertEquals("1 title", en.library.titlesCount(1, "1"))
        assertEquals("1,234 titles", en.library.titlesCount(1234, "1,234"))
        assertEquals("Hid 1 group", en.playlists.hidGroups(1))
        assertEquals("Showed 3 groups", en.playlists.showedGroups(3))
        assertEquals("1 Live TV group, for everyone", en.playlists.bulkScopeEveryone(1, "Live TV"))
        assertEquals("4 Movies groups, for Sam only", en.playlists.bulkScopeProfile(4, "Movies", "Sam"))
        assertEquals("No channels added", en.home.addedToYourChannels(0))
        assertEquals("Added 1 channel to your channels", en.home.addedToYourChannels(1))
        assertEquals("2 days", en.settings.intervalDays(2))
        assertEquals("1 hour", en.settings.intervalHours(1))
        assertEquals("Too many tries. Wait 1 second and try again.", en.account.tooManyTriesWait(1))
    }

    @Test
    fun formsFollowWhatIsKnown() {
        // No names give an empty string; three give A, B and C, with no comma before and.
        assertEquals(listOf("", "A", "A and B", "A, B and C"),
            (0..3).map { en.library.namesAnd(listOf("A", "B", "C").take(it)) })
        assertEquals("Couldn't change it.", en.app.couldntChangeIt(null))
        assertEquals("Couldn't change it: disk full", en.app.couldntChangeIt("disk full"))
        assertEquals("Leave it empty for the original name", en.library.leaveEmptyFor(null))
        assertEquals("Leave it empty for “News”", en.library.leaveEmptyFor("News"))
        assertEquals("Show, season 2, episode 5", en.library.seasonEpisode("Show", 2, 5))
        // Without season and episode only the show's name remains.
        assertEquals("Show", en.library.seasonEpisode("Show", null, null))
        assertEquals("To leave this profile", en.app.toLeaveProfile(null))
        assertEquals("To leave Sam", en.app.toLeaveProfile("Sam"))
        assertEquals("Play", en.vod.playHere(null))
    }
}
