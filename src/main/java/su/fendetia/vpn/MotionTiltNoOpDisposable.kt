/*
 * A DisposableEffectResult whose dispose() does nothing.
 */
package su.fendetia.vpn

import androidx.compose.runtime.DisposableEffectResult

class MotionTiltNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
