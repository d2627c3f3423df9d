/*
 * Builds whole lineups with buildLineup from four groups and seven channels, and checks what
 * marks, PIN locks, profile limits, copy groups and adult rules keep, hide or rename. The inputs
 * and build helpers fill in defaults so that each test changes only what it checks. "@all" selects
 * every group and "@list:default" selects the favourites list. The later tests call CopyLinks,
 * AdultTrail and moved directly.
 */
package tv.lorvizo.lineup

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import tv.lorvizo.follow.NewEpisodes
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceGroup

class LineupTest {
    /**
     * "xxx" is the group the adult tests expect to keep out of the lineup by default.
     */
    private val groups = listOf(
        SourceGroup("news", "UK | News"), SourceGroup("film", "UK | Films"),
        SourceGroup("kids", "Cartoons"), SourceGroup("xxx", "XXX Night"),
    )
    /**
     * f1 and f2 share epgId "film1" and differ only in their quality tail, so they are expected to
     * form one copy group. f3 stays on its own.
     */
    private val channels = listOf(
        SourceChannel("n1", "BBC News", groupId = "news"),
        SourceChannel("n2", "Sky News", groupId = "news"),
        SourceChannel("f1", "Film One HD", groupId = "film", epgId = "film1"),
        SourceChannel("f2", "Film One FHD", groupId = "film", epgId = "film1"),
        SourceChannel("f3", "Film Two", groupId = "film"),
        SourceChannel("k1", "Toons", groupId = "kids"),
        SourceChannel("x1", "Night One", groupId = "xxx"),
    )

    /**
     * The provider id "fp" is the first part of limit paths such as "fp/live/kids". The favourites
     * list holds f2 and k1.
     */
    private fun inputs(
        groupMarks: Map<String, GroupMark> = emptyMap(),
        channelMarks: Map<String, ChannelMark> = emptyMap(),
        picks: Map<String, String> = emptyMap(),
    ) = LineupInputs(
        "fp", groups, channels, channelMarks, groupMarks,
        lists = listOf("default" to "Favourites"), favourites = mapOf("default" to listOf("f2", "k1")),
        adult = AdultContent.of(groups, channels, emptySet()), copyPicks = picks,
    )

    /**
     * hasPin is fixed to true here. The lock test calls buildLineup directly to try it without a
     * PIN.
     */
    private fun build(
        inputs: LineupInputs = inputs(),
        selected: String = "@all",
        unlocked: Set<String> = emptySet(),
        kids: Boolean = false,
        limits: ProfileLimits = ProfileLimits(),
    ) = buildLineup(inputs, selected, unlocked, hasPin = true, kids = kids, limits = limits)

    private fun groupIds(l: Lineup) = l.entries.filter { it.kind == LineupEntry.Kind.Group }.map { it.id }

    @Test
    fun hiddenRenamedAndMovedGroupsAndChannels() {
        // news is hidden. kids is renamed and, with sortKey 0, moves ahead of film. In film, f3 is
        // renamed "Second" and moves first, and f2 is folded into f1.
        val l = build(
            inputs(
                groupMarks = mapOf("news" to GroupMark(hidden = true), "kids" to GroupMark("Little ones", sortKey = 0)),
                channelMarks = mapOf("f3" to ChannelMark("Second", sortKey = 0)),
            ),
            selected = "film",
        )
        assertEquals(listOf("kids", "film"), groupIds(l))
        assertEquals("Little ones", l.entries.first { it.id == "kids" }.title)
        assertEquals(listOf("Second", "Film One HD"), l.channels.map { it.name })
        assertTrue(l.visible.none { it.groupId == "news" })
        // A hidden group that is still selected stays listed, flagged.
        val still = build(inputs(groupMarks = mapOf("news" to GroupMark(hidden = true))), selected = "news")
        assertTrue(still.entry!!.hidden)
        assertEquals(listOf("n1", "n2"), still.channels.map { it.id })
    }

    @Test
    fun lockedGroupOpensWithThePinUnlockAndStaysOutWhenLockedOut() {
        // A locked group stays listed but closed, and it holds back its channels until its id is
        // in unlocked. Kids mode and lockedOut limits drop it from the list altogether.
        val locked = inputs(groupMarks = mapOf("news" to GroupMark(locked = true)))
        val before = build(locked, selected = "news")
        assertTrue(before.entry!!.locked && !before.entry!!.open)
        assertTrue(before.channels.isEmpty() && before.visible.none { it.groupId == "news" })
        val after = build(locked, selected = "news", unlocked = setOf("news"))
        assertEquals(listOf("n1", "n2"), after.channels.map { it.id })
        assertFalse("news" in groupIds(build(locked, kids = true)))
        assertFalse("news" in groupIds(build(locked, limits = ProfileLimits(lockedOut = true))))
        // Without a parental PIN a lock holds nothing back.
        assertEquals(2, buildLineup(locked, "news", emptySet(), false, false, ProfileLimits()).channels.size)
    }

    @Test
    fun profileLimitsHideGroupsAndChannels() {
        // "fp/live/kids" hides a whole group and "fp/live/news/n2" hides one channel.
        // "other/live/film" belongs to another provider, so film stays.
        val limits = ProfileLimits.of(null, listOf("fp/live/kids", "fp/live/news/n2", "other/live/film"), false, emptyList())
        val l = build(limits = limits)
        assertFalse("kids" in groupIds(l))
        assertEquals(listOf("n1"), l.visible.filter { it.groupId == "news" }.map { it.id })
        assertTrue("film" in groupIds(l))
    }

    @Test
    fun copiesOfOneChannelShowAsOneRow() {
        // f2 is a copy of f1, so only f1 is listed, with "FHD" as f2's label. Picking f2 for the
        // group's key makes f2 the one listed instead.
        val l = build(selected = "film")
        assertEquals(listOf("f1", "f3"), l.channels.map { it.id })
        val g = l.copies.of("f2")!!
        assertEquals(listOf("f1", "f2"), g.ids)
        assertEquals("FHD", g.label("f2"))
        assertTrue(l.copies.anyCopy("f1") { it == "f2" })
        assertEquals(listOf("f2", "f3"), build(inputs(picks = mapOf(g.key to "f2")), selected = "film").channels.map { it.id })
        // The favourite list holds f2 and k1; f2 stands for its group.
        assertEquals(listOf("f2", "k1"), build(selected = "@list:default").channels.map { it.id })
    }

    @Test
    fun handLinksJoinAndKeepApart() {
        // "Alpha HD" and "Alpha" group by name. A hand link adds z to a's group without changing
        // its key. Unlinking z takes it back out, and unlinking b leaves a with no group.
        val c = listOf(CopyChannel("a", "Alpha HD", "G", null), CopyChannel("b", "Alpha", "G", null), CopyChannel("z", "Zed", "G", null))
        assertEquals(listOf("a", "b"), Copies.index(c, CopyLinks()).of("a")!!.ids)
        val linked = CopyLinks().link("z", "a")
        assertEquals(listOf("a", "b", "z"), Copies.index(c, linked).of("z")!!.ids)
        assertEquals(Copies.index(c, CopyLinks()).key("a"), Copies.index(c, linked).key("a"))
        assertNull(Copies.index(c, linked.unlink("z")).of("z"))
        assertNull(Copies.index(c, CopyLinks().unlink("b")).of("a"))
    }

    @Test
    fun adultContentStaysOutUnlessAllowedAndNotInTheHub() {
        // The default limits and adult = false both keep xxx out. canSeeAdultHub = false lets it
        // in, except in kids mode. Naming "xxx" in the set passed to AdultContent.of lets it in as
        // well.
        assertFalse("xxx" in groupIds(build()))
        assertFalse("xxx" in groupIds(build(limits = ProfileLimits(adult = false))))
        val open = ProfileLimits(canSeeAdultHub = false)
        assertTrue("xxx" in groupIds(build(limits = open)))
        assertFalse("xxx" in groupIds(build(limits = open, kids = true)))
        val notAdult = inputs().copy(adult = AdultContent.of(groups, channels, setOf("xxx")))
        assertTrue("xxx" in groupIds(build(notAdult)))
    }

    @Test
    fun adultViewingStaysOutOfHistoryWhileTheTrailIsOn() {
        // With the trail on, adult titles stay out of what is kept. clear lists only adult rows
        // not tied to a followed card. Adult searches are dropped, and names in a line are
        // replaced with a neutral phrase. A start place in an adult group falls back to the last
        // group, or to null when there is none.
        val on = AdultTrail.on(outOfHistory = false, hubOn = true)
        assertTrue(on && !AdultTrail.keeps(on, adult = true) && AdultTrail.keeps(on, adult = false))
        assertTrue(AdultTrail.keeps(AdultTrail.on(false, false), adult = true))
        val kept = listOf(
            AdultTrail.Kept("recent|fp/x1", true), AdultTrail.Kept("recent|fp/n1", false),
            AdultTrail.Kept("progress|fp/episode/9", true, followedCard = true),
        )
        assertEquals(listOf("recent|fp/x1"), AdultTrail.clear(on, kept))
        assertTrue(AdultTrail.clear(false, kept).isEmpty())
        assertEquals(listOf("news"), AdultTrail.searched(on, listOf("night", "news"), "Night", adultPicked = true))
        assertEquals(listOf("night", "news"), AdultTrail.searched(false, listOf("news"), "night", adultPicked = true))
        assertEquals(listOf("news"), AdultTrail.searches(on, listOf("xxx night", "news")))
        assertEquals("watching an adult title now", AdultTrail.scrub(on, "watching Night One now", setOf("Night One", "TV")))
        assertEquals(AdultTrail.Episode.UpTo, AdultTrail.episode(on, true, followed = true, waitingCard = false, watched = true))
        assertEquals(AdultTrail.Episode.Nothing, AdultTrail.episode(on, true, followed = false, waitingCard = false, watched = true))
        // Here the result is At(2, 1), the first of the two marks passed in.
        assertEquals(NewEpisodes.At(2, 1), AdultTrail.upTo(NewEpisodes.At(2, 1), NewEpisodes.At(1, 9)))
        val start = StartPlace.Place(StartPlace.Screen.Live, "fp", "xxx")
        assertEquals(start.copy(group = "news"), AdultTrail.place(on, start, true, false, "news", hasLast = true))
        assertNull(AdultTrail.place(on, start, true, false, null, hasLast = true))
        assertEquals(start, AdultTrail.place(false, start, true, false, null, hasLast = true))
    }

    @Test
    fun movedStaysInsideTheList() {
        // Moving "a" down one swaps it with "b". A move past either end, or a missing id, gives
        // null.
        assertEquals(listOf("b", "a", "c"), moved(listOf("a", "b", "c"), "a", 1))
        assertNull(moved(listOf("a", "b", "c"), "a", -1))
        assertNull(moved(listOf("a", "b", "c"), "d", 1))
    }
}
