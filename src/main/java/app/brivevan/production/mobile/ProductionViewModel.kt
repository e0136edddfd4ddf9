/*
 * Exposes an identity flow to the UI as two state flows, the current IdentityView and a busy flag,
 * starting at the WELCOME phase. Each public action wraps one IdentitySession call in perform,
 * which runs it off the main thread and publishes the view it returns.
 */
package app.brivevan.production.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brivevan.production.IdentityClient
import app.brivevan.production.IdentityPhase
import app.brivevan.production.IdentityPurpose
import app.brivevan.production.IdentityRole
import app.brivevan.production.IdentitySession
import app.brivevan.production.IdentityView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductionViewModel(
    application: Application,
    role: IdentityRole
) : AndroidViewModel(application) {
    private val session = IdentitySession(
        api = IdentityClient.create(),
        store = ProductionStore(application, role),
        role = role
    )
    private val mutableState = MutableStateFlow(IdentityView(IdentityPhase.WELCOME))
    val state: StateFlow<IdentityView> = mutableState.asStateFlow()

    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    // Runs the action on the IO dispatcher; calls made while one is still running are ignored.
    private fun perform(action: () -> IdentityView) {
        // The flag is set before launching, so a repeat call made before the coroutine starts is
        // still rejected.
        if (mutableBusy.value) return
        mutableBusy.value = true
        viewModelScope.launch {
            try {
                // If action throws, state keeps its previous view, and finally still clears busy.
                mutableState.value = withContext(Dispatchers.IO) { action() }
            } finally {
                mutableBusy.value = false
            }
        }
    }

    fun resume() = perform { session.resume() }
    fun begin(purpose: IdentityPurpose, name: String, phone: String) =
        perform { session.begin(purpose, name.trim(), phone.trim()) }
    fun verify(code: String) = perform { session.verify(code) }
    fun retry() = perform { session.retry() }
    fun logout() = perform { session.logout() }
}
