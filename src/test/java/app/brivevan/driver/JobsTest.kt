package app.brivevan.driver

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.brivevan.production.IdentityRole
import app.brivevan.production.mobile.ProductionStore
import app.brivevan.stubs.IdentityServiceStandIn
import app.brivevan.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The driver's jobs, each through MainActivity on the phone and identity service stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val phone by lazy { Phone(compose) }

    /** A phone number that no other test has used. */
    private val number = "+3460${System.nanoTime() % 10_000_000L}".padEnd(12, '7')
    private val telegramStep = "Abre Telegram, pulsa Iniciar y después Compartir mi contacto. Introduce aquí el código recibido."

    private fun stored() = ProductionStore(RuntimeEnvironment.getApplication(), IdentityRole.DRIVER).read().orEmpty()
    private fun preferences() = RuntimeEnvironment.getApplication().getSharedPreferences("identity", Context.MODE_PRIVATE)
    private fun raw() = preferences().getString("identity-driver", null)
    private fun shows(text: String) = text in phone.screen()

    private fun begin(button: String, name: String? = null) {
        name?.let { phone.type("Tu nombre completo", it) }
        phone.type("Teléfono móvil", number)
        phone.tap(button)
    }

    private fun validate(code: String = IdentityServiceStandIn.telegram.getValue(number)) {
        phone.type("Código de Telegram", code)
        phone.tap("Validar código")
    }

    private fun signIn() {
        begin("Crear cuenta", "Ana Pérez")
        validate()
        assertTrue(shows("Ana Pérez\n"))
    }

    @Test
    fun startShowsTheFormAndStoresAFreshIdentity() {
        val screen = phone.screen()
        listOf("Brivevan Conductor", "Acceso a tu cuenta", "campo [Tu nombre completo]", "campo [Teléfono móvil]",
            "botón [Crear cuenta]", "botón [Ya tengo cuenta]", "botón [Recuperar acceso con Telegram]")
            .forEach { assertTrue(it, it in screen) }
        assertTrue(Regex("\"installation\":\"[0-9a-f-]{36}\",\"deviceSecret\":\"[\\w-]{43}\"") in stored())
    }

    @Test
    fun createAccountNeedsValidDataAndReachesTelegram() {
        begin("Crear cuenta")
        assertTrue(shows("Revisa los datos y la vigencia del enlace antes de continuar."))
        begin("Crear cuenta", "Ana Pérez")
        listOf(telegramStep, "botón [Abrir Telegram]", "campo [Código de Telegram]", "botón [Validar código] (desactivado)")
            .forEach { assertTrue(it, shows(it)) }
    }

    @Test
    fun logInReachesTelegramOnlyForAnAccount() {
        begin("Ya tengo cuenta")
        assertTrue(shows("No pudimos confirmar la operación."))
        assertTrue(IdentityServiceStandIn.calls.last().endsWith("auth/challenges 404"))
        preferences().edit().clear().commit()
        phone.restart()
        signIn()
        phone.tap("Cerrar sesión")
        begin("Ya tengo cuenta")
        assertTrue(shows(telegramStep))
    }

    @Test
    fun recoverFromAPendingVerification() {
        signIn()
        phone.tap("Cerrar sesión")
        begin("Ya tengo cuenta")
        IdentityServiceStandIn.offline()
        validate()
        IdentityServiceStandIn.online()
        phone.tap("El código se perdió o aparece incorrecto")
        assertFalse(shows("Crear cuenta"))
        phone.tap("Recuperar acceso con Telegram")
        assertTrue(shows(telegramStep))
    }

    @Test
    fun openTelegramHandsTheLinkToTheSystem() {
        begin("Crear cuenta", "Ana Pérez")
        phone.tap("Abrir Telegram")
        assertEquals(Intent.ACTION_VIEW, phone.intents.single().action)
        assertTrue(phone.intents.single().data.toString().startsWith("https://t.me/"))
    }

    @Test
    fun aWrongCodeIsRejectedAndTheRightOneOpensTheSession() {
        begin("Crear cuenta", "Ana Pérez")
        val code = IdentityServiceStandIn.telegram.getValue(number)
        validate(if (code == "000000") "000001" else "000000")
        assertTrue(shows("La verificación fue rechazada. Revisa el código o recupera el acceso."))
        assertTrue(shows("campo [Código de Telegram]"))
        validate(code)
        listOf("Ana Pérez", "botón [Comprobar acceso de nuevo]", "botón [Cerrar sesión]").forEach { assertTrue(it, shows(it)) }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheCheck() {
        IdentityServiceStandIn.accessSeconds = 2
        try {
            signIn()
        } finally {
            IdentityServiceStandIn.accessSeconds = 900
        }
        val session = Regex("\"sessionId\":\"([^\"]+)\"").find(stored())!!.value
        Thread.sleep(2_100)
        val before = IdentityServiceStandIn.calls.size
        phone.tap("Comprobar acceso de nuevo")
        assertEquals(listOf("POST /api/v1/auth/refresh 200", "GET /api/v1/me 200", "GET /api/v1/bootstrap 200"),
            IdentityServiceStandIn.calls.drop(before))
        assertTrue(session in stored())
        assertTrue(shows("Ana Pérez\n"))
    }

    @Test
    fun anUnansweredStepIsFinishedByRetry() {
        phone.type("Tu nombre completo", "Ana Pérez")
        IdentityServiceStandIn.offline()
        begin("Crear cuenta")
        assertTrue(shows("No pudimos confirmar la operación. Conservamos el paso pendiente; compruébalo antes de iniciar otro."))
        assertTrue(shows("Hay una operación pendiente. La app conserva sus datos para comprobar el resultado."))
        IdentityServiceStandIn.online()
        phone.tap("Reintentar")
        assertTrue(shows(telegramStep))
    }

    @Test
    fun logOutRevokesTheSessionAndKeepsTheDevice() {
        signIn()
        val device = Regex("\"installation\".*\"deviceSecret\":\"[^\"]+\"").find(stored())!!.value
        phone.tap("Cerrar sesión")
        assertTrue(IdentityServiceStandIn.calls.last().endsWith("auth/logout 200"))
        assertTrue(shows("Sesión cerrada.\ncampo [Tu nombre completo]"))
        assertTrue(device in stored())
    }

    @Test
    fun theSessionSurvivesARestartEncryptedAndATamperedRecordStops() {
        signIn()
        phone.restart()
        assertTrue(shows("Ana Pérez\n"))
        assertTrue(IdentityServiceStandIn.calls.last().endsWith("bootstrap 200"))
        assertFalse(raw()!!.contains("installation"))
        val tampered = raw()!!.let { it.dropLast(2) + if (it.endsWith("AA")) "AB" else "AA" }
        preferences().edit().putString("identity-driver", tampered).commit()
        phone.restart()
        assertTrue(shows("No se pudo leer o guardar el acceso protegido."))
        assertFalse(shows("botón"))
    }
}
