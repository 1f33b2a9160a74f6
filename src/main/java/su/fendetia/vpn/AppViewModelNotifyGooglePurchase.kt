package su.fendetia.vpn

import kotlinx.coroutines.delay

/** Reports a Google Play purchase to the backend, then refreshes the profile after a short delay. */
internal suspend fun AppViewModel.notifyGooglePurchase(uid: Int, token: String, productId: String) {
    // Exceptions are not caught here; a failed report skips the refresh and propagates.
    AccountApi.notifyGooglePlay(uid, token, productId)
    delay(1500)
    refreshProfile(uid)
}
