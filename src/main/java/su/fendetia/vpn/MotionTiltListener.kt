package su.fendetia.vpn

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class MotionTiltListener(
    private val baseX: Ref.ObjectRef<Float?>,
    private val baseY: Ref.ObjectRef<Float?>,
    private val smoothX: Ref.FloatRef,
    private val smoothY: Ref.FloatRef,
    private val tilt: MutableState<Pair<Float, Float>>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Divides by gravity, so 1.0 on an axis means full gravity along it.
        val gx = event.values[0] / 9.8f
        val gy = event.values[1] / 9.8f
        // The first reading becomes the zero point, so tilt is measured against the starting pose.
        if (baseX.element == null) { baseX.element = gx; baseY.element = gy }
        // Smoothing keeps 60% of the old value and adds 40% of the new offset. For example, old 0
        // and offset 0.5 give 0.2.
        smoothX.element = smoothX.element * 0.6f + 0.4f * (gx - (baseX.element ?: 0f))
        smoothY.element = smoothY.element * 0.6f + 0.4f * (gy - (baseY.element ?: 0f))
        tilt.value = smoothX.element to smoothY.element
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
