package su.fendetia.vpn

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Цвет состояния: подключение важнее «подключено» (переподключение идёт при connected = true).
private fun glowFor(connected: Boolean, connecting: Boolean): Color = when {
    connecting -> Palette.glowConnecting
    connected -> Palette.glowConnected
    else -> Palette.glowDisconnected
}

private fun fillFor(connected: Boolean, connecting: Boolean): Color = when {
    connecting -> Palette.fillConnecting
    connected -> Palette.fillConnected
    else -> Palette.fillDisconnected
}

/**
 * Круглая кнопка подключения: глобус, лучи при переходе в «подключено», таймер, флаг и имя
 * сервера. Без сервера — приглушённый вид, но нажатие всё равно уходит в onClick.
 */
@Composable
fun PowerButton(
    connected: Boolean,
    connecting: Boolean,
    timer: String,
    flag: String,
    name: String,
    hasServer: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit
) {
    val glow by animateColorAsState(glowFor(connected, connecting), tween(400), label = "powerGlow")
    val fill by animateColorAsState(fillFor(connected, connecting), tween(400), label = "powerFill")
    val burst = rememberGlobeBurst(connected)
    val inter = InterFontFamily
    Box(
        modifier = Modifier.size(240.dp).alpha(if (hasServer) 1f else 0.55f),
        contentAlignment = Alignment.Center
    ) {
        // Ореол и лучи — по размеру внешнего бокса, кольцо лучей стартует у края кнопки.
        Box(Modifier.size(220.dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(glow.copy(alpha = 0.28f), Color.Transparent))))
        ConnectRays(burst, glow, Modifier.fillMaxSize())
        Box(
            modifier = Modifier
                .size(170.dp)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(fill, fill.copy(alpha = 0.75f))))
                .border(2.dp, glow.copy(alpha = 0.8f), CircleShape)
                .dpadFocus(CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            GlobeCanvas(tint = glow, active = connecting, burst = burst, modifier = Modifier.fillMaxSize().padding(12.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (flag.isNotEmpty()) Text(flag, fontSize = 22.sp)
                if (connected && !connecting) {
                    Text(timer, color = Palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
                } else {
                    Icon(Icons.Filled.PowerSettingsNew, contentDescription = "Подключение",
                        tint = Palette.textPrimary, modifier = Modifier.size(40.dp))
                }
                Text(
                    text = if (hasServer) name else "Нет сервера",
                    color = Palette.textPrimary.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                    fontFamily = inter,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 130.dp)
                )
            }
        }
    }
}

/** Бледный логотип на фоне; смещается за наклоном телефона (акселерометр). */
@Composable
fun BrandWatermark(connected: Boolean, connecting: Boolean) {
    val ctx = LocalContext.current
    val tilt = remember { mutableStateOf(0f to 0f) }
    DisposableEffect(ctx) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Нет датчика (ТВ, эмулятор) — без наклона.
        if (sm == null || accel == null) return@DisposableEffect MotionTiltNoOpDisposable()
        val listener = MotionTiltListener(tilt)
        sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
        MotionTiltSensorDisposable(sm, listener)
    }
    val fade by animateFloatAsState(
        when { connecting -> 0.06f; connected -> 0.08f; else -> 0.04f },
        tween(600), label = "watermarkAlpha"
    )
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = null,
            modifier = Modifier
                .size(320.dp)
                .graphicsLayer {
                    // Наклон вправо — логотип уходит влево (параллакс), не больше ~40 dp.
                    val (x, y) = tilt.value
                    translationX = -x.coerceIn(-1f, 1f) * 40.dp.toPx()
                    translationY = y.coerceIn(-1f, 1f) * 40.dp.toPx()
                    alpha = fade
                }
        )
    }
}

/** Плашка состояния под кнопкой: точка цвета состояния + текст. */
@Composable
fun StatusPill(connected: Boolean, connecting: Boolean) {
    val color = glowFor(connected, connecting)
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, color.copy(alpha = 0.35f), shape)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(8.dp))
        Text(
            text = when { connecting -> "Подключаемся…"; connected -> "Подключено"; else -> "Не подключено" },
            color = Palette.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = InterFontFamily
        )
    }
}

/** Карточка выбранной локации; нажатие открывает шторку «Локации». */
@Composable
fun LocationCard(selected: Server?, showAutoBadge: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, shape)
            .dpadFocus(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(selected?.countryFlag ?: "🌐", fontSize = 24.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Локация", color = Palette.textSecondary, fontSize = 11.sp)
            Text(
                text = selected?.displayName ?: "Выберите сервер",
                color = Palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = InterFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (showAutoBadge) {
            Text(
                text = "Авто",
                color = Palette.textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Palette.accent.copy(alpha = 0.35f))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
            Spacer(Modifier.width(6.dp))
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null,
            tint = Palette.textSecondary, modifier = Modifier.size(20.dp))
    }
}

/**
 * Полоса сессии: время подключения и трафик. HomeScreen передаёт сюда subUsed / subTotal
 * (байты) — показываем «использовано / всего»; всего 0 — без лимита (∞).
 */
@Composable
fun SessionStrip(connected: Boolean, timer: String, usedBytes: Long, totalBytes: Long) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, shape)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StripCell("Время", timer, if (connected) Palette.glowConnected else Palette.textPrimary, Modifier.weight(1f))
        Box(Modifier.width(1.dp).height(30.dp).background(Palette.cardBorder))
        val total = if (totalBytes > 0) AccountKey.formatTraffic(totalBytes) else "∞"
        StripCell("Трафик", "${AccountKey.formatTraffic(usedBytes)} / $total", Palette.textPrimary, Modifier.weight(1f))
    }
}

@Composable
private fun StripCell(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier.padding(horizontal = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Palette.textSecondary, fontSize = 11.sp)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            fontFamily = InterFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Маленькая кнопка-чип: иконка + текст. */
@Composable
fun SmallChip(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, shape)
            .dpadFocus(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = Palette.accentStat, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Текст срока: истёк (меньше нуля секунд) — «Подписка истекла», иначе дни, а в последние сутки —
 * часы (не меньше 1). Оба значения — epoch-секунды.
 */
internal fun expiryText(expireSec: Long, nowSec: Long): String {
    val left = expireSec - nowSec
    if (left < 0) return "Подписка истекла"
    val days = left / 86_400
    return if (days >= 1) "Подписка активна ещё $days дн."
    else "Подписка активна ещё ${(left / 3600).coerceAtLeast(1)} ч."
}

/** Баннер срока ключа аккаунта; нажатие и «Продлить» — продление. */
@Composable
fun ExpiryBanner(key: AccountKey, onRenew: () -> Unit) {
    ExpiryCard(expireSec = key.expire, onClick = onRenew, onRenew = onRenew)
}

/** Баннер срока подписки (subExpire, epoch-секунды); нажатие открывает настройки. */
@Composable
fun SubExpiryBanner(subExpire: Long, onOpenSettings: () -> Unit, onRenew: () -> Unit) {
    ExpiryCard(expireSec = subExpire, onClick = onOpenSettings, onRenew = onRenew)
}

@Composable
private fun ExpiryCard(expireSec: Long, onClick: () -> Unit, onRenew: () -> Unit) {
    val now = System.currentTimeMillis() / 1000
    val expired = expireSec < now
    val tint = if (expired) Palette.danger else Palette.accent
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, tint.copy(alpha = 0.35f), shape)
            .dpadFocus(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(if (expired) Icons.Filled.Warning else Icons.Filled.Schedule, contentDescription = null,
            tint = if (expired) Palette.danger else Palette.accentStat, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(expiryText(expireSec, now), color = Palette.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            if (!expired) {
                val date = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(expireSec * 1000))
                Text("до $date", color = Palette.textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        val btn = RoundedCornerShape(12.dp)
        Text(
            text = "Продлить",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(btn)
                .background(Palette.accent)
                .dpadFocus(btn)
                .clickable(onClick = onRenew)
                .padding(horizontal = 12.dp, vertical = 7.dp)
        )
    }
}
