/*
 * Sends the email and password to the start call, hands the response to applyStart and clears
 * loading; any other failure is logged and becomes the state error.
 */
package su.fendetia.vpn

/** Continues login by email with a password. */
internal suspend fun AppViewModel.continueWithPassword(email: String, password: String) {
    try {
        val start = AccountApi.appStart(email, password)
        applyStart(start, email)
        upd { it.copy(loading = false) }
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation still propagates instead of being turned into an
        // error message.
        if (e is kotlinx.coroutines.CancellationException) throw e
        OneKeyVpnService.appendLog("[app-error] continueWithPassword: ${e.message}")
        upd { it.copy(loading = false, error = e.message ?: "Ошибка") }
    }
}
