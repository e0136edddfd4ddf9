package app.brivevan.production

import java.net.InetAddress
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect
import okhttp3.OkHttpClient
import okhttp3.Headers.Companion.headersOf
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A clock that tests move by hand. */
class TestClock(var now: Instant = Instant.parse("2026-01-01T00:00:00Z")) : Clock() {
    override fun instant() = now
    override fun getZone() = ZoneOffset.UTC
    override fun withZone(zone: java.time.ZoneId) = this
}

/** A scripted HTTPS server on 127.0.0.1 and IdentityClient.localTest pointed at it. */
class ScriptedService(val clock: TestClock = TestClock()) : AutoCloseable {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    val client = IdentityClient.localTest(
        "https://127.0.0.1:${server.port}/api/v1/",
        OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build(),
        clock
    )

    fun reply(code: Int, body: String = "{}", type: String = "application/json") =
        server.enqueue(MockResponse(code, headersOf("Content-Type", type), body))

    /** The connection closes once the request has arrived: no answer. */
    fun drop() = server.enqueue(MockResponse.Builder().onResponseStart(SocketEffect.CloseSocket()).build())

    fun paths() = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
        .map { "${it.method} ${it.url.encodedPath.removePrefix("/api/v1/")} ${it.headers["Idempotency-Key"].orEmpty()}".trim() }.toList()

    override fun close() = server.close()
}
