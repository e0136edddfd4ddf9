package app.brivevan.production

/**
 * The identity service as IdentitySession uses it; IdentityClient is the HTTPS implementation.
 * Every call throws IdentityCallException when the service does not answer with a usable 200.
 */
interface IdentityGateway {
    fun challenge(
        key: String,
        purpose: IdentityPurpose,
        role: IdentityRole,
        fullName: String,
        phone: String,
        installation: String,
        deviceSecret: String
    ): IdentityChallenge

    fun verify(key: String, challenge: IdentityChallenge, deviceSecret: String, code: String): IdentityTokens

    fun profile(access: String, role: IdentityRole): IdentityProfile

    fun bootstrap(access: String, profile: IdentityProfile)

    fun refresh(key: String, tokens: IdentityTokens): IdentityTokens

    fun logout(key: String, access: String)
}
