/*
 * Answers the app's identity calls from in-memory state. online() builds a TLS context from the
 * key store named by the trust-store system properties and routes every /api/v1/ request to
 * handle. handle reads the JSON body, treating an unparsable body as empty, takes the bearer token
 * and decides the reply in answer while holding the object's lock. A challenge must be verified
 * with its code and device_secret within 300 seconds. The first verify for a "role phone" pair
 * creates the account. A refresh issues new tokens for the session, and sending an already spent
 * refresh token again gives 409.
 */
package app.brivevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the identity service at IdentityClient.BASE_URL and for the Telegram bot that
 * delivers its codes; not the real service. It answers the six calls of IdentityClient over HTTPS
 * on 127.0.0.1:443 with the certificate that Prep.java makes (the JVM's trust store) and keeps
 * accounts, challenges and sessions in memory. Telegram's delivery is a printed message and the
 * [telegram] inbox. No rate limit, no idempotency store, nothing on disk.
 */
object IdentityServiceStandIn {
    /** Access token lifetime in seconds: -Didentity.accessSeconds, else 900 as a real service. */
    @Volatile
    var accessSeconds = System.getProperty("identity.accessSeconds")?.toInt() ?: 900

    /** The last code that Telegram delivered to each phone. */
    val telegram = ConcurrentHashMap<String, String>()

    /** One line for each call answered: method, path and status. */
    val calls = CopyOnWriteArrayList<String>()

    private class Account(val id: String, val role: String, val name: String)
    private class Challenge(
        val purpose: String, val phone: String, val role: String, val name: String,
        val secret: String, val code: String, val until: Long
    )
    private class Session(val id: String, val account: Account) {
        var access = token()
        var refresh = token()
        var accessUntil = Instant.now().epochSecond + accessSeconds
        var revoked = false
    }

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val sessions = mutableListOf<Session>()
    private val spentRefresh = mutableSetOf<String>()
    private var server: HttpsServer? = null

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    /** Starts answering; the state kept so far stays. */
    @Synchronized
    fun online() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/v1/", ::handle)
            start()
        }
    }

    /** Closes the port, so the app's calls get no answer. */
    @Synchronized
    fun offline() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val request = exchange.requestBody.readBytes().decodeToString()
        val body = runCatching { Json.parseToJsonElement(request).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val path = exchange.requestURI.path
        val (status, answer) = synchronized(this) {
            answer("${exchange.requestMethod} ${path.removePrefix("/api/v1/")}", body, bearer)
        }
        calls += "${exchange.requestMethod} $path $status"
        println("identity stand-in: ${calls.last()}")
        val bytes = answer.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(call: String, body: JsonObject, bearer: String?): Pair<Int, JsonObject> {
        val now = Instant.now().epochSecond
        fun text(name: String) = (body[name] as? JsonPrimitive)?.content.orEmpty()
        val refused = buildJsonObject { put("error", "refused") }
        val session = sessions.find { it.access == bearer && !it.revoked && now < it.accessUntil }
        val tokens = { it: Session ->
            buildJsonObject {
                put("access_token", it.access); put("refresh_token", it.refresh)
                put("session_id", it.id); put("expires_in", accessSeconds)
            }
        }
        return when (call) {
            "POST auth/challenges" -> {
                val purpose = text("purpose")
                val registered = "${text("role")} ${text("phone_e164")}" in accounts
                if (purpose == "REGISTER" && registered) return 409 to refused
                if (purpose != "REGISTER" && !registered) return 404 to refused
                val id = UUID.randomUUID().toString()
                val code = "%06d".format(random.nextInt(1_000_000))
                challenges[id] = Challenge(
                    purpose, text("phone_e164"), text("role"), text("full_name"), text("device_secret"), code, now + 300
                )
                telegram[text("phone_e164")] = code
                println("Telegram stand-in, to ${text("phone_e164")}: Tu código de Brivevan es $code")
                200 to buildJsonObject {
                    put("challenge_id", id); put("purpose", purpose); put("expires_in", 300)
                    put("telegram_url", "https://t.me/brivevan_bot?start=$id")
                }
            }
            "POST auth/verify" -> {
                val challenge = challenges[text("challenge_id")]
                if (challenge == null || now >= challenge.until || challenge.code != text("code") ||
                    challenge.secret != text("device_secret")
                ) return 401 to refused
                challenges.remove(text("challenge_id"))
                val account = accounts.getOrPut("${challenge.role} ${challenge.phone}") {
                    Account(UUID.randomUUID().toString(), challenge.role, challenge.name)
                }
                200 to tokens(Session(UUID.randomUUID().toString(), account).also(sessions::add))
            }
            "GET me" -> session?.let {
                200 to buildJsonObject {
                    put("id", it.account.id); put("full_name", it.account.name); put("role", it.account.role)
                }
            } ?: (401 to refused)
            "GET bootstrap" -> session?.let { 200 to buildJsonObject { put("user_id", it.account.id) } } ?: (401 to refused)
            "POST auth/refresh" -> {
                val refresh = text("refresh_token")
                val found = sessions.find { it.refresh == refresh }
                when {
                    refresh in spentRefresh || found?.revoked == true -> 409 to refused
                    found == null -> 401 to refused
                    else -> {
                        spentRefresh += refresh
                        found.access = token(); found.refresh = token(); found.accessUntil = now + accessSeconds
                        200 to tokens(found)
                    }
                }
            }
            "POST auth/logout" -> session?.let {
                it.revoked = true
                200 to buildJsonObject { put("revoked", true) }
            } ?: (401 to refused)
            else -> 404 to refused
        }
    }
}
