package app.brivevan.production.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * INTERNAL symbol. Do not directly use it in your code.
 */
object `ComposableSingletons$ProductionIdentityActivityKt` {
  /**
   * Each lambda is held once in this object, so every use shares the same instance and
   * recomposition can skip it. The RowScope receiver matches the content slot of Material 3
   * buttons.
   */
  internal val `lambda$-1891576586`: @Composable RowScope.() -> Unit = { Text("Entrar") }

  internal val `lambda$1646442740`: @Composable RowScope.() -> Unit = { Text("Crear cuenta") }

  internal val `lambda$-1696002269`: @Composable RowScope.() -> Unit = { Text("Recuperar acceso") }

  /**
   * No receiver here, matching the label slot of a Material 3 text field.
   */
  internal val `lambda$-244807395`: @Composable () -> Unit = { Text("Nombre") }

  internal val `lambda$1127253963`: @Composable () -> Unit = { Text("Teléfono de Telegram, incluido + y país") }

  internal val `lambda$847365826`: @Composable () -> Unit = { Text("Código de seis dígitos") }

  internal val `lambda$-1591279208`: @Composable RowScope.() -> Unit = { Text("Verificar código") }

  internal val `lambda$-736798987`: @Composable RowScope.() -> Unit = { Text("Recuperar acceso") }

  internal val `lambda$1865293242`: @Composable RowScope.() -> Unit = { Text("Abrir Telegram") }

  internal val `lambda$-1457659618`: @Composable RowScope.() -> Unit = { Text("Comprobar operación pendiente") }

  internal val `lambda$-1105981001`: @Composable RowScope.() -> Unit = { Text("Cerrar sesión") }

  internal val `lambda$1112082485`: @Composable RowScope.() -> Unit = { Text("Comprobar acceso") }
}
