/*
 * Holds an identity state as a phase plus optional message, link, expiry and name, with toString
 * printing only the phase and hiding the rest.
 */
package app.brivevan.production

import java.time.Instant

data class IdentityView(
    val phase: IdentityPhase,
    val message: String = "",
    val telegramUrl: String? = null,
    val expiresAt: Instant? = null,
    val fullName: String? = null,
) {
    override fun toString(): String = "IdentityView(phase=$phase, private=[redacted])"
}
