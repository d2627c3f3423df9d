/*
 * Tests the pure lineup helpers one at a time, each with literal inputs checked against exact
 * outputs and no state shared between tests. The tests cover how marks and limits turn into stored
 * JSON and back, and how group lists are planned, folded into folders and numbered. They also
 * cover how favourites from several lists interleave by time, how hub search keeps at least one
 * kind lit, and the rules that decide when adult titles may use looked-up art.
 */
package tv.lorvizo.lineup

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.account.Art
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

class LineupPartsTest {
    @Test
    fun marksRoundTripAndDefaultsHaveNoRow() {
        // The marks round-trip through groupValue and marksOf, with position stored under
        // "sortKey". Default marks give null, meaning no row is stored for them.
        val m = LineupSync.Marks(hidden = true, name = "Films", position = 3, locked = true)
        val json = LineupSync.groupValue(m)!!
        assertEquals(JsonPrimitive(3), json["sortKey"])
        assertEquals(m, LineupSync.marksOf(json))
        assertNull(LineupSync.groupValue(LineupSync.Marks()))
        assertNull(LineupSync.channelValue(LineupSync.Marks(), "News", "BBC"))
        // channelValue stores the group name under "group".
        assertEquals(JsonPrimitive("News"), LineupSync.channelValue(m.copy(locked = false), "News", null)!!["group"])
    }

    @Test
    fun limitsKeepOtherKeysAndKidsGetTheStrictest() {
        val old = buildJsonObject { put("note", "x"); put("adult", true) }
        // value keeps keys it does not manage, such as "note" from the old object.
        val stored = ProfileLimits.value(false, true, false, old)
        assertEquals(JsonPrimitive("x"), stored["note"])
        val grown = ProfileLimits.of(stored, emptyList(), false, emptyList())
        assertFalse(grown.adult); assertTrue(grown.lockedOut); assertFalse(grown.hubOn)
        // The kid profile's hidden path "fp/movie/m:7" hides that category, but hidesGroup asked
        // about the live kind does not match it, so a path only applies to its own kind.
        val kid = ProfileLimits.of(ProfileLimits.value(true, false, false, null), listOf("fp/movie/m:7"), true, emptyList())
        assertFalse(kid.adult); assertTrue(kid.lockedOut && kid.leaveNeedsPin)
        assertTrue(kid.hidesCategory("fp", "m:7")); assertFalse(kid.hidesGroup("fp", "live", "m:7"))
        // Flagged titles stay off the ordinary pages while the hub holds them.
        assertFalse(ProfileLimits().shows(true)); assertTrue(ProfileLimits(canSeeAdultHub = false).shows(true))
    }

    @Test
    fun bulkPlansLeaveFixedGroupsAndUndo() {
        // c is fixed, so no plan touches it. Invert hides the shown a and shows the hidden b, and
        // undo swaps the two lists back. HideAll over b, which is already hidden, and the fixed c
        // has nothing to do. "films uk" finds "UK Films" whatever the word order.
        val items = listOf(
            BulkGroups.Item("a", "UK News", false), BulkGroups.Item("b", "UK Films", true),
            BulkGroups.Item("c", "Locked", false, fixed = true),
        )
        val invert = BulkGroups.plan(BulkGroups.Action.Invert, items)
        assertEquals(listOf("a"), invert.hide.map { it.key }); assertEquals(listOf("b"), invert.show.map { it.key })
        assertEquals(invert.show.map { it.key }, invert.undo().hide.map { it.key })
        assertTrue(BulkGroups.plan(BulkGroups.Action.HideAll, items.drop(1)).isEmpty)
        assertEquals(listOf("b"), BulkGroups.narrowed(items, "films uk").map { it.key })
    }

    @Test
    fun foldersGatherSharedLeads() {
        // "UK | News" and "UK | Films" share the lead "UK", so they fold into one folder and keep
        // their input order. "US: Movies" shares its lead with nothing, so it stays a leaf. A
        // closed folder counts as one row, giving 3 rows; opening it adds its two children, giving
        // 5. Searching "film" leaves only that folder, and forces it open.
        val e = listOf("UK | News", "Sport", "UK | Films", "US: Movies").mapIndexed { i, t -> GroupFolders.Entry("k$i", t, t, t) }
        val tree = GroupFolders.tree(e)
        val folder = tree[0] as GroupFolders.Folder
        assertEquals("UK", folder.title)
        assertEquals(listOf("News", "Films"), folder.children.map { it.title })
        assertEquals(listOf("Sport", "US: Movies"), tree.drop(1).map { (it as GroupFolders.Leaf).title })
        assertEquals(3, GroupFolders.rows(tree, emptySet()).size)
        assertEquals(5, GroupFolders.rows(tree, setOf(folder.id)).size)
        assertEquals(folder.id, GroupFolders.folderFor(tree, "k2"))
        val found = GroupFolders.tree(e, "film")
        assertTrue((found.single() as GroupFolders.Folder).forceOpen)
    }

    @Test
    fun favouritesMergeByTimeKeepingEachListsOrder() {
        // The merge takes the earlier time first and puts null last, without reordering within a
        // list. Comparing a(5) with c(3) takes c, then a(5) against d(null) takes a, then b, then
        // d.
        val merged = FavouritesAcross.merge(listOf(listOf("a" to 5L, "b" to 1L), listOf("c" to 3L, "d" to null))) { it.second }
        assertEquals(listOf("c", "a", "b", "d"), merged.map { it.first })
        assertEquals(listOf("c", "x"), FavouritesAcross.merge(listOf(listOf("x" to null), listOf("c" to 1L))) { it.second }.map { it.first })
    }

    @Test
    fun nationalChannelsTakeTheirNumbers() {
        val inputs = listOf(
            ChannelNumbers.Input("s", "Sky News", "News"), ChannelNumbers.Input("b2", "BBC Two HD", "Main"),
            ChannelNumbers.Input("b1", "UK: BBC One", "Main"), ChannelNumbers.Input("e", "E4", "Main"),
        )
        // With "GB", the national channels are recognised despite the "UK:" lead and the "HD"
        // tail, so BBC One gets 1, BBC Two 2 and E4 3, and Sky News follows with 4. With no
        // country, numbers follow group order and then input order, so b2, b1, e and s get 1 to 4.
        assertEquals(mapOf("b1" to 1, "b2" to 2, "e" to 3, "s" to 4), ChannelNumbers.assign(inputs, listOf("Main", "News"), "GB"))
        assertEquals(listOf(1, 2, 3, 4), ChannelNumbers.assign(inputs, listOf("Main", "News"), null).let { n -> listOf("b2", "b1", "e", "s").map { n[it] } })
    }

    @Test
    fun hubSearchNeverSwitchesOffTheLastKind() {
        // Films has a count of 0, so it is not lit. Once Live is switched off, switching off
        // Series, the last lit kind, returns the set unchanged.
        val counts = mapOf(HubSearch.Kind.Live to 2, HubSearch.Kind.Films to 0, HubSearch.Kind.Series to 1)
        assertEquals(setOf(HubSearch.Kind.Live, HubSearch.Kind.Series), HubSearch.lit(counts, emptySet()))
        val off = HubSearch.toggle(HubSearch.Kind.Live, counts, emptySet())
        assertEquals(off, HubSearch.toggle(HubSearch.Kind.Series, counts, off))
        // Matching ignores accents and missing words. Toggling the same id twice returns the
        // starting value. Four 240-wide columns with three gaps of 10 need 990 of the 1000, while
        // five would need 1240.
        assertTrue(AdultHub.matches("Crème Brûlée Night", "creme night"))
        assertEquals("b", AdultHub.toggled(AdultHub.toggled("b", "a"), "a"))
        assertEquals(4, AdultHub.columns(1000f, 240f, 10f))
    }

    @Test
    fun adultLookupsTrustArtOnlyAsFarAsTheTitleAllows() {
        // An ordinary title gives Open, while the adult flag or a censored title gives Never. A
        // title with adult wording gives Strict, which accepts art only when its tmdbId matches
        // the item's 7. "Adult Swim" does not count as adult.
        val plain = VodItem("1", VodKind.Movie, "Heat", year = 1995)
        val flagged = plain.copy(censored = true)
        val wordy = plain.copy(title = "Adult Lessons", tmdbId = 7)
        assertEquals(AdultContent.Lookup.Open, AdultContent.lookup(plain, false))
        assertEquals(AdultContent.Lookup.Never, AdultContent.lookup(plain, true))
        assertEquals(AdultContent.Lookup.Never, AdultContent.lookup(flagged, false))
        assertEquals(AdultContent.Lookup.Strict, AdultContent.lookup(wordy, false))
        assertFalse(AdultContent.allows(AdultContent.Lookup.Strict, wordy, Art(tmdbId = 8, title = "Adult Lessons")))
        assertTrue(AdultContent.allows(AdultContent.Lookup.Strict, wordy, Art(tmdbId = 7)))
        assertFalse(AdultContent.allows(AdultContent.Lookup.Never, plain, Art(tmdbId = 7)))
        assertFalse(AdultContent.looksAdult("Adult Swim"))
    }

    @Test
    fun logosCropToInkAndJudgeItsDarkness() {
        // A 4×3 ARGB grid with dark ink at (1,1) and (2,2) crops to x and y from 1 to 2 and is
        // judged dark. The same two pixels made light are not dark.
        val w = 4; val h = 3
        val px = IntArray(w * h)
        px[1 * w + 1] = 0xFF101010.toInt(); px[2 * w + 2] = 0xFF202020.toInt()
        assertEquals(LogoRules.Measure(1, 1, 2, 2, true), LogoRules.measure(px, w, h))
        px[1 * w + 1] = 0xFFFFFFFF.toInt(); px[2 * w + 2] = 0xFFF0F0F0.toInt()
        assertFalse(LogoRules.measure(px, w, h).dark)
        assertEquals("BO", LogoRules.monogram("BBC One HD"))
    }
}
