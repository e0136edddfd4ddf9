package app.brivevan.production

import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Formats shared with the service and the decoders of its 200 bodies, which are snake_case JSON
 * objects. Every body that breaks the contract, malformed JSON included, throws
 * IdentityContractException.
 */
object IdentityContract {
    /** A lower-case UUID as UUID.randomUUID().toString() writes it. */
    val id = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** 32 bytes in URL-safe base64 without padding. */
    val secret = Regex("^[A-Za-z0-9_-]{43}$")

    /** A bearer token: 1 to 4096 visible ASCII characters, so no spaces or line breaks. */
    val bearer = Regex("^[!-~]{1,4096}$")

    /** The challenge lives expires_in seconds from now; it must answer the purpose asked for. */
    fun challenge(body: String, purpose: IdentityPurpose, now: Instant): IdentityChallenge {
        val json = parse(body)
        val challenge = IdentityChallenge(json.text("challenge_id"), now.plusSeconds(json.seconds().toLong()), json.text("telegram_url"))
        check(id.matches(challenge.id) && json.text("purpose") == purpose.name && challenge.telegramUrl.startsWith("https://"))
        return challenge
    }

    /** The access token must fit the Authorization header that IdentityClient builds from it. */
    fun verification(body: String): IdentityTokens {
        val json = parse(body)
        val tokens = IdentityTokens(json.text("access_token"), json.text("refresh_token"), json.text("session_id"), json.seconds())
        check(bearer.matches(tokens.access) && secret.matches(tokens.refresh) && id.matches(tokens.sessionId))
        return tokens
    }

    /** A refresh rotates the tokens but must keep the session id it was given. */
    fun refreshed(body: String, sessionId: String) = verification(body).also { check(it.sessionId == sessionId) }

    fun profile(body: String, role: IdentityRole): IdentityProfile {
        val json = parse(body)
        val profile = IdentityProfile(json.text("id"), json.text("full_name"))
        check(id.matches(profile.id) && profile.fullName.isNotBlank() && json.text("role") == role.wire)
        return profile
    }

    fun bootstrap(body: String, profile: IdentityProfile) = check(parse(body).text("user_id") == profile.id)

    fun logout(body: String) = check(parse(body)["revoked"] == JsonPrimitive(true))

    private fun parse(body: String): JsonObject = try {
        Json.parseToJsonElement(body).jsonObject
    } catch (_: IllegalArgumentException) {
        throw IdentityContractException()
    }

    private fun JsonObject.text(name: String): String =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IdentityContractException()

    /** expires_in is a positive whole number of seconds that fits an Int. */
    private fun JsonObject.seconds(): Int =
        (get("expires_in") as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            ?.takeIf { it in 1..Int.MAX_VALUE }?.toInt() ?: throw IdentityContractException()

    private fun check(valid: Boolean) {
        if (!valid) throw IdentityContractException()
    }
}
