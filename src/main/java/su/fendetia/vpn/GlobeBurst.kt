/*
 * Draws an animated globe in Compose and a brief burst of rings around it. rememberGlobeBurst()
 * watches active and stamps the time of each false-to-true edge. A polling loop turns the time
 * since that stamp into GlobeBurst.extend and advances GlobeBurst.angle. GlobeCanvas() draws
 * drawGlobe() with its own infinite spin and fades the grid lines by extend. ConnectRays() reads
 * the same burst object to draw enlarging latitude, meridian and outline rings. The two canvases
 * share only that GlobeBurst instance.
 */
package su.fendetia.vpn

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Состояние анимации глобуса. */
class GlobeBurst {
    /**
     * Ranges from 0 to 1 and peaks mid-burst; it is reset to 0 once the burst ends.
     */
    var extend by mutableFloatStateOf(0f)
    /**
     * In degrees, kept within 0 to 360 by the modulo in the loop.
     */
    var angle by mutableFloatStateOf(0f)
}

// При каждом переходе в «подключено» вокруг глобуса ненадолго появляются
// кольцевые лучи и гаснут. Во время подключения глобус крутится быстрее
// (оборот за 9 с вместо 40 с).

@Composable
fun rememberGlobeBurst(active: Boolean): GlobeBurst {
    // Remembered per composition, so the same instance keeps being mutated across recompositions.
    val burst = remember { GlobeBurst() }
    // 0 means no burst has happened yet; this is read by the loop as infinitely long ago.
    val burstAtNs = remember { mutableLongStateOf(0L) }

    // Фронт «подключено»: взлёт запускает только он.
    val prevActive = remember { mutableStateOf(active) }
    LaunchedEffect(active) {
        if (active && !prevActive.value) burstAtNs.longValue = System.nanoTime()
        prevActive.value = active
    }

    // Фаза взлёта extend ∈ 0..1 (sin-кривая) плюс рост угла вращения, пока
    // лучи не погасли; после этого угол остаётся в последнем положении.
    LaunchedEffect(Unit) {
        var lastFrame = System.nanoTime()
        while (isActive) {
            val now = System.nanoTime()
            // dt is clamped to 0–0.1 s so a long pause (for example, the 100 ms idle poll) can't
            // jump the angle by much.
            val dt = ((now - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.1f)
            lastFrame = now
            val burstAt = burstAtNs.longValue
            val tb = if (burstAt == 0L) Float.MAX_VALUE else (now - burstAt) / 1_000_000_000f
            // When idle, the loop polls every 100 ms, and extend is written only if it isn't
            // already 0, avoiding needless state writes.
            if (tb >= BURST_SECONDS) {
                if (burst.extend != 0f) burst.extend = 0f
                delay(100)
            } else {
                val t = tb / BURST_SECONDS
                // For example, at tb = 0.4 s, t = 0.25 gives extend ≈ 0.707 and a speed of 765°/s;
                // a 16 ms frame then adds about 12.2°.
                burst.extend = sin(t * Math.PI.toFloat())
                // Скорость вращения линейно падает от 990°/с до 90°/с за время взлёта.
                val speed = 90f + (1f - t) * 900f
                burst.angle = (burst.angle + speed * dt) % 360f
                delay(16)
            }
        }
    }
    return burst
}

/** Кольцевые лучи вокруг центра, видимые во время взлёта. */
@Composable
fun ConnectRays(burst: GlobeBurst, tint: Color, modifier: Modifier = Modifier) {
    val t = burst.extend
    val angle = burst.angle
    // Near-zero extend skips the canvas entirely.
    if (t <= 0.004f) return
    Canvas(modifier) {
        val rUnit = this.size.minDimension
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        // rUnit is the full min dimension, so the ring radius grows from 0.355 to about 0.504 of
        // it as t reaches 1.
        val rRing = rUnit * 0.355f * (1f + 0.42f * t)
        val stroke = Stroke(width = rUnit * 0.009f)
        // Five flattened ellipses at z = -0.68 to 0.68; width follows the sphere, e.g. z = 0.68
        // gives rr ≈ 0.733·rRing.
        for (i in -2..2) {
            val z = i * 0.34f
            val y = cy + rRing * z
            val rr = sqrt(1f - z * z) * rRing
            if (rr > 0f) drawOval(
                color = tint.copy(alpha = (if (i == 0) 0.34f else 0.20f) * t),
                topLeft = Offset(cx - rr, y - rRing * 0.10f),
                size = Size(rr * 2f, rRing * 0.20f),
                style = stroke,
            )
        }
        val n = 6
        val phase = angle * DEG_TO_RAD
        // Phases step π/6 over a half turn only, since |cos| repeats every π; ellipses narrower
        // than 4% of the radius are skipped.
        for (j in 0 until n) {
            val px = cos(phase + j * (Math.PI.toFloat() / n))
            val w = rRing * abs(px)
            if (w < rRing * 0.04f) continue
            drawOval(
                color = tint.copy(alpha = (0.10f + abs(px) * 0.26f) * t),
                topLeft = Offset(cx - w, cy - rRing),
                size = Size(w * 2f, rRing * 2f),
                style = stroke,
            )
        }
        drawCircle(
            color = tint.copy(alpha = 0.30f * t),
            radius = rRing,
            center = Offset(cx, cy),
            style = stroke,
        )
    }
}

/** Вращающийся глобус: контур сферы, материки по точкам lat/lon,
 *  линии широт и долгот. */
@Composable
fun GlobeCanvas(
    tint: Color,
    active: Boolean,
    burst: GlobeBurst,
    modifier: Modifier = Modifier,
) {
    // spin runs 0..2π in radians; drawGlobe() converts it to degrees for the continents but uses
    // it directly for the meridians.
    val tr = rememberInfiniteTransition(label = "globe")
    // Полный оборот за 9 с при подключении, за 40 с без него.
    val spin by tr.animateFloat(
        0f, 2f * Math.PI.toFloat(),
        infiniteRepeatable(tween(if (active) 9_000 else 40_000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )
    // The draw lambda reads burst.extend, so each burst change redraws the globe with faded grid
    // lines.
    Canvas(modifier) { drawGlobe(burst, tint, spin) }
}

// Контуры материков: пары (широта, долгота) в градусах.
private val CONTINENTS: List<List<Pair<Float, Float>>> = listOf(
    // Eurasia
    listOf(
        36f to -9f, 43f to -9f, 48f to -4f, 51f to 3f, 58f to 6f, 62f to 16f, 66f to 22f, 70f to 29f,
        68f to 40f, 72f to 60f, 76f to 85f, 73f to 110f, 68f to 130f, 60f to 142f, 52f to 158f,
        44f to 140f, 39f to 127f, 31f to 122f, 22f to 114f, 10f to 105f, 8f to 98f, 16f to 95f,
        22f to 90f, 21f to 72f, 25f to 62f, 20f to 58f, 13f to 45f, 30f to 35f, 36f to 36f,
        41f to 29f, 38f to 24f, 42f to 19f, 45f to 13f, 44f to 8f, 43f to 3f,
    ),
    // Africa
    listOf(
        37f to -6f, 33f to 11f, 31f to 25f, 31f to 33f, 12f to 43f, 11f to 51f, -1f to 42f,
        -16f to 40f, -26f to 33f, -34f to 26f, -34f to 18f, -23f to 14f, -6f to 12f, 4f to 9f,
        6f to -1f, 5f to -8f, 10f to -15f, 15f to -17f, 21f to -17f, 28f to -13f, 35f to -6f,
    ),
    // North America
    listOf(
        70f to -160f, 70f to -140f, 60f to -139f, 49f to -125f, 40f to -124f, 32f to -117f,
        23f to -110f, 20f to -97f, 21f to -87f, 30f to -84f, 25f to -80f, 35f to -76f, 45f to -67f,
        52f to -56f, 60f to -64f, 66f to -62f, 72f to -80f, 74f to -95f, 70f to -125f,
    ),
    // South America
    listOf(
        12f to -72f, 10f to -62f, 5f to -52f, -2f to -44f, -8f to -35f, -23f to -41f, -33f to -53f,
        -40f to -62f, -52f to -69f, -46f to -74f, -33f to -72f, -18f to -70f, -5f to -81f,
        2f to -79f, 11f to -75f,
    ),
    // Australia
    listOf(
        -11f to 131f, -12f to 142f, -20f to 149f, -28f to 154f, -38f to 146f, -35f to 138f,
        -32f to 131f, -34f to 116f, -22f to 114f, -15f to 125f,
    ),
)

/**
 * Multiplying degrees by this gives radians.
 */
private const val DEG_TO_RAD = Math.PI.toFloat() / 180f
/**
 * Burst length in seconds: extend rises from 0 to 1 at 0.8 s and returns to 0 at 1.6 s.
 */
private const val BURST_SECONDS = 1.6f

private fun DrawScope.drawGlobe(burst: GlobeBurst, tint: Color, spin: Float) {
    // r is half the min dimension, so the sphere just fits the canvas.
    val r = this.size.minDimension / 2f
    val cx = this.size.width / 2f
    val cy = this.size.height / 2f
    val stroke = Stroke(width = r * 0.018f)
    // Во время взлёта линии широт и долгот глобуса гаснут.
    val gridAlpha = 1f - burst.extend

    drawCircle(tint.copy(alpha = 0.45f), r, Offset(cx, cy), style = stroke)

    // Subtracting the yaw from each longitude turns the globe; the projection is orthographic,
    // with z > 0 facing the viewer.
    val yawDeg = spin * (180f / Math.PI.toFloat())
    for (poly in CONTINENTS) {
        val path = Path()
        var frontCount = 0
        poly.forEachIndexed { idx, (lat, lon) ->
            val latR = lat * DEG_TO_RAD
            val lonR = (lon - yawDeg) * DEG_TO_RAD
            val cosLat = cos(latR)
            val sinLat = sin(latR)
            val cosLon = cos(lonR)
            val sinLon = sin(lonR)
            val x = cosLat * sinLon
            val zUnit = cosLat * cosLon
            val y = sinLat
            val px: Float
            val py: Float
            if (zUnit > 0f) {
                frontCount++
                px = cx + x * r
                py = cy - y * r
            } else {
                // Вершины с обратной стороны прижимаются к силуэту сферы.
                val hyp = sqrt(x * x + y * y).coerceAtLeast(0.0001f)
                px = cx + x * r / hyp
                py = cy - y * r / hyp
            }
            if (idx == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        // A polygon reaches full alpha once 12% of its vertices face front; e.g. 1 of Australia's
        // 10 gives 0.1/0.12 ≈ 0.83, and none skips drawing.
        val fillFront = (frontCount.toFloat() / poly.size / 0.12f).coerceIn(0f, 1f)
        if (fillFront > 0.01f) {
            drawPath(path, tint.copy(alpha = 0.20f * fillFront))
            drawPath(path, tint.copy(alpha = 0.42f * fillFront), style = Stroke(width = r * 0.012f))
        }
    }

    // Same latitude layout as ConnectRays(), on the sphere radius and faded by gridAlpha.
    for (i in -2..2) {
        val z = i * 0.34f
        val y = cy + r * 0.34f * i
        val a = sqrt(1f - z * z) * r
        if (a <= 0f) continue
        drawOval(tint.copy(alpha = (if (i == 0) 0.34f else 0.20f) * gridAlpha), Offset(cx - a, y - r * 0.10f), Size(a * 2f, r * 0.20f), style = stroke)
    }
    val n = 6
    // Meridians turn with spin; the ones narrower than 4% of r are skipped.
    for (i in 0 until n) {
        val phase = spin + (Math.PI.toFloat() / n) * i
        val rx = cos(phase)
        val w = abs(rx) * r
        if (w < r * 0.04f) continue
        drawOval(tint.copy(alpha = (0.10f + abs(rx) * 0.22f) * gridAlpha), Offset(cx - w, cy - r), Size(w * 2f, r * 2f), style = stroke)
    }
}
