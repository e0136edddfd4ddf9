package app.brivevan.production

import app.brivevan.production.IdentityPhase.CODE
import app.brivevan.production.IdentityPhase.RECOVERY_REQUIRED
import app.brivevan.production.IdentityPhase.REFRESH_PENDING
import app.brivevan.production.IdentityPhase.STORAGE_ERROR
import app.brivevan.production.IdentityPhase.VERIFY_PENDING
import app.brivevan.production.IdentityPhase.WELCOME
import app.brivevan.production.IdentityPurpose.LOGIN
import app.brivevan.production.IdentityPurpose.REGISTER
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class IdentitySessionTest {
    private val service = ScriptedService()
    private val phone = "+34600000001"
    private val sessionId = UUID.randomUUID().toString()
    private val userId = UUID.randomUUID().toString()
    private val refused = "Revisa los datos y la vigencia del enlace antes de continuar."

    private class MemoryStore(var value: String? = null) : IdentityStore {
        override fun read() = value
        override fun write(value: String) {
            this.value = value
        }
    }

    private fun session(stored: String? = null) =
        IdentitySession(service.client, MemoryStore(stored), IdentityRole.DRIVER, service.clock)

    private fun challenge(purpose: IdentityPurpose) = service.reply(
        200,
        """{"challenge_id":"${UUID.randomUUID()}","purpose":"$purpose","expires_in":300,"telegram_url":"https://t.me/bot"}"""
    )

    private fun tokens() = service.reply(
        200,
        """{"access_token":"${UUID.randomUUID()}","refresh_token":"${"r".repeat(43)}","session_id":"$sessionId","expires_in":60}"""
    )

    /** A session whose access token lasts 60 s from the test clock's now. */
    private fun signedIn() = session().apply {
        challenge(REGISTER)
        begin(REGISTER, "Ana Pérez", phone)
        tokens()
        service.reply(200, """{"id":"$userId","full_name":"Ana Pérez","role":"driver"}""")
        service.reply(200, """{"user_id":"$userId"}""")
        assertEquals("Ana Pérez", verify("123456").fullName)
        service.paths()
    }

    private fun expireAccess() {
        service.clock.now = service.clock.now.plusSeconds(60)
    }

    @After
    fun close() = service.close()

    @Test
    fun verificationOutcomesAndWhenANewRequestMayReplaceTheStep() {
        val session = session()
        challenge(REGISTER)
        assertEquals(CODE, session.begin(REGISTER, "Ana Pérez", phone).phase)
        service.reply(401)
        assertEquals(CODE, session.verify("111111").phase)
        assertEquals(refused, session.begin(LOGIN, "", phone).message)
        service.reply(500)
        assertEquals(VERIFY_PENDING, session.verify("111111").phase)
        service.reply(401)
        assertEquals(RECOVERY_REQUIRED, session.verify("111111").phase)
        assertEquals(refused, session.begin(REGISTER, "Ana Pérez", phone).message)
        val calls = service.paths()
        assertEquals(4, calls.size)
        assertEquals(calls[2], calls[3])
        challenge(IdentityPurpose.RECOVER)
        assertEquals(CODE, session.begin(IdentityPurpose.RECOVER, "", phone).phase)
    }

    @Test
    fun anUnansweredRefreshIsResentWithItsKeyAndA401AfterItNeedsRecovery() {
        val session = signedIn()
        expireAccess()
        service.drop()
        assertEquals(REFRESH_PENDING, session.retry().phase)
        tokens()
        service.reply(401)
        assertEquals(RECOVERY_REQUIRED, session.retry().phase)
        val calls = service.paths()
        assertEquals(listOf("auth/refresh", "auth/refresh", "me"), calls.map { it.split(" ")[1] })
        assertEquals(calls[0], calls[1])
    }

    @Test
    fun aRefreshRefusedWith409NeedsRecovery() {
        val session = signedIn()
        expireAccess()
        service.reply(409)
        assertEquals(RECOVERY_REQUIRED, session.resume().phase)
    }

    @Test
    fun logoutWithExpiredAccessRefreshesFirst() {
        val session = signedIn()
        expireAccess()
        tokens()
        service.reply(200, """{"revoked":true}""")
        val view = session.logout()
        assertEquals(WELCOME to "Sesión cerrada.", view.phase to view.message)
        assertEquals(listOf("auth/refresh", "auth/logout"), service.paths().map { it.split(" ")[1] })
    }

    @Test
    fun onlyAVersion1RecordOfThisRoleIsLoaded() {
        val identity = """"installation":"${UUID.randomUUID()}","deviceSecret":"${"s".repeat(43)}""""
        listOf(
            """{"role":"customer",$identity}""",
            """{"version":2,"role":"driver",$identity}""",
            """{"role":"driver","phase":"STORAGE_ERROR",$identity}""",
            """{"role":"driver","unknown":1,$identity}"""
        ).forEach { assertEquals(STORAGE_ERROR, session(it).begin(LOGIN, "", phone).phase) }
        assertEquals(0, service.server.requestCount)
        challenge(LOGIN)
        assertEquals(CODE, session("""{"role":"driver",$identity}""").begin(LOGIN, "", phone).phase)
    }
}
