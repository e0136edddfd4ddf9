package app.brivevan.production

/**
 * Sent to the service and stored by name.
 */
enum class IdentityPurpose { REGISTER, LOGIN, RECOVER }
