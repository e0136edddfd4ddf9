package app.brivevan.production

enum class IdentityPhase {
    WELCOME,
    CHALLENGE_PENDING,
    CODE,
    VERIFY_PENDING,
    SESSION,
    REFRESH_PENDING,
    LOGOUT_PENDING,
    RECOVERY_REQUIRED,
    STORAGE_ERROR
}
