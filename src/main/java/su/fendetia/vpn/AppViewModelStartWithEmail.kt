/*
 * Begins email login with no password; a password_required status stops early with the email saved
 * and passwordRequired set, and any other status goes to applyStart.
 */
package su.fendetia.vpn

/** Starts login by email; if password-protected, switches to password prompt. */
internal suspend fun AppViewModel.startWithEmail(email: String) {
    try {
        // A null password is sent here; continueWithPassword makes the same call with one.
        val start = AccountApi.appStart(email, null)
        if (start.status == "password_required") {
            saveEmail(email)
            upd { it.copy(loading = false, passwordRequired = true, pendingEmail = email) }
            // Returns early so applyStart never sees a response that only asks for a password.
            return
        }
        applyStart(start, email)
        upd { it.copy(loading = false) }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        OneKeyVpnService.appendLog("[app-error] startWithEmail: ${e.message}")
        upd { it.copy(loading = false, error = e.message ?: "Ошибка") }
    }
}
