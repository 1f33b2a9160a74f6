/*
 * Draws the VPN app's main screen from a UiState snapshot. It works out the expiry window, a
 * per-second connection timer and whether the device is a TV, then lays out the same building
 * blocks in two ways: two columns on TV, one scrolling column on phones. Every user action goes
 * back to the caller through the lambdas; the screen itself keeps only the elapsed-seconds state
 * and a focus requester. Helper functions below build the trial link with the device id, open URLs
 * with a toast fallback, and add a D-pad focus border that the get-key controls share.
 */
package su.fendetia.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.isActive

/**
 * All callbacks after onOpenSettings default to no-ops, so callers can omit them. On phones, the
 * get-key buttons open URLs directly and do not call onGetKey or onEnterKey for that purpose.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onToggle: () -> Unit,
    onPickServer: () -> Unit,
    onOpenSettings: () -> Unit,
    onRenew: () -> Unit = {},
    onEnterKey: () -> Unit = {},
    onDismissError: () -> Unit = {},
    onSupport: () -> Unit = {},
    onGetKey: () -> Unit = {}
) {
    // The key counts only when its expire is positive. Otherwise the subscription expiry is used
    // if it is positive, and with neither, expire is null. Example: key expire 0 and subExpire
    // 5000 gives expire 5000.
    val key = state.profile?.primaryKey?.takeIf { it.expire > 0 }
    val expire = key?.expire ?: state.subExpire.takeIf { it > 0 }
    // Epoch seconds, to match expire. It is read only during composition, so expired and
    // expiringSoon refresh only when something recomposes the screen.
    val now = System.currentTimeMillis() / 1000
    val remaining = expire?.let { it - now }
    val expired = remaining != null && remaining < 0
    // The range is inclusive, 0 to 43200 seconds. A remaining of 3600 is expiring soon, -1 is
    // expired, and 43201 is neither. Both flags are false when expire is null.
    val expiringSoon = remaining != null && remaining in 0L..(12 * 3600L)
    // Expired and the last 12 h always show, even when hideExpiryBanner is set. Otherwise the
    // banner shows unless hidden. With no expiry at all it reduces to !hideExpiryBanner, and
    // ExpiryArea then draws nothing.
    val showExpiry = expired || expiringSoon || !state.hideExpiryBanner

    // Connection elapsed timer while connected.
    val elapsed = remember { mutableLongStateOf(0L) }
    // Keyed on both values, so connecting, disconnecting or a new connectedAt cancels the old loop
    // and starts fresh. connectedAt is in milliseconds, because it is subtracted from
    // currentTimeMillis.
    LaunchedEffect(state.connected, state.connectedAt) {
        val started = state.connectedAt
        // When disconnected, or with no start time, the counter drops back to 0 and the effect
        // ends without looping.
        if (!state.connected || started == null) { elapsed.longValue = 0L; return@LaunchedEffect }
        // isActive and the cancellable delay both stop the loop as soon as the keys change or the
        // screen leaves composition. Elapsed is recomputed from the start time on each pass, so it
        // does not drift.
        while (isActive) {
            elapsed.longValue = (System.currentTimeMillis() - started) / 1000
            kotlinx.coroutines.delay(1000)
        }
    }
    // From one hour on, hours are not padded and have no cap. Example: 3725 s is 3725/3600=1,
    // (3725/60)%60=2, 3725%60=5, giving "1:02:05". 125 s gives "02:05".
    val timer = when {
        !state.connected -> "—"
        elapsed.longValue >= 3600 -> "%d:%02d:%02d".format(elapsed.longValue / 3600, (elapsed.longValue / 60) % 60, elapsed.longValue % 60)
        else -> "%02d:%02d".format(elapsed.longValue / 60, elapsed.longValue % 60)
    }
    val selected = state.selected
    // Whether keys exist is judged only by a non-empty server list, not by the key or subscription
    // expiry.
    val hasKeys = state.servers.isNotEmpty()

    // Android TV: D-pad — фокус на кнопке питания.
    val context = LocalContext.current
    // Computed once per context, not on every recomposition.
    val isTv = remember(context) { isTvDevice(context) }
    val powerFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    // Runs again when either flag changes. powerFocus is attached only to the TV PowerButton, and
    // any failure from requestFocus is swallowed so the screen still shows.
    LaunchedEffect(isTv, hasKeys) {
        if (isTv && hasKeys) runCatching { powerFocus.requestFocus() }
    }
    // With no server both strings are empty. The name keeps the text before the first "|",
    // trimmed, so "Paris | 2" becomes "Paris".
    val flag = selected?.countryFlag ?: ""
    val name = selected?.displayName?.substringBefore("|")?.trim() ?: ""

    // The Box stacks the watermark behind the scrolling content column.
    Box(modifier = Modifier.fillMaxSize()) {
        BrandWatermark(connected = state.connected, connecting = state.connecting)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HomeHeader(onEnterKey = onEnterKey, onOpenSettings = onOpenSettings)

            // Both layouts use the same components. TV puts the power button in the left column;
            // the phone stacks everything in one column.
            if (isTv) {
                // ТВ: две колонки — слева кнопка питания, справа баннеры и карточки.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        PowerButton(
                            connected = state.connected,
                            connecting = state.connecting,
                            timer = timer,
                            flag = flag,
                            name = name,
                            hasServer = selected != null,
                            focusRequester = powerFocus,
                            onClick = onToggle
                        )
                        Spacer(Modifier.height(18.dp))
                        StatusPill(connected = state.connected, connecting = state.connecting)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        if (hasKeys) {
                            ExpiryArea(state, key, showExpiry, onOpenSettings, onRenew)
                        } else {
                            // With tv set, NoKeyBanner's click calls its onEnterKey argument,
                            // which here is onGetKey. The onSite lambda is not used in this case.
                            NoKeyBanner(tv = true, onEnterKey = onGetKey, onSite = { openUrl(context, trialUrl(context)) })
                        }
                        ErrorCard(message = state.error, onDismiss = onDismissError)
                        // Инфо-карточки скрыты, пока нет ключа.
                        if (hasKeys) {
                            SubTitleRow(subTitle = state.subTitle)
                            QuickLinksRow(onSupport = onSupport, onRenew = onRenew)
                            LocationCard(selected = selected, showAutoBadge = state.isAuto, onClick = onPickServer)
                            Spacer(Modifier.height(12.dp))
                            SessionStrip(
                                connected = state.connected,
                                timer = timer,
                                usedBytes = state.subUsed,
                                totalBytes = state.subTotal
                            )
                            DeviceIdLine(context)
                        } else {
                            // On TV both buttons go to the caller's callbacks, unlike the phone
                            // branch, which opens URLs itself.
                            GetKeyButtons(tv = true, onPrimary = onGetKey, onEnterKey = onEnterKey)
                        }
                    }
                }
            } else {
                // Phone-layout.
                if (hasKeys) {
                    ExpiryArea(state, key, showExpiry, onOpenSettings, onRenew)
                } else {
                    // On the phone, the banner's click runs onSite, which opens the trial page
                    // carrying this device's id.
                    NoKeyBanner(tv = false, onEnterKey = onGetKey, onSite = { openUrl(context, trialUrl(context)) })
                }
                Spacer(Modifier.weight(1f))
                PowerButton(
                    connected = state.connected,
                    connecting = state.connecting,
                    timer = timer,
                    flag = flag,
                    name = name,
                    hasServer = selected != null,
                    onClick = onToggle
                )
                Spacer(Modifier.height(18.dp))
                StatusPill(connected = state.connected, connecting = state.connecting)
                Spacer(Modifier.height(20.dp))
                ErrorCard(message = state.error, onDismiss = onDismissError)
                if (hasKeys) {
                    SubTitleRow(subTitle = state.subTitle)
                    QuickLinksRow(onSupport = onSupport, onRenew = onRenew)
                    LocationCard(selected = selected, showAutoBadge = state.isAuto, onClick = onPickServer)
                    Spacer(Modifier.height(12.dp))
                    SessionStrip(
                        connected = state.connected,
                        timer = timer,
                        usedBytes = state.subUsed,
                        totalBytes = state.subTotal
                    )
                    DeviceIdLine(context)
                    Spacer(Modifier.weight(1f))
                } else {
                    Spacer(Modifier.weight(1f))
                    // The primary button opens the trial site and the second opens the Telegram
                    // bot link, both through openUrl.
                    GetKeyButtons(tv = false, onPrimary = { openUrl(context, trialUrl(context)) }, onEnterKey = { openUrl(context, GET_KEY_BOT_URL) })
                }
            }
        }

    }
}

// Header: logo + title + enter-key shortcut + settings.
@Composable
private fun HomeHeader(onEnterKey: () -> Unit, onOpenSettings: () -> Unit) {
    // The weighted Spacer takes the free width, which pushes the two icon buttons to the right
    // edge after the logo and title.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.brand_logo),
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Example VPN",
            color = Palette.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = InterFontFamily
        )
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onEnterKey, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = Icons.Filled.VpnKey,
                contentDescription = "Ввести ключ",
                tint = Palette.textPrimary.copy(alpha = 0.6f),
                modifier = Modifier.size(20.dp)
            )
        }
        IconButton(onClick = onOpenSettings, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = "Настройки",
                tint = Palette.textPrimary.copy(alpha = 0.6f),
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

private const val GET_KEY_BOT_URL = "https://t.me/example_vpn_bot"
private const val SITE_URL = "https://vpn-site.example/"

// Ссылка на сайт-триал с HWID устройства (без дефисов).
private fun trialUrl(context: Context): String {
    // Only hyphens are removed, so an id of "ab-cd-12" becomes "abcd12" in the hwid parameter.
    val hwid = DeviceId.get(context).replace("-", "")
    return "$SITE_URL?src=androidapp&hwid=$hwid"
}

// Открыть URL в браузере; если браузера нет — подсказка в тосте.
private fun openUrl(context: Context, url: String) {
    // Any exception from startActivity is caught, including the one raised when no app handles
    // ACTION_VIEW. The toast then shows only the part before '?', leaving out the src and hwid
    // parameters.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        android.widget.Toast.makeText(
            context, "Нет браузера — откройте на телефоне: ${url.substringBefore('?')}",
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }
}

/** Кнопки получения ключа: основная CTA + вторая (ТВ — ввод пультом, телефон — Telegram). */
@Composable
private fun GetKeyButtons(tv: Boolean, onPrimary: () -> Unit, onEnterKey: () -> Unit) {
    // The same shape is used for clip, border and the focus border, so the outlines match.
    // dpadFocus comes before clickable because onFocusChanged only sees focus targets placed after
    // it in the chain.
    val shape = RoundedCornerShape(18.dp)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Основная CTA.
        Box(
            modifier = Modifier
                .fillMaxWidth().height(56.dp)
                .clip(shape)
                .background(Brush.horizontalGradient(listOf(Palette.accent, Color(0xFF22D3EE))))
                .dpadFocus(shape)
                .clickable(onClick = onPrimary),
            contentAlignment = Alignment.Center
        ) {
            // Text sits over the gradient; clip comes before background, so the gradient follows
            // the rounded corners.
            Text(
                text = "Получить ключ",
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
        }
        // Вторая кнопка: ТВ — ввод ключа пультом, телефон — бот в Telegram.
        Row(
            modifier = Modifier
                .fillMaxWidth().height(52.dp)
                .clip(shape)
                .background(Color.White.copy(alpha = 0.07f))
                .border(1.5.dp, Color(0xFF2AABEE).copy(alpha = 0.6f), shape)
                .dpadFocus(shape)
                .clickable(onClick = onEnterKey),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and label switch together on tv, to match what the caller wired into
            // onEnterKey.
            Icon(
                imageVector = if (tv) Icons.Filled.Keyboard else Icons.Filled.Send,
                contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (tv) "Ввести ключ пультом" else "Получить через Telegram",
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Карточка ошибки с кнопкой закрытия; пустое сообщение — карточки нет.
@Composable
private fun ErrorCard(message: String, onDismiss: () -> Unit) {
    // A blank message, including one made only of whitespace, draws nothing, and that also drops
    // the trailing spacer.
    if (message.isBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Palette.danger.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = Palette.glowConnecting,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(text = message, color = Palette.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Only the 16 dp close icon is clickable, not the whole card.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Закрыть",
            tint = Palette.textPrimary,
            modifier = Modifier.size(16.dp).clickable(onClick = onDismiss)
        )
    }
    Spacer(Modifier.height(10.dp))
}

/** Баннер истечения: ключа, а если его нет — подписки. */
@Composable
private fun ExpiryArea(state: UiState, key: AccountKey?, show: Boolean, onOpenSettings: () -> Unit, onRenew: () -> Unit) {
    // The key banner wins whenever a key was chosen, which in HomeScreen means its expire is
    // positive. The subscription banner is the fallback. With show false, or with neither expiry,
    // nothing is drawn, not even the spacer.
    if (show && key != null) {
        ExpiryBanner(key, onRenew)
        Spacer(Modifier.height(14.dp))
    } else if (show && state.subExpire > 0) {
        SubExpiryBanner(state.subExpire, onOpenSettings, onRenew)
        Spacer(Modifier.height(14.dp))
    }
}

/** Подзаголовок подписки с точкой-маркером; пустой — не показываем. */
@Composable
private fun SubTitleRow(subTitle: String) {
    // Blank titles are skipped. Long ones stay on one line and end with an ellipsis.
    if (subTitle.isBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(Palette.accent))
        Spacer(Modifier.width(8.dp))
        Text(
            text = subTitle,
            color = Palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Быстрые действия: поддержка + продление. */
@Composable
private fun QuickLinksRow(onSupport: () -> Unit, onRenew: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Equal weights split the row width evenly between the two chips after the 10 dp gap.
        SmallChip(Icons.Filled.Forum, "Поддержка", modifier = Modifier.weight(1f), onClick = onSupport)
        SmallChip(Icons.Filled.CreditCard, "Продлить", modifier = Modifier.weight(1f), onClick = onRenew)
    }
}

/** Строка с ID устройства и версией. */
@Composable
private fun DeviceIdLine(context: Context) {
    // The top spacer is part of this helper, so callers need not add one. The id text comes from
    // LogUploader.code and the version line is fixed text.
    Spacer(Modifier.height(10.dp))
    Text(
        text = "ID ${LogUploader.code(context)}",
        color = Palette.textSecondary.copy(alpha = 0.6f),
        fontSize = 11.sp,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        text = "V 1.22 (132)",
        color = Palette.textSecondary.copy(alpha = 0.4f),
        fontSize = 11.sp,
        letterSpacing = 2.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp)
    )
}

/**
 * Фокус для D-pad: белая рамка вокруг элемента, пока он в фокусе.
 */
@Composable
fun Modifier.dpadFocus(shape: RoundedCornerShape): Modifier {
    // The flag is remembered per call site, so each element that uses this modifier tracks its own
    // focus. A change recomposes the modifier and adds or removes the 2 dp border. This must be
    // called during composition and placed before the focusable or clickable element in the chain.
    val focused = remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused.value = it.isFocused }
        .then(
            if (focused.value) Modifier.border(2.dp, Color.White.copy(alpha = 0.9f), shape)
            else Modifier
        )
}

/** Баннер «ключ не добавлен» — ведёт на сайт (телефон) / рассказывает про QR (ТВ). */
@Composable
private fun NoKeyBanner(tv: Boolean, onEnterKey: () -> Unit, onSite: () -> Unit) {
    // The click target follows tv: onEnterKey on TV, onSite on phones. The other lambda goes
    // unused. Padding comes after clickable, so the ripple and focus border cover the whole padded
    // card.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Palette.accent.copy(alpha = 0.25f), shape)
            .dpadFocus(shape)
            .clickable(onClick = if (tv) onEnterKey else onSite)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Info, contentDescription = null, tint = Palette.accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("Ключ не добавлен", color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(
                text = if (tv) "Получить ключ с телефона по QR-коду" else "Получить ключ на сайте",
                color = Palette.textPrimary.copy(alpha = 0.45f), fontSize = 12.sp
            )
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = Palette.textPrimary.copy(alpha = 0.3f), modifier = Modifier.size(18.dp))
    }
    // The trailing spacer separates the banner from the next element in either layout.
    Spacer(Modifier.height(14.dp))
}
