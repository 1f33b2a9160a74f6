/*
 * A DisposableEffectResult that unregisters the given MotionTiltListener from the SensorManager
 * when dispose() runs.
 */
package su.fendetia.vpn

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class MotionTiltSensorDisposable(
    private val sensorManager: SensorManager,
    private val listener: MotionTiltListener,
) : DisposableEffectResult {
    override fun dispose() = sensorManager.unregisterListener(listener)
}
