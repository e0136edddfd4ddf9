package app.brivevan.production

import java.time.Instant
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class IdentityClientTest {
    private val service = ScriptedService()
    private val client = service.client
    private val secret = "a".repeat(43)
    private fun key() = UUID.randomUUID().toString()
    private fun challenge(purpose: IdentityPurpose = IdentityPurpose.LOGIN, name: String = "", phone: String = "+34600000001") =
        client.challenge(key(), purpose, IdentityRole.DRIVER, name, phone, key(), secret)

    /** What each failed call reports: its status, and whether the operation may have applied. */
    private fun failure(call: () -> Unit) = assertThrows(IdentityCallException::class.java, call).let { it.status to it.outcomeUncertain }

    @After
    fun close() = service.close()

    @Test
    fun rejectionsAreDefiniteAndOtherFailuresOfMutatingCallsUncertain() {
        service.reply(404)
        assertEquals(404 to false, failure { challenge() })
        service.reply(500)
        assertEquals(500 to true, failure { challenge() })
        service.drop()
        assertEquals(null to true, failure { challenge() })
        service.reply(500)
        assertEquals(500 to false, failure { client.profile("token", IdentityRole.DRIVER) })
    }

    @Test
    fun unusable200sAreReportedAs200() {
        val good = """{"challenge_id":"${key()}","purpose":"LOGIN","expires_in":300,"telegram_url":"https://t.me/bot"}"""
        service.reply(200, good, type = "text/plain")
        assertEquals(200 to true, failure { challenge() })
        service.reply(200, good + " ".repeat(65_537))
        assertEquals(200 to true, failure { challenge() })
        service.reply(200, "{\"challenge_id\":")
        assertEquals(200 to true, failure { challenge() })
        service.reply(200, good.replace("LOGIN", "RECOVER"))
        assertEquals(200 to true, failure { challenge() })
        service.reply(200, good.replace("https:", "http:"))
        assertEquals(200 to true, failure { challenge() })
        service.reply(200, """{"id":"${key()}","full_name":"Ana","role":"customer"}""")
        assertEquals(200 to false, failure { client.profile("token", IdentityRole.DRIVER) })
        val tokens = IdentityTokens("access", secret, key(), 60)
        service.reply(200, """{"access_token":"a","refresh_token":"$secret","session_id":"${key()}","expires_in":60}""")
        assertEquals(200 to true, failure { client.refresh(key(), tokens) })
        service.reply(200, """{"access_token":"a","refresh_token":"$secret","session_id":"${tokens.sessionId}","expires_in":0}""")
        assertEquals(200 to true, failure { client.refresh(key(), tokens) })
    }

    @Test
    fun invalidInputIsRefusedBeforeAnyRequest() {
        val refused = listOf(
            { challenge(phone = "600000001") },
            { challenge(phone = "+99960000001") },
            { challenge(name = "Ana") },
            { challenge(IdentityPurpose.REGISTER, name = " Ana") },
            { challenge(IdentityPurpose.REGISTER, name = "A".repeat(81)) },
            { client.verify(key(), IdentityChallenge(key(), service.clock.now, "https://t.me/bot"), secret, "123456") },
            { client.verify(key(), IdentityChallenge(key(), Instant.MAX, "https://t.me/bot"), secret, "12345") },
            { client.profile("two words", IdentityRole.DRIVER) }
        )
        refused.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertEquals(0, service.server.requestCount)
    }
}
