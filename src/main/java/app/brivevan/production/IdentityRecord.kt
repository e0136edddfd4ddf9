/*
 * Holds one device's identity state as serializable data: its role, installation and secret, the
 * current phase and purpose, any challenge and tokens, and the user and access-expiry fields.
 */
package app.brivevan.production

import kotlinx.serialization.Serializable

/**
 * Only role, installation and deviceSecret lack defaults, so decoded data must supply them.
 */
@Serializable
internal data class IdentityRecord(
    val version: Int = 1,
    val realm: String = "production",
    val role: String,
    val installation: String,
    val deviceSecret: String,
    val phase: IdentityPhase = IdentityPhase.WELCOME,
    val purpose: String = "REGISTER",
    val name: String = "",
    val phone: String = "",
    val key: String = "",
    val attemptedAt: Long = 0,
    val challengeId: String = "",
    val telegramUrl: String = "",
    val expiresAt: Long = 0,
    val tokens: IdentityTokens? = null,
    val accessUntil: Long = 0,
    val userId: String = "",
    val profileName: String = "",
    val logoutRequested: Boolean = false
) {
    /**
     * Overrides the generated data-class toString so that logging a record prints none of its
     * fields.
     */
    override fun toString(): String = "IdentityRecord([private])"
}
