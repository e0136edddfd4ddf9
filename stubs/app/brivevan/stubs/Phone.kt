package app.brivevan.stubs

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.brivevan.driver.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the phone, the host's part only: installs the Keystore stand-in, brings the
 * identity service stand-in online and runs MainActivity under Robolectric, then taps, types and
 * reads the screen through Compose's test API as a person would. Each step waits until the app is
 * idle ("Comprobando…" gone).
 */
class Phone(private val compose: ComposeTestRule) {
    private var app: ActivityScenario<MainActivity>? = null

    /** Intents that the app handed to the system, oldest first. */
    val intents = mutableListOf<Intent>()

    init {
        AndroidKeyStoreStandIn.install()
        IdentityServiceStandIn.online()
        start()
    }

    /** Closes the app and starts it again: a new activity and view-model, the same app storage. */
    fun restart() {
        app?.close()
        start()
    }

    fun tap(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
        idle()
    }

    fun type(label: String, value: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
        idle()
    }

    /** What the screen shows: texts, fields (label: value, masked as the app masks it) and buttons. */
    fun screen(): String {
        val lines = mutableListOf<String>()
        fun visit(node: SemanticsNode) {
            val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" / ")
            lines += when {
                SemanticsActions.SetText in node.config ->
                    "campo [$text]: ${node.config.getOrNull(SemanticsProperties.EditableText) ?: ""}"
                SemanticsActions.OnClick in node.config ->
                    "botón [$text]" + if (SemanticsProperties.Disabled in node.config) " (desactivado)" else ""
                else -> text
            }
            node.children.forEach(::visit)
        }
        visit(compose.onRoot().fetchSemanticsNode())
        return lines.filter(String::isNotBlank).joinToString("\n", postfix = "\n")
    }

    private fun start() {
        app = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    private fun idle() {
        compose.waitForIdle()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Comprobando…")).fetchSemanticsNodes().isEmpty() }
        val system = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { system.nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.forEach(intents::add)
    }
}

/**
 * The README's start command runs this: the app on the phone stand-in, driven by lines from
 * standard input (tap TEXT, type LABEL = VALUE, restart, offline, online, quit), printing the
 * screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStandIn {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val phone = Phone(compose)
        print("\n" + phone.screen())
        for (line in generateSequence(::readlnOrNull).map(String::trim).filter(String::isNotEmpty)) {
            println("> $line")
            val seen = phone.intents.size
            val field = line.removePrefix("type ").split(" = ", limit = 2)
            val done = runCatching {
                when {
                    line == "quit" -> return
                    line == "restart" -> phone.restart()
                    line == "offline" -> IdentityServiceStandIn.offline()
                    line == "online" -> IdentityServiceStandIn.online()
                    line.startsWith("tap ") -> phone.tap(line.removePrefix("tap "))
                    line.startsWith("type ") && field.size == 2 -> phone.type(field[0], field[1])
                    else -> error("Órdenes: tap TEXTO, type ETIQUETA = VALOR, restart, offline, online, quit")
                }
            }
            phone.intents.drop(seen).forEach { println("intent ${it.action} ${it.data}") }
            print(done.exceptionOrNull()?.let { "${it.message}\n" } ?: phone.screen())
        }
    }
}
