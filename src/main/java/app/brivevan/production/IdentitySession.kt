/*
 * Keeps one persisted identity record for a role and moves it through phases: challenge request,
 * code entry, verification, a checked session, token refresh and logout. Each public method is
 * synchronized and runs through guarded. guarded loads the record once, runs the step, turns
 * failures into a user message or a sticky storage error, and returns view(). Before each remote
 * call, the step commits a pending phase with a new key, so a failed or uncertain call leaves a
 * state that retry() or verify() can send again with the same key. Every change is written to the
 * store before the in-memory record is replaced.
 */
package app.brivevan.production

import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.UUID

import kotlinx.serialization.json.Json

class IdentitySession(
    private val api: IdentityGateway,
    private val store: IdentityStore,
    private val role: IdentityRole,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Unknown keys make decoding throw, and load reports that as a storage failure, so a record
     * written in another shape is never half-read.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }
    /**
     * record stays null until load succeeds, and view() shows WELCOME while it is null.
     */
    private var record: IdentityRecord? = null
    private var loaded = false
    /**
     * storageFailed is sticky: once it is set, every public call returns the error view without
     * touching the store or the network.
     */
    private var storageFailed = false
    /**
     * Holds the text for the current call only; guarded clears it before each action, so view()
     * then falls back to the phase's default text.
     */
    private var message = ""
    /**
     * Set only after both the profile and bootstrap calls succeed, and cleared by any call error
     * or a finished logout.
     */
    private var remoteValidated = false

    private fun now() = clock.instant().epochSecond
    private fun id() = UUID.randomUUID().toString()
    /**
     * The device secret is 32 random bytes in URL-safe Base64 without padding, which gives 43
     * characters.
     */
    private fun fresh() = IdentityRecord(
        role = role.wire,
        installation = id(),
        deviceSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(
            ByteArray(32).also(SecureRandom()::nextBytes),
        ),
    )

    /**
     * If write throws, record keeps its previous value, so memory never runs ahead of what is
     * stored.
     */
    private fun commit(next: IdentityRecord) {
        store.write(json.encodeToString(next))
        record = next
    }

    @Throws(IdentityStorageException::class)
    private fun load() {
        // When nothing is stored, a fresh record is created and persisted at once. Any decode or
        // require failure here reaches guarded as an exception and is treated as a storage
        // failure, not as bad input.
        if (loaded) return
        val raw = store.read()
        if (raw == null) {
            commit(fresh())
        } else {
            val next = json.decodeFromString<IdentityRecord>(raw)
            // Rejects records from another version, realm or role, along with malformed ids and
            // secrets.
            require(next.version == 1 && next.realm == "production" && next.role == role.wire)
            require(IdentityContract.id.matches(next.installation) && IdentityContract.secret.matches(next.deviceSecret))
            require(next.phase != IdentityPhase.STORAGE_ERROR)
            next.tokens?.let { require(IdentityContract.id.matches(it.sessionId) && IdentityContract.secret.matches(it.refresh)) }
            require(next.key.isEmpty() || IdentityContract.id.matches(next.key))
            record = next
        }
        loaded = true
    }

    /**
     * Load failures are caught apart from action failures, so a corrupt store ends up as
     * STORAGE_ERROR and never as an input message.
     */
    private fun guarded(action: () -> Unit): IdentityView {
        if (storageFailed) return view()
        try {
            load()
        } catch (_: Exception) {
            storageFailed = true
            return view()
        }
        try {
            message = ""
            action()
        } catch (error: IdentityCallException) {
            remoteValidated = false
            message = when (error.status) {
                401 -> "La verificación fue rechazada. Revisa el código o recupera el acceso."
                429 -> "Hay demasiados intentos. Espera un minuto antes de continuar."
                else -> "No pudimos confirmar la operación. Conservamos el paso pendiente; compruébalo antes de iniciar otro."
            }
        } catch (_: IllegalArgumentException) {
            message = "Revisa los datos y la vigencia del enlace antes de continuar."
        } catch (_: Exception) {
            storageFailed = true
        }
        return view()
    }

    @Synchronized
    fun view(): IdentityView {
        if (storageFailed) return IdentityView(
            IdentityPhase.STORAGE_ERROR,
            "No se pudo leer o guardar el acceso protegido. Conserva los datos de la app; no iniciaremos otra operación.",
        )
        // Reached before the first guarded call has loaded anything.
        val current = record ?: return IdentityView(IdentityPhase.WELCOME)
        val defaultMessage = when {
            current.phase == IdentityPhase.VERIFY_PENDING -> "La verificación quedó pendiente. Reintroduce el mismo código para comprobarla, o recupera el acceso."
            current.phase == IdentityPhase.RECOVERY_REQUIRED -> "Necesitas verificar de nuevo el acceso con Telegram."
            current.phase == IdentityPhase.SESSION && !remoteValidated -> "Acceso guardado. Falta comprobarlo con el servidor."
            else -> ""
        }
        val telegram = current.telegramUrl.takeIf {
            current.phase in setOf(IdentityPhase.CODE, IdentityPhase.VERIFY_PENDING)
        }
        // A pending challenge request may be replaced five minutes after it was attempted.
        val userDeadline = if (current.phase == IdentityPhase.CHALLENGE_PENDING) {
            current.attemptedAt + 5 * 60
        } else {
            current.expiresAt
        }
        // A zero deadline becomes null; for example, a successful verify sets expiresAt to 0, so
        // SESSION shows no expiry.
        return IdentityView(
            phase = current.phase,
            message = message.ifBlank { defaultMessage },
            telegramUrl = telegram,
            expiresAt = userDeadline.takeIf { it > 0 }?.let(Instant::ofEpochSecond),
            fullName = current.profileName.takeIf { current.phase == IdentityPhase.SESSION && it.isNotBlank() },
        )
    }

    @Synchronized
    fun resume(): IdentityView = guarded {
        // This is not null here, because guarded runs the action only after load has set the
        // record.
        val current = record!!
        if (current.phase == IdentityPhase.SESSION) validateSession()
    }

    @Synchronized
    fun begin(purpose: IdentityPurpose, name: String, phone: String): IdentityView = guarded {
        val current = record!!
        // For example, a challenge attempted at second 1000 can be replaced from second 1300.
        // VERIFY_PENDING can be left only through recovery. SESSION, REFRESH_PENDING and
        // LOGOUT_PENDING are never replaceable.
        val replaceable = current.phase == IdentityPhase.WELCOME ||
            current.phase == IdentityPhase.RECOVERY_REQUIRED ||
            (current.phase == IdentityPhase.CODE && now() >= current.expiresAt) ||
            (current.phase == IdentityPhase.CHALLENGE_PENDING && now() - current.attemptedAt >= 5 * 60) ||
            (current.phase == IdentityPhase.VERIFY_PENDING && purpose == IdentityPurpose.RECOVER)
        require(replaceable)
        require(purpose != IdentityPurpose.REGISTER || current.phase !in setOf(
            IdentityPhase.RECOVERY_REQUIRED,
            IdentityPhase.VERIFY_PENDING,
        ))
        // Needs a plus sign, a non-zero first digit and 8 to 15 digits in all; for example,
        // "+34600111222" has 11 digits and passes.
        require(phone.matches(Regex("^\\+[1-9][0-9]{7,14}$")) && !phone.startsWith("+999"))
        // nameValid is null for other purposes. For REGISTER the name must be non-blank, at most
        // 80 characters, free of surrounding whitespace and free of control characters.
        val nameValid = name.takeIf { purpose == IdentityPurpose.REGISTER }
            ?.let { it.isNotBlank() && it.length <= 80 && it == it.trim() && it.none(Char::isISOControl) }
        if (purpose == IdentityPurpose.REGISTER) {
            require(nameValid == true)
        } else {
            require(name.isEmpty())
        }
        // The commit clears the earlier challenge, tokens and profile before the call, so a failed
        // request leaves CHALLENGE_PENDING with this key.
        val key = id()
        commit(
            current.copy(
                phase = IdentityPhase.CHALLENGE_PENDING,
                purpose = purpose.name,
                name = name,
                phone = phone,
                key = key,
                attemptedAt = now(),
                challengeId = "",
                telegramUrl = "",
                expiresAt = 0,
                tokens = null,
                accessUntil = 0,
                userId = "",
                profileName = "",
                logoutRequested = false,
            ),
        )
        sendChallenge()
    }

    /**
     * Sends the stored key, so a retry repeats the same request. Only success moves the record to
     * CODE and clears the key.
     */
    private fun sendChallenge() {
        val current = record!!
        val challenge = api.challenge(
            current.key,
            IdentityPurpose.valueOf(current.purpose),
            role,
            current.name,
            current.phone,
            current.installation,
            current.deviceSecret,
        )
        commit(
            current.copy(
                phase = IdentityPhase.CODE,
                key = "",
                challengeId = challenge.id,
                telegramUrl = challenge.telegramUrl,
                expiresAt = challenge.expiresAt.epochSecond,
            ),
        )
    }

    @Synchronized
    fun verify(code: String): IdentityView = guarded {
        val current = record!!
        require(current.phase in setOf(IdentityPhase.CODE, IdentityPhase.VERIFY_PENDING))
        require(code.matches(Regex("^[0-9]{6}$")))
        val retry = current.phase == IdentityPhase.VERIFY_PENDING
        // This also applies to retries, so an expired VERIFY_PENDING can be left only through
        // begin with RECOVER.
        require(now() < current.expiresAt)
        // A retried verification reuses the stored key of the pending attempt.
        val active = if (current.phase == IdentityPhase.CODE) {
            current.copy(
                phase = IdentityPhase.VERIFY_PENDING,
                key = id(),
                attemptedAt = now(),
            ).also { commit(it) }
        } else {
            current
        }
        val tokens = try {
            api.verify(
                active.key,
                IdentityChallenge(
                    active.challengeId,
                    Instant.ofEpochSecond(active.expiresAt),
                    active.telegramUrl,
                ),
                active.deviceSecret,
                code,
            )
        } catch (error: IdentityCallException) {
            // A definite rejection on a first attempt returns the record to CODE so another code
            // can be entered; on a retry it forces recovery. An uncertain outcome, or any other
            // status, keeps VERIFY_PENDING and its key.
            if (error.status == 401 && !error.outcomeUncertain) {
                commit(
                    active.copy(
                        phase = if (retry) IdentityPhase.RECOVERY_REQUIRED else IdentityPhase.CODE,
                        key = "",
                    ),
                )
            }
            throw error
        }
        // accessUntil uses the local clock: if now is 1000 and expiresIn is 900, access counts as
        // expired from 1900.
        commit(
            active.copy(
                phase = IdentityPhase.SESSION,
                name = "",
                phone = "",
                key = "",
                telegramUrl = "",
                expiresAt = 0,
                tokens = tokens,
                accessUntil = now() + tokens.expiresIn,
            ),
        )
        validateSession()
    }

    /**
     * An expired token, or a 401 while allowRefresh is true, hands off to a refresh. The refresh
     * calls back here with allowRefresh false, so one chain refreshes at most once.
     */
    private fun validateSession(allowRefresh: Boolean = true) {
        val current = record!!
        val tokens = requireNotNull(current.tokens)
        if (now() >= current.accessUntil) {
            prepareRefresh()
            return
        }
        val profile = try {
            api.profile(tokens.access, role)
        } catch (error: IdentityCallException) {
            if (error.status == 401 && allowRefresh) {
                prepareRefresh()
                return
            }
            if (error.status == 401) {
                commit(current.copy(phase = IdentityPhase.RECOVERY_REQUIRED))
            }
            throw error
        }
        // The stored userId check runs after bootstrap, so a different profile id fails only after
        // that call. The commit builds on the record read at entry.
        api.bootstrap(tokens.access, profile)
        require(current.userId.isEmpty() || current.userId == profile.id)
        commit(current.copy(userId = profile.id, profileName = profile.fullName))
        remoteValidated = true
    }

    private fun prepareRefresh() {
        val current = record!!
        // Committing REFRESH_PENDING with a new key before sending lets retry repeat the same
        // refresh.
        commit(current.copy(phase = IdentityPhase.REFRESH_PENDING, key = id(), attemptedAt = now()))
        sendRefresh()
    }

    private fun sendRefresh() {
        val current = record!!
        val tokens = try {
            api.refresh(current.key, requireNotNull(current.tokens))
        } catch (error: IdentityCallException) {
            // 401 or 409 means the refresh token cannot be used again, so only recovery remains.
            if (error.status in setOf(401, 409)) {
                commit(current.copy(phase = IdentityPhase.RECOVERY_REQUIRED))
            }
            throw error
        }
        commit(
            current.copy(
                phase = IdentityPhase.SESSION,
                key = "",
                tokens = tokens,
                accessUntil = now() + tokens.expiresIn,
            ),
        )
        // logoutRequested outlives the refresh, so a refresh started during logout goes on to
        // logout instead of the profile check.
        if (current.logoutRequested) {
            prepareLogout(allowRefresh = false)
        } else {
            validateSession(allowRefresh = false)
        }
    }

    @Synchronized
    fun logout(): IdentityView = guarded {
        val current = record!!
        require(current.phase == IdentityPhase.SESSION)
        // The intent is stored first, so a refresh started because of it still ends in logout.
        commit(record!!.copy(logoutRequested = true))
        val active = record!!
        if (now() >= active.accessUntil) {
            prepareRefresh()
        } else {
            prepareLogout()
        }
    }

    private fun prepareLogout(allowRefresh: Boolean = true) {
        val current = record!!
        commit(current.copy(phase = IdentityPhase.LOGOUT_PENDING, key = id(), attemptedAt = now()))
        sendLogout(allowRefresh)
    }

    private fun sendLogout(allowRefresh: Boolean = true) {
        val current = record!!
        // If logout is reached with an expired token, it refreshes first; sendRefresh then comes
        // back here through prepareLogout.
        if (now() >= current.accessUntil) {
            prepareRefresh()
            return
        }
        try {
            api.logout(current.key, requireNotNull(current.tokens).access)
        } catch (error: IdentityCallException) {
            if (error.status == 401 && allowRefresh) {
                prepareRefresh()
                return
            }
            if (error.status == 401) {
                commit(current.copy(phase = IdentityPhase.RECOVERY_REQUIRED))
            }
            throw error
        }
        // Keeps only the role, installation and device secret, and every other field takes the
        // record's defaults.
        commit(
            IdentityRecord(
                role = current.role,
                installation = current.installation,
                deviceSecret = current.deviceSecret,
            ),
        )
        remoteValidated = false
        message = "Sesión cerrada."
    }

    @Synchronized
    fun retry(): IdentityView = guarded {
        when (record!!.phase) {
            IdentityPhase.CHALLENGE_PENDING -> sendChallenge()
            IdentityPhase.REFRESH_PENDING -> sendRefresh()
            IdentityPhase.LOGOUT_PENDING -> sendLogout()
            IdentityPhase.SESSION -> validateSession()
            else -> Unit
        }
    }
}
