/*
 * Renders a Compose sign-up, login and Telegram-recovery form whose visible controls are chosen by
 * the phase of an IdentityView. The activity collects the view-model's state and busy flows and
 * passes them into IdentityScreen together with the view-model's begin, verify, retry and logout
 * methods. User actions leave the screen only through those callbacks, and the updated state comes
 * back through the flows to redraw it. Name, phone and code live only in the screen's local state.
 * While busy, every button and text field is disabled and a progress bar shows.
 */
package app.brivevan.production.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.brivevan.production.IdentityPhase
import app.brivevan.production.IdentityPurpose
import app.brivevan.production.IdentityRole
import app.brivevan.production.IdentityView

import java.time.Instant

/**
 * Picks one branch of the when block per composition, in order: session, pending operation,
 * storage error, code entry, then the form as the fallback. The telegram callback receives the URL
 * from view.telegramUrl.
 */
@Composable
private fun IdentityScreen(
    role: IdentityRole,
    view: IdentityView,
    busy: Boolean,
    begin: (IdentityPurpose, String, String) -> Unit,
    verify: (String) -> Unit,
    retry: () -> Unit,
    logout: () -> Unit,
    telegram: (String) -> Unit
) {
    // These values use remember, not rememberSaveable, so they survive recomposition but are lost
    // when the activity is recreated.
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var recoveryMode by remember { mutableStateOf(false) }
    // Every phase change drops the typed code and leaves recovery mode, so a recovery that reaches
    // CODE shows the code entry; an established session also resets the form.
    LaunchedEffect(view.phase) {
        code = ""
        recoveryMode = false
        if (view.phase == IdentityPhase.SESSION) {
            fullName = ""
            phone = ""
        }
    }
    // Only a present expiresAt that is now or earlier counts as expired; a null expiresAt gives
    // false. Instant.now() is read only when the screen recomposes, so the deadline passing does
    // not redraw the screen by itself.
    val expired = view.expiresAt?.let { !it.isAfter(Instant.now()) } == true
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            if (role == IdentityRole.CUSTOMER) "Brivevan Cliente" else "Brivevan Conductor",
            style = MaterialTheme.typography.headlineLarge
        )
        Text("Acceso a tu cuenta", style = MaterialTheme.typography.titleLarge)
        Text(
            "Puedes crear tu cuenta o recuperar el acceso con Telegram. " +
                "Los viajes y pagos todavía no están disponibles."
        )
        if (view.message.isNotBlank()) Text(view.message)
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("Comprobando…")
        }
        when {
            view.phase == IdentityPhase.SESSION -> {
                view.fullName?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                Button(onClick = retry, enabled = !busy) {
                    Text("Comprobar acceso de nuevo")
                }
                OutlinedButton(onClick = logout, enabled = !busy) {
                    Text("Cerrar sesión")
                }
            }
            // && binds tighter than ||, so a challenge counts as pending only while it is
            // unexpired, but refresh and logout always count as pending. An expired
            // CHALLENGE_PENDING falls through to the form branch.
            view.phase == IdentityPhase.CHALLENGE_PENDING && !expired ||
                view.phase in setOf(IdentityPhase.REFRESH_PENDING, IdentityPhase.LOGOUT_PENDING) -> {
                Text(
                    "Hay una operación pendiente. La app conserva sus datos para comprobar el resultado."
                )
                Button(onClick = retry, enabled = !busy) {
                    Text("Reintentar")
                }
            }
            // A storage error shows only the heading texts and view.message above.
            view.phase == IdentityPhase.STORAGE_ERROR -> Unit
            // Code entry is skipped once the link has expired or the user has asked for recovery;
            // both cases fall through to the form branch.
            view.phase in setOf(IdentityPhase.CODE, IdentityPhase.VERIFY_PENDING) &&
                !recoveryMode && !expired -> {
                Text(
                    "Abre Telegram, pulsa Iniciar y después Compartir mi contacto. " +
                        "Introduce aquí el código recibido."
                )
                view.telegramUrl?.let { url ->
                    Button(onClick = { telegram(url) }, enabled = !busy) {
                        Text("Abrir Telegram")
                    }
                }
                Text("El enlace y el código duran cinco minutos. No compartas el código con otras personas.")
                OutlinedTextField(
                    value = code,
                    onValueChange = { value ->
                        if (value.length <= 6 && value.all(Char::isDigit)) code = value
                    },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text("Código de Telegram") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        autoCorrectEnabled = false
                    )
                )
                Button(
                    enabled = !busy && code.length == 6,
                    onClick = { val sent = code; code = ""; verify(sent) }
                ) {
                    Text("Validar código")
                }
                // Recovery mode is offered only while a verification is pending. Setting it moves
                // the screen to the form branch with only the phone field and the recovery button.
                // The phase-change effect above turns it off again.
                if (view.phase == IdentityPhase.VERIFY_PENDING) {
                    OutlinedButton(onClick = { recoveryMode = true }, enabled = !busy) {
                        Text("El código se perdió o aparece incorrecto")
                    }
                }
            }
            else -> {
                // The fallback branch is reached for an expired challenge or code, for
                // RECOVERY_REQUIRED, for recovery mode, and for every other phase not matched
                // above.
                if (expired) {
                    Text("El enlace caducó. Solicita uno nuevo cuando tengas Telegram disponible.")
                }
                // In recovery mode, RECOVERY_REQUIRED and VERIFY_PENDING, the name field and the
                // create and login buttons are hidden. This leaves the phone field and the
                // recovery button as the only inputs.
                if (!recoveryMode && view.phase !in
                    setOf(IdentityPhase.RECOVERY_REQUIRED, IdentityPhase.VERIFY_PENDING)
                ) {
                    OutlinedTextField(
                        value = fullName,
                        onValueChange = { fullName = it.take(80) },
                        enabled = !busy,
                        singleLine = true,
                        label = { Text("Tu nombre completo") }
                    )
                }
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.take(16) },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text("Teléfono móvil") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                if (!recoveryMode &&
                    view.phase !in setOf(IdentityPhase.RECOVERY_REQUIRED, IdentityPhase.VERIFY_PENDING)
                ) {
                    Button(
                        enabled = !busy,
                        onClick = { begin(IdentityPurpose.REGISTER, fullName, phone) }
                    ) {
                        Text("Crear cuenta")
                    }
                    OutlinedButton(
                        enabled = !busy,
                        onClick = { begin(IdentityPurpose.LOGIN, "", phone) }
                    ) {
                        Text("Ya tengo cuenta")
                    }
                }
                OutlinedButton(
                    enabled = !busy,
                    onClick = { begin(IdentityPurpose.RECOVER, "", phone) }
                ) {
                    Text("Recuperar acceso con Telegram")
                }
            }
        }
    }
}

/**
 * The identity screen of one app build; a subclass only sets the role. The view-model comes from
 * a factory, so it outlives a recreation, and each resume checks the stored session again.
 */
abstract class ProductionIdentityActivity : ComponentActivity() {
    abstract val identityRole: IdentityRole

    /**
     * The factory lambda runs on the first access to model, which happens inside setContent. The
     * subclass's identityRole is read then, and the role is fixed for the view-model's lifetime.
     */
    private val model: ProductionViewModel by viewModels {
        viewModelFactory { initializer { ProductionViewModel(application, identityRole) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsStateWithLifecycle stops collecting while the activity is below STARTED,
            // and it picks up the latest values when the activity becomes visible again.
            val view by model.state.collectAsStateWithLifecycle()
            val busy by model.busy.collectAsStateWithLifecycle()
            IdentityScreen(
                identityRole, view, busy, model::begin, model::verify, model::retry, model::logout
            ) { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs when the user comes back from Telegram, so the result of sharing the
        // contact is checked without the user pressing a button.
        model.resume()
    }
}
