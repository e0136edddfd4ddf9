/*
 * Signals a failed identity call, with the HTTP status if any and whether a mutating call may
 * still have taken effect.
 */
package app.brivevan.production

class IdentityCallException(
    val status: Int?,
    val outcomeUncertain: Boolean
) : Exception("No se pudo completar la operación de identidad")
