/*
 * Sends identity requests as JSON over HTTPS: challenge starts a sign-in, verify trades its code
 * for tokens, and profile, bootstrap, refresh and logout use those tokens. Each public method
 * checks its arguments with require, then hands path, headers and body to execute. execute posts
 * when given an idempotency key and gets otherwise, reads a bounded JSON reply and passes it to an
 * IdentityContract decoder. Transport, status, size and decoding failures all become
 * IdentityCallException.
 */
package app.brivevan.production

import java.io.IOException
import java.net.Proxy
import java.time.Clock
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class IdentityClient private constructor(
    private val base: HttpUrl,
    client: OkHttpClient,
    private val clock: Clock
) : IdentityGateway {
    /**
     * Retries and redirects are off, so the library sends a POST at most once and a 3xx reply
     * fails as a non-200 status; the call timeout caps the whole exchange at 15 seconds.
     */
    private val client = client.newBuilder()
        .cache(null).cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
        .proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    override fun challenge(
        key: String,
        purpose: IdentityPurpose,
        role: IdentityRole,
        fullName: String,
        phone: String,
        installation: String,
        deviceSecret: String
    ): IdentityChallenge {
        // These checks throw IllegalArgumentException before anything is sent, so callers see that
        // type rather than IdentityCallException.
        require(IdentityContract.id.matches(installation) &&
            IdentityContract.secret.matches(deviceSecret))
        // Needs 8 to 15 digits after the plus with no leading zero, so +34600111222 passes and
        // +0123456789 fails.
        require(Regex("^\\+[1-9][0-9]{7,14}$").matches(phone))
        require(!phone.startsWith("+999"))
        if (purpose == IdentityPurpose.REGISTER) {
            // The 80 limit counts code points, so a character outside the BMP counts once although
            // it takes two chars.
            require(
                fullName.isNotBlank() &&
                    fullName == fullName.trim() &&
                    fullName.codePointCount(0, fullName.length) <= 80 &&
                    fullName.none(Char::isISOControl)
            )
        } else {
            // Other purposes must pass an empty name, which is still sent in the body.
            require(fullName.isEmpty())
        }
        val body = buildJsonObject {
            put("channel", "TELEGRAM_BOT")
            put("purpose", purpose.name)
            put("role", role.wire)
            put("full_name", fullName)
            put("phone_e164", phone)
            put("installation_id", installation)
            put("device_secret", deviceSecret)
        }
        return execute("auth/challenges", idempotencyKey = key, body = body) {
            IdentityContract.challenge(it, purpose, clock.instant())
        }
    }

    override fun verify(
        key: String,
        challenge: IdentityChallenge,
        deviceSecret: String,
        code: String
    ): IdentityTokens {
        // A challenge whose expiry equals the current instant is already rejected, because isAfter
        // is strict.
        require(IdentityContract.id.matches(challenge.id) && challenge.expiresAt.isAfter(clock.instant()))
        require(IdentityContract.secret.matches(deviceSecret))
        require(Regex("^[0-9]{6}$").matches(code))
        val body = buildJsonObject {
            put("challenge_id", challenge.id); put("device_secret", deviceSecret)
            put("code", code)
        }
        return execute("auth/verify", idempotencyKey = key, body = body, decode = IdentityContract::verification)
    }

    /**
     * Profile and bootstrap carry no idempotency key, so they go out as GET and their failures are
     * never marked uncertain.
     */
    override fun profile(access: String, role: IdentityRole): IdentityProfile =
        execute("me", bearer = access) { IdentityContract.profile(it, role) }

    override fun bootstrap(access: String, profile: IdentityProfile) {
        execute("bootstrap", bearer = access) { IdentityContract.bootstrap(it, profile) }
    }

    override fun refresh(key: String, tokens: IdentityTokens): IdentityTokens {
        require(IdentityContract.secret.matches(tokens.refresh) && IdentityContract.id.matches(tokens.sessionId))
        val body = buildJsonObject { put("refresh_token", tokens.refresh) }
        return execute("auth/refresh", idempotencyKey = key, body = body) {
            IdentityContract.refreshed(it, tokens.sessionId)
        }
    }

    /**
     * With a key but no body, logout posts zero bytes with no content type.
     */
    override fun logout(key: String, access: String) {
        execute("auth/logout", idempotencyKey = key, bearer = access, decode = IdentityContract::logout)
    }

    private fun <T> execute(
        path: String,
        idempotencyKey: String? = null,
        bearer: String? = null,
        body: JsonObject? = null,
        decode: (String) -> T
    ): T {
        idempotencyKey?.let { require(IdentityContract.id.matches(it)) }
        bearer?.let { require(IdentityContract.bearer.matches(it)) }
        // The path is joined as text, which relies on the base ending in a slash and the path
        // having no leading one.
        val request = Request.Builder().url("$base$path").header("Accept", "application/json")
        bearer?.let { request.header("Authorization", "Bearer $it") }
        if (idempotencyKey != null) {
            request.header("Idempotency-Key", idempotencyKey)
            // The limit counts UTF-8 bytes of the serialized JSON, not characters.
            val data = body?.toString()?.toByteArray().orEmpty()
            require(data.size <= 8192)
            request.post(data.toRequestBody(body?.let { "application/json".toMediaType() }))
        }
        return try {
            client.newCall(request.build()).execute().use { response ->
                // Statuses in the set are definite rejections; any other failure of a mutating call may have been applied
                if (response.code != 200) throw IdentityCallException(
                    response.code,
                    idempotencyKey != null && response.code !in setOf(400, 401, 403, 404, 405, 409, 413, 415, 422, 429)
                )
                // A 200 reply without a content type counts as a failure, uncertain for a POST.
                val type = response.body.contentType() ?: throw IdentityCallException(
                    200,
                    idempotencyKey != null
                )
                // Parameters are not checked, so application/json; charset=utf-8 passes.
                if (type.type != "application" || type.subtype != "json") throw IdentityCallException(
                    200,
                    idempotencyKey != null
                )
                val source = response.body.source()
                // request returns true once 65,537 bytes are buffered, so any body over 65,536
                // bytes is rejected before decoding.
                if (source.request(65_537)) throw IdentityCallException(200, idempotencyKey != null)
                decode(source.readUtf8())
            }
        } catch (_: IOException) {
            // Timeouts and connection failures carry no status, and a POST may still have been
            // applied by the server.
            throw IdentityCallException(null, idempotencyKey != null)
        } catch (_: IdentityContractException) {
            throw IdentityCallException(200, idempotencyKey != null)
        }
    }

    companion object {
        const val BASE_URL = "https://api.service.example/api/v1/"
        /**
         * The default client serves only as a template; the constructor rebuilds it with the
         * settings above.
         */
        fun create() = IdentityClient(
            BASE_URL.toHttpUrl(),
            OkHttpClient(),
            Clock.systemUTC()
        )

        internal fun localTest(base: String, client: OkHttpClient, clock: Clock): IdentityClient {
            val url = base.toHttpUrl()
            require(
                url.scheme == "https" && url.host == "127.0.0.1" && url.encodedPath == "/api/v1/" &&
                    url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null
            )
            return IdentityClient(url, client, clock)
        }
    }
}

/**
 * An empty body for calls that send none.
 */
private fun ByteArray?.orEmpty() = this ?: ByteArray(0)
