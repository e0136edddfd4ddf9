package app.brivevan.production

data class IdentityProfile(
    val id: String,
    val fullName: String
) {
    /**
     * Hides the id and name so logging a profile leaks neither.
     */
    override fun toString() = "IdentityProfile([private])"
}
