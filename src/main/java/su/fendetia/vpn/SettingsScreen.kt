package su.fendetia.vpn

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * «Настройки» (шторка в RootScaffold): обход RU, подписка и продление, вход по почте,
 * отправка на ТВ, поддержка, журнал, выход / удаление ключа.
 */
@Composable
fun SettingsScreen(
    state: UiState,
    vm: AppViewModel,
    products: List<StoreProduct>,
    billingStatus: String,
    onBuy: (String) -> Unit,
    onWebPay: () -> Unit,
    onSendToTV: () -> Unit,
    onSupport: () -> Unit,
    onLogout: () -> Unit
) {
    // Шторка живёт в своём окне: LocalContext там — обёртка, Activity ищем под ней.
    val context = LocalContext.current
    val activity = remember(context) { context.findMainActivity() }
    // Покупка — за строкой «Продлить»: на телефоне PurchaseSheet сразу уходит в веб-оплату.
    var showPurchase by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text("Настройки", color = Palette.textPrimary, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, fontFamily = InterFontFamily)

        // ── Маршрутизация: смена при включённом VPN — через переподключение.
        SettingsTitle("Маршрутизация")
        SettingsCard {
            SettingsSwitchRow("Русские сайты напрямую", "Российские сайты открываются без VPN", state.bypassRU) {
                vm.setBypassRU(it)
                if (state.connected) activity?.reconnect()
            }
            SettingsSwitchRow("Российские приложения напрямую", "Банки, маркетплейсы и операторы — мимо VPN", state.bypassRuApps) {
                vm.setBypassRuApps(it)
                if (state.connected) activity?.reconnect()
            }
        }

        // ── Подписка.
        SettingsTitle("Подписка")
        val key = state.profile?.primaryKey
        val expiry = if (state.subExpire > 0)
            SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(state.subExpire * 1000))
        else key?.expireDate?.takeIf { it.isNotBlank() }
        val traffic = when {
            state.subTotal > 0 -> "${AccountKey.formatTraffic(state.subUsed)} из ${AccountKey.formatTraffic(state.subTotal)}"
            state.subUsed > 0 -> AccountKey.formatTraffic(state.subUsed)
            else -> key?.trafficUsageText
        }
        SettingsCard {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                if (state.subTitle.isNotBlank()) InfoLine("Тариф", state.subTitle)
                expiry?.let { InfoLine("Действует до", it) }
                traffic?.let { InfoLine("Трафик", it) }
                if (key != null && key.username.isNotBlank())
                    InfoLine("Ключ", key.username + if (key.isActive) " · активен" else " · не активен")
                if (state.subTitle.isBlank() && expiry == null && traffic == null && key == null)
                    Text("Нет данных о подписке", color = Palette.textSecondary, fontSize = 13.sp)
            }
            SettingsNavRow(Icons.Filled.CreditCard, "Продлить") { showPurchase = !showPurchase }
        }
        if (showPurchase) {
            Spacer(Modifier.height(8.dp))
            PurchaseSheet(
                products = products,
                billingStatus = billingStatus,
                onBuy = { id -> onBuy(id); showPurchase = false },
                onWebPay = { onWebPay(); showPurchase = false }
            )
        }
        // Тарифы аккаунта: оплата по ссылке AccountApi.createPayment.
        if (vm.hasAccount && state.tariffs.isNotEmpty()) {
            SettingsTitle("Тарифы")
            SettingsCard {
                state.tariffs.forEach { t ->
                    val shape = RoundedCornerShape(14.dp)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .dpadFocus(shape)
                            .clickable(enabled = !state.loading) { vm.pay(t) { url -> activity?.openLink(url) } }
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(t.displayLabel, color = Palette.textPrimary, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(t.priceText, color = Palette.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // ── Аккаунт: вход по почте (пароль или код из письма).
        SettingsTitle("Аккаунт")
        SettingsCard {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (state.authenticated) {
                    InfoLine("Почта", state.email.ifEmpty { "—" })
                } else {
                    EmailLogin(state, vm)
                }
            }
        }

        // ── Прочее.
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            SettingsNavRow(Icons.Filled.Tv, "Отправить на телевизор", onSendToTV)
            SettingsNavRow(Icons.Filled.Forum, "Поддержка", onSupport)
        }

        // ── Журнал.
        SettingsTitle("Журнал")
        LogsBlock(vm)

        // Выход / удаление ключа — только если есть что удалять.
        if (state.servers.isNotEmpty() || state.email.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            val shape = RoundedCornerShape(14.dp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Palette.danger.copy(alpha = 0.08f))
                    .dpadFocus(shape)
                    .clickable(onClick = onLogout)
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RootScaffoldLogoutButtonContent(state.email.isNotEmpty())(this)
            }
        }
    }
}

/** Вход по почте: «Войти» (с паролем, если он нужен) или код из письма. */
@Composable
private fun EmailLogin(state: UiState, vm: AppViewModel) {
    var email by remember { mutableStateOf(state.pendingEmail.ifEmpty { state.email }) }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val idle = !state.loading

    Text("Войдите по почте, чтобы видеть подписку и тарифы",
        color = Palette.textSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(10.dp))
    InputField(email, { email = it }, "Почта", keyboard = KeyboardType.Email, enabled = idle)
    if (state.passwordRequired) {
        Spacer(Modifier.height(8.dp))
        InputField(password, { password = it }, "Пароль", keyboard = KeyboardType.Password, enabled = idle)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsButton("Войти", Modifier.weight(1f),
            enabled = idle && email.isNotBlank() && (!state.passwordRequired || password.isNotEmpty())) {
            if (state.passwordRequired) vm.loginWithPassword(password) else vm.login(email.trim())
        }
        SettingsButton("Войти по коду", Modifier.weight(1f), enabled = idle && email.isNotBlank(), primary = false) {
            vm.requestCode(email.trim())
        }
    }
    if (state.otpSent) {
        Spacer(Modifier.height(10.dp))
        InputField(code, { code = it }, "Код из письма", keyboard = KeyboardType.Number, enabled = idle)
        Spacer(Modifier.height(8.dp))
        SettingsButton("Подтвердить", Modifier.fillMaxWidth(), enabled = idle && code.isNotBlank()) {
            vm.verifyCode(code.trim())
        }
    }
    if (state.loading) {
        Spacer(Modifier.height(10.dp))
        CircularProgressIndicator(Modifier.size(18.dp), color = Palette.accent, strokeWidth = 2.dp)
    }
    if (state.error.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(state.error, color = Palette.danger, fontSize = 13.sp)
    }
}

/** Журнал: моноширинный блок, прокрученный к концу; копировать и отправить в поддержку. */
@Composable
private fun LogsBlock(vm: AppViewModel) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val logs by OneKeyVpnService.logsFlow.collectAsStateWithLifecycle()
    val logScroll = rememberScrollState()
    val sendState = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    LaunchedEffect(logs.size) { scrollLogsToEnd(logScroll) }

    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(shape)
            .background(Color.Black.copy(alpha = 0.35f))
            .border(1.dp, Palette.cardBorder, shape)
            .verticalScroll(logScroll)
            .padding(10.dp)
    ) {
        Text(if (logs.isEmpty()) "Журнал пуст" else logs.joinToString("\n"),
            color = Palette.textSecondary, fontSize = 10.sp, lineHeight = 13.sp,
            fontFamily = FontFamily.Monospace)
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsButton("Копировать", Modifier.weight(1f), primary = false) {
            clipboard.setText(AnnotatedString(logs.joinToString("\n")))
        }
        SettingsButton("Отправить", Modifier.weight(1f), enabled = !sending.value) {
            sending.value = true
            sendState.value = null
            scope.launch { sendLogs(context, vm, sendState, sending) }
        }
    }
    val note = sendState.value ?: if (sending.value) "Отправляем журнал…" else null
    if (note != null) {
        Spacer(Modifier.height(8.dp))
        Text(note, color = Palette.textSecondary, fontSize = 13.sp)
    }
}

/** Кнопка в стиле экранов: скруглённая, с рамкой фокуса для пульта. */
@Composable
internal fun SettingsButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    val bg = if (primary) Palette.accent else Color.White.copy(alpha = 0.07f)
    Box(
        modifier
            .height(46.dp)
            .clip(shape)
            .background(if (enabled) bg else bg.copy(alpha = bg.alpha * 0.4f))
            .dpadFocus(shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Palette.textPrimary.copy(alpha = if (enabled) 1f else 0.5f),
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
private fun SettingsTitle(text: String) {
    Text(text, color = Palette.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp, bottom = 8.dp, start = 4.dp))
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardBorder, shape)
            .padding(4.dp),
        content = content
    )
}

@Composable
private fun SettingsSwitchRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // Переключает вся строка; сам Switch только показывает состояние.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .dpadFocus(shape)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(hint, color = Palette.textPrimary.copy(alpha = 0.45f), fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Palette.accent,
                uncheckedThumbColor = Palette.textSecondary,
                uncheckedTrackColor = Color.White.copy(alpha = 0.08f),
                uncheckedBorderColor = Palette.textSecondary.copy(alpha = 0.4f)
            )
        )
    }
}

@Composable
private fun SettingsNavRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .dpadFocus(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = Palette.accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(text, color = Palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, contentDescription = null,
            tint = Palette.textPrimary.copy(alpha = 0.3f), modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Palette.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ModalBottomSheet даёт свой контекст-обёртку (ContextThemeWrapper), не саму Activity.
private tailrec fun Context.findMainActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.findMainActivity()
    else -> null
}
