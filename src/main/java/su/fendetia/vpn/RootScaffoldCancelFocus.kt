/*
 * Waits 150 ms, then requests focus and ignores any failure from that request.
 */
package su.fendetia.vpn

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun rootScaffoldCancelFocus(cancelFocus: FocusRequester) {
    delay(150)
    runCatching { cancelFocus.requestFocus() }
}
