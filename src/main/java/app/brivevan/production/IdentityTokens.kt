/*
 * Carries the serializable access, refresh and session values; toString replaces every field with
 * a fixed placeholder, so printing an instance reveals none of them.
 */
package app.brivevan.production

import kotlinx.serialization.Serializable

@Serializable
data class IdentityTokens(
    val access: String,
    val refresh: String,
    val sessionId: String,
    val expiresIn: Int,
) {
    override fun toString(): String = "IdentityTokens([private])"
}
