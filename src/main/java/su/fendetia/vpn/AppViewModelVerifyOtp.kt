/*
 * Exchanges the OTP for a subscription, downloads its servers, saves them with the subscription
 * and marks the state authenticated with bestOf's pick selected.
 */
package su.fendetia.vpn

/** Verifies the OTP code and loads the subscription returned for it. */
internal suspend fun AppViewModel.verifyOtp(email: String, digits: String) {
    try {
        // The device id goes with the code; a blank reply means no subscription was issued.
        val sub = AccountApi.otpVerify(email, digits, SubscriptionParser.deviceId)
        if (sub.isBlank()) {
            upd { it.copy(loading = false, error = "Сервер не вернул подписку") }
            return
        }
        val servers = SubscriptionParser.fetch(sub)
        // Runs before the empty check, so it also runs when the subscription yields no servers.
        applySubInfo()
        if (servers.isEmpty()) {
            upd { it.copy(loading = false, error = "Подписка пустая") }
            return
        }
        saveServers(servers)
        prefs.edit().putString("trial_sub_url", sub).apply()
        val auto = bestOf(servers)
        upd { it.copy(loading = false, authenticated = true, servers = servers, selected = auto, error = "") }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        OneKeyVpnService.appendLog("[app-error] verifyOtp: ${e.message}")
        upd { it.copy(loading = false, error = e.message ?: "Неверный код") }
    }
}
