package tv.lorvizo.account

import org.junit.jupiter.api.Test
import tv.lorvizo.portal.PortalConfig
import tv.lorvizo.source.SourceConfig
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class AccountRulesTest {
    @Test
    fun `the set-aside PIN runs out after 7 days and the copy follows the account`() {
        val posted = 1_000_000L
        assertFalse(ParentalRules.oldExpired(posted, posted + ParentalRules.OLD_PIN_MS - 1))
        assertTrue(ParentalRules.oldExpired(posted, posted + ParentalRules.OLD_PIN_MS))

        val account = ParentalPin(set = true, pinKind = "numbers", updatedAt = 50)
        assertEquals(ParentalRules.Step.KeepOwnAside, ParentalRules.decide(account, null, hasCopy = true))
        assertEquals(ParentalRules.Step.Keep, ParentalRules.decide(account, 50, hasCopy = true))
        assertEquals(ParentalRules.Step.DropCopy, ParentalRules.decide(account, 40, hasCopy = true))
        assertEquals(ParentalRules.Step.DropCopy, ParentalRules.decide(ParentalPin(set = false), 50, hasCopy = true))
        assertEquals(ParentalRules.Step.Keep, ParentalRules.decide(ParentalPin(set = false), null, hasCopy = true))

        val kept = ParentalRules.stored("2468")
        assertTrue(ParentalRules.matches(kept, "2468"))
        assertFalse(ParentalRules.matches(kept, "2469"))
        assertFalse(ParentalRules.matches(null, "2468"))
    }

    @Test
    fun `offline PIN tries wait longer after three wrong ones`() {
        var now = 0L
        val guard = PinGuard { now }
        repeat(3) { guard.wrong() }
        assertEquals(30_000, guard.waitLeftMs())
        guard.wrong()
        now += 10_000
        assertEquals(50_000, guard.waitLeftMs())
        guard.right()
        assertEquals(0, guard.waitLeftMs())
    }

    @Test
    fun `a mass removal is held but deliberate clears and small removals go through`() {
        val know = (1..10).map { "mark|$it" }
        val gone = (11..40).map { "mark|$it" }
        val held = RemovalGuard.check(know, gone, emptyList())
        assertEquals(gone.toSet(), held.held.toSet())
        assertTrue(held.why.isNotEmpty())
        assertTrue(RemovalGuard.check(know, gone, gone.drop(15)).held.isEmpty())
        assertTrue(RemovalGuard.check(know.take(1), gone.take(5), emptyList()).held.isEmpty())
    }

    @Test
    fun `reports and stored addresses lose their secrets`() {
        val line = "play http://ann:pw1@tv.example.net:8080/live/ann/s3cret/77.ts?token=abc&q=hd failed; " +
            "password=hunter2 mac 00:1A:79:12:34:56 for ann@example.com, Authorization: Bearer xyz.987"
        val scrubbed = line.scrubForReport()
        for (secret in listOf("pw1", "s3cret", "abc", "hunter2", "00:1A:79", "ann", "tv.example.net", "xyz.987")) {
            assertFalse(secret in scrubbed, "$secret left in $scrubbed")
        }
        assertTrue("/live/77.ts?q=hd" in scrubbed && ":8080" in scrubbed)
        assertEquals(
            "http://tv.example.net:8080/live/77.ts?q=hd",
            "http://ann:pw1@tv.example.net:8080/live/ann/s3cret/77.ts?password=x&q=hd".withoutSecrets(),
        )
        assertEquals("http://tv.example.net:8080/77.ts", "http://tv.example.net:8080/ann/s3cret/77.ts".withoutSecrets())
    }

    @Test
    fun `a source's fingerprint ignores its extras but not its account`() {
        val xtream = SourceConfig.Xtream("http://Panel.example.net:80/", "ann", "pw")
        val fp = SourceFingerprint.of(xtream)
        assertEquals(fp, SourceFingerprint.of(xtream.copy(server = "http://panel.example.net", backups = listOf("http://b.example.net"), streamFormat = "ts")))
        assertNotEquals(fp, SourceFingerprint.of(xtream.copy(username = "bo")))
        assertNotEquals(fp, SourceFingerprint.of(SourceConfig.Stalker(PortalConfig("http://panel.example.net/c/", "00:1A:79:00:00:01"))))
        assertEquals("panel.example.net", SourceFingerprint.hostOf("https://www.Panel.example.net:8080/get.php?u=1"))
    }
}
