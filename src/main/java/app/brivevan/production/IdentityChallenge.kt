/*
 * Holds a pending identity challenge, and its toString hides id, expiry and URL from logs.
 */
package app.brivevan.production

import java.time.Instant

data class IdentityChallenge(
    val id: String,
    val expiresAt: Instant,
    val telegramUrl: String
) {
    override fun toString() = "IdentityChallenge([private])"
}
