package app.brivevan.production

/**
 * wire is the role as the service and the stored record name it.
 */
enum class IdentityRole {
    CUSTOMER,
    DRIVER;

    val wire get() = name.lowercase()
}
