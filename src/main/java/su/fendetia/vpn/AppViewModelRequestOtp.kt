/*
 * Asks the backend to send an OTP for the email; on success it stores the email in prefs and sets
 * otpSent and pendingEmail.
 */
package su.fendetia.vpn

/** Requests an OTP code for email login. */
internal suspend fun AppViewModel.requestOtp(email: String) {
    try {
        AccountApi.otpRequest(email)
        // Saved only after the request succeeds, so a failed request leaves the stored email as it
        // was.
        prefs.edit().putString("email", email).apply()
        // The empty error string clears any message left by an earlier attempt.
        upd { it.copy(loading = false, otpSent = true, pendingEmail = email, error = "") }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        OneKeyVpnService.appendLog("[app-error] requestOtp: ${e.message}")
        upd { it.copy(loading = false, error = e.message ?: "Не удалось отправить код") }
    }
}
