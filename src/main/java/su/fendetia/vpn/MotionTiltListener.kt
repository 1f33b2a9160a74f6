/*
 * Turns the first two sensor values, divided by 9.8, into an offset from the first reading
 * received, smooths it exponentially with a 0.6/0.4 blend, and publishes the pair to a Compose
 * state on every event.
 */
package su.fendetia.vpn

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState

class MotionTiltListener(
    private val tilt: MutableState<Pair<Float, Float>>,
) : SensorEventListener {
    private var baseX: Float? = null
    private var baseY: Float? = null
    private var smoothX = 0f
    private var smoothY = 0f

    override fun onSensorChanged(event: SensorEvent) {
        val gx = event.values[0] / 9.8f
        val gy = event.values[1] / 9.8f
        // The first event fixes the baseline, so that event's offset is 0.
        if (baseX == null) { baseX = gx; baseY = gy }
        smoothX = smoothX * 0.6f + 0.4f * (gx - (baseX ?: 0f))
        smoothY = smoothY * 0.6f + 0.4f * (gy - (baseY ?: 0f))
        tilt.value = smoothX to smoothY
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
