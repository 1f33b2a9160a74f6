/*
 * Builds the app's root screen: one composable holds a boolean flag for every overlay (locations
 * sheet, settings, purchase, add-key dialog, QR scanner, support chat, TV pairing, logout), and
 * the callbacks passed to child screens only flip those flags. The home screen is composed only
 * while the support chat, TV pairing and scanner are all closed. While the locations sheet is
 * open, the home screen is blurred and made unfocusable. On first composition it starts an update
 * check and shows a dialog for any updater status other than Idle. Private helpers provide the
 * add-key dialog, the blur-support check and a focus border for dialog buttons.
 */
package su.fendetia.vpn

import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

var crashHandlerInstalled = false

/**
 * Owns all overlay visibility as local remembered state, so every overlay closes when this
 * composable leaves composition. Purchase and billing actions come in from the caller and are
 * passed on unchanged to the purchase sheet and to SettingsScreen. Later children of the outer Box
 * are drawn above earlier ones.
 */
@Composable
fun RootScaffold(
    state: UiState,
    vm: AppViewModel,
    products: List<StoreProduct>,
    billingStatus: String,
    onToggle: () -> Unit,
    onReconnect: () -> Unit,
    onBuy: (String) -> Unit,
    onWebPay: () -> Unit
) {
    // Opens the in-place locations sheet. It also drives the blur animation, takes focus away from
    // the home screen and enables the BackHandler, so all four stay in step.
    var showMenu by remember { mutableStateOf(false) }
    // Покупка открывается как bottom sheet (как «Настройки»).
    var showPurchase by remember { mutableStateOf(false) }
    // Controls the settings bottom sheet; while it is open, showSendToTv chooses which content the
    // sheet shows.
    var showSettings by remember { mutableStateOf(false) }
    // «Отправить на ТВ» открывается как подэкран ВНУТРИ шторки «Настройки»
    // (не отдельным листом) — заменяет содержимое шторки.
    var showSendToTv by remember { mutableStateOf(false) }
    // «Добавить ключ или подписку» — отдельный модал по центру (как модал выхода).
    var showAddKey by remember { mutableStateOf(false) }
    // Поддержка — отдельный полноэкранный чат.
    var showSupport by remember { mutableStateOf(false) }
    // ТВ-сопряжение: закрывается само, как только появились серверы (см. LaunchedEffect ниже).
    var showTvPair by remember { mutableStateOf(false) }
    // While true, the home screen and the add-key dialog are not composed, but showAddKey stays
    // set, so closing the scanner brings the dialog back with the text it already held.
    var showScan by remember { mutableStateOf(false) }
    // Set only from the settings sheet's logout callback, which closes settings first, so the
    // confirmation never opens on top of that sheet.
    var showLogout by remember { mutableStateOf(false) }
    // The effect below uses this Boolean as its key, so it re-runs only when the server list
    // switches between empty and non-empty, not each time its size changes.
    val svc = state.servers.isNotEmpty()
    // For example, when the list goes from 0 to 3 servers, svc flips from false to true and the
    // pairing screen closes. Going from 3 to 5 servers does not re-run the effect.
    LaunchedEffect(svc) { if (state.servers.isNotEmpty()) showTvPair = false }
    // Skipping the partially expanded state makes the settings sheet open at full height. Only the
    // settings sheet uses this state; the purchase sheet uses ModalBottomSheet's default.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // При открытии меню размываем главный экран.
    // API 31+ — через RenderEffect в graphicsLayer.
    val sheetBlur by animateDpAsState(
        if (showMenu) 20.dp else 0.dp,
        animationSpec = tween(220), label = "sheetBlur"
    )
    // Общий цвет шторок и диалогов.
    val sheetBg = Color(0xFF0C0918)
    // Проверка обновлений при открытии приложения.
    val updCtx = LocalContext.current
    // The install step is launched in this scope from a click handler, so it is cancelled if
    // RootScaffold leaves composition.
    val updScope = rememberCoroutineScope()
    // Collected with lifecycle awareness, so updates stop while the screen is below STARTED. Every
    // status except Idle makes the update dialog appear.
    val upd by AppUpdater.status.collectAsStateWithLifecycle()
    // Keyed on Unit, so the check runs once each time RootScaffold enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { AppUpdater.check(updCtx) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Главный экран: при открытом меню — под всей шторкой.
        if (!showSupport && !showTvPair && !showScan) {
            // Below API 31 the modifier is plain, so the home screen is never blurred and only the
            // dark scrim and tint set it apart.
            val bgMod = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Modifier.graphicsLayer {
                    // The radius follows the animated Dp value. At a density of 2.75, for example,
                    // 20.dp gives a blur of 55 px in both directions.
                    val px = sheetBlur.toPx()
                    // Under 1 px the render effect is removed, so once the closing animation gets
                    // near 0.dp the layer draws without any blur.
                    renderEffect = if (px >= 1f) BlurEffect(px, px, TileMode.Decal) else null
                    // Decal tiling leaves edges transparent. Clipping keeps the blurred pixels
                    // inside the layer bounds, and it is turned on only while a blur is actually
                    // drawn.
                    clip = px >= 1f
                }
            else Modifier
            // При открытой шторке главный экран не получает фокус и размывается.
            Box(Modifier.fillMaxSize().focusProperties { canFocus = !showMenu }.then(bgMod), contentAlignment = Alignment.TopStart) {
                // Под модалкой «Добавить» ошибка показывается только в самой модалке.
                HomeScreen(
                    if (showAddKey) state.copy(error = "") else state,
                    onToggle = onToggle,
                    onPickServer = { showMenu = true },
                    onOpenSettings = { showSettings = true },
                    onRenew = { showPurchase = true },
                    onEnterKey = { showAddKey = true },
                    onDismissError = { vm.clearError() },
                    onSupport = { showSupport = true },
                    onGetKey = { showTvPair = true }
                )
            }

            // При открытой шторке BackHandler съедает Назад, чтобы оно только
            // закрывало шторку, а не сворачивало приложение.
            if (showMenu) {
                // Composed only while the sheet is open, so at other times Back goes to whatever
                // handler comes next.
                BackHandler { showMenu = false }
                // Лёгкое затемнение над размытым фоном + тап-вне закрывает меню.
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
                        .pointerInput(Unit) { detectTapGestures { showMenu = false } }
                )
                // Шторка «Локации»; тапы внутри неё наружу не уходят.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(0.93f)
                        .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
                        .background(sheetBg.copy(alpha = if (blurSupported()) 0.62f else 0.94f))
                        .pointerInput(Unit) { detectTapGestures { /* поглощаем тап внутри шторки */ } },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The same pill handle the bottom sheets use, which keeps this hand-built
                    // sheet looking like them.
                    SheetHandle()
                    // Выбор локации закрывает шторку и переподключает, если VPN включён.
                    LocationsScreen(state, vm, { showMenu = false; if (state.connected) onReconnect() })
                }
            }
        }

        // Полноэкранный чат Поддержки поверх всего.
        if (showSupport) {
            // Closing the chat recomposes the home screen, because it is shown only while this
            // flag is false.
            SupportChatScreen(onClose = { showSupport = false })
        }

        // ТВ-сопряжение поверх всего.
        if (showTvPair) {
            // The second callback opens the add-key dialog over the pairing screen, which stays
            // open underneath. Pairing also closes by itself through the server-list effect above.
            TVPairScreen(vm, { showAddKey = true }, { showTvPair = false })
        }

        // «Добавить ключ» — модал по центру; на время сканирования QR скрывается.
        if (showAddKey && !showScan) {
            // Dismissing also clears the view-model error, because RootScaffold hides that error
            // from the home screen only while the dialog is open.
            AddKeyDialog(
                state = state,
                onDismiss = { showAddKey = false; vm.clearError() },
                onSubmit = { input -> vm.importKey(input) },
                onScan = { showScan = true }
            )
        }

        // Полноэкранный сканер QR-ключа поверх всего.
        if (showScan) {
            // onScanned clears both flags before importing, so the dialog does not reappear.
            // onClose clears only showScan and returns to the dialog.
            ScanKeyScreen(
                subscriptionUrl = vm.currentSubscriptionUrl(),
                onScanned = { key ->
                    // Распознанный ключ сразу импортируем.
                    showScan = false; showAddKey = false; vm.importKey(key)
                },
                onClose = { showScan = false }
            )
        }

        // Покупка подписки — bottom sheet.
        if (showPurchase) {
            // No sheetState is passed, so this sheet keeps the library's default expansion
            // behaviour.
            ModalBottomSheet(
                onDismissRequest = { showPurchase = false },
                containerColor = sheetBg,
                dragHandle = { SheetHandle() }
            ) {
                // Both purchase paths close the sheet right after starting the action; they do not
                // wait for the result.
                PurchaseSheet(
                    products = products,
                    billingStatus = billingStatus,
                    onBuy = { id -> onBuy(id); showPurchase = false },
                    onWebPay = { onWebPay(); showPurchase = false }
                )
            }
        }

        // Диалог обновления; во время загрузки закрыть его нельзя.
        if (upd !is AppUpdater.Status.Idle) {
            // The safe casts leave at most one of u and dl non-null. For a status that is neither,
            // the dialog has no install button but can still be dismissed.
            val u = (upd as? AppUpdater.Status.Available)?.info
            // While a download is running, the outside-tap dismissal and the later button are both
            // disabled, so the dialog stays up until the status changes.
            val dl = upd as? AppUpdater.Status.Downloading
            // Цвета как у остальных диалогов.
            val infoBg = sheetBg
            val infoFG = Palette.textPrimary
            // Body text uses the primary colour at 70% alpha, the same muted tone as the logout
            // dialog.
            val infoMuted = Palette.textPrimary.copy(alpha = 0.7f)
            // The progress is shown truncated, not rounded: a progress of 0.437 becomes 43.7, and
            // toInt makes it 43%.
            AlertDialog(
                onDismissRequest = { if (dl == null) AppUpdater.dismiss() },
                confirmButton = {
                    if (u != null) TextButton(onClick = { updScope.launch { installUpdate(updCtx, u) } }, modifier = dialogButtonFocus(Modifier)) { Text("Установить", color = infoFG) }
                },
                dismissButton = {
                    if (dl == null) TextButton(onClick = { AppUpdater.dismiss() }, modifier = dialogButtonFocus(Modifier)) { Text("Позже", color = infoFG) }
                },
                title = { Text("Доступно обновление") },
                text = {
                    if (dl != null) Text("Загрузка… ${(dl.progress * 100).toInt()}%")
                    else Text("Новая версия ${u?.name}. Приложение скачает и установит её за минуту.")
                },
                containerColor = infoBg,
                titleContentColor = infoFG,
                textContentColor = infoMuted
            )
        }

        // Подтверждение выхода. Если аккаунт с почтой — «Выйти из аккаунта»,
        // иначе «Удалить ключ из приложения».
        if (showLogout) {
            // Picks between two wordings for the title and for the confirm button: sign out of the
            // account, or remove the key from the app.
            val hasEmail = state.email.isNotEmpty()
            val infoBg = sheetBg
            val infoFG = Palette.textPrimary
            val infoMuted = Palette.textPrimary.copy(alpha = 0.7f)
            // Confirming closes the dialog before vm.logout() runs, so the dialog is gone before
            // the logout's state changes reach the UI.
            AlertDialog(
                onDismissRequest = { showLogout = false },
                confirmButton = { TextButton(onClick = { showLogout = false; vm.logout() }, modifier = dialogButtonFocus(Modifier)) { RootScaffoldLogoutButtonContent(hasEmail)(this) } },
                dismissButton = {
                    val cancelFR = remember { FocusRequester() }
                    // Фокус на «Отмена» при открытии (а не на destructive «Выйти»): иначе
                    // случайный Center в подтверждении разлогинивает.
                    LaunchedEffect(Unit) { rootScaffoldCancelFocus(cancelFR) }
                    TextButton(onClick = { showLogout = false }, modifier = dialogButtonFocus(Modifier.focusRequester(cancelFR))) { Text("Отмена", color = infoFG) }
                },
                title = { Text(if (hasEmail) "Выйти из аккаунта?" else "Удалить ключ из приложения?") },
                text = {
                    Text(if (state.connected) "VPN будет отключён, список серверов очищен. Ключ можно добавить снова по ссылке или QR-коду."
                         else "Список серверов будет очищен. Ключ можно добавить снова по ссылке или QR-коду.")
                },
                containerColor = infoBg, titleContentColor = infoFG, textContentColor = infoMuted
            )
        }

        // «Настройки» — bottom sheet.
        if (showSettings) {
            // Closing the sheet also resets the send-to-TV subscreen, so the next opening starts
            // on the main settings list.
            ModalBottomSheet(onDismissRequest = { showSettings = false; showSendToTv = false }, sheetState = sheetState, containerColor = sheetBg, dragHandle = { SheetHandle() }) {
                // The subscreen replaces the settings content inside the same sheet, so it shares
                // the sheet's state and drag handle.
                if (showSendToTv) {
                    // Подэкран вместо основного списка настроек.
                    SendToTVScreen(
                        subscriptionUrl = vm.currentSubscriptionUrl(),
                        onBack = { showSendToTv = false }
                    )
                } else {
                    // The support and logout callbacks close settings before opening their target,
                    // so the chat or confirmation is not shown on top of the sheet.
                    SettingsScreen(state, vm, products, billingStatus, onBuy, onWebPay,
                        onSendToTV = { showSendToTv = true },
                        onSupport = { showSettings = false; showSupport = true },
                        onLogout = { showSettings = false; showLogout = true })
                    // Bottom padding after the settings content at the end of the sheet.
                    Spacer(Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * «Добавить ключ» — модальное окно по центру (как «Удалить/Выйти»). Поле со ссылкой/ключом
 * предзаполняется из буфера обмена; при наличии камеры есть кнопка сканирования QR-кода.
 */
@Composable
private fun AddKeyDialog(
    state: UiState,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    onScan: () -> Unit
) {
    // Read once below, when the field's initial value is computed.
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // QR-сканер только если у устройства есть камера.
    val hasCamera = remember {
        // FEATURE_CAMERA_ANY is true for any camera, front or external included. It is checked
        // once for each time the dialog enters composition.
        ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)
    }
    // Поле ввода предзаполняется из буфера обмена, если там ссылка (есть «://»).
    val keyText = remember {
        val clip = runCatching { clipboard.getText()?.text?.trim() }.getOrNull()
        // Only text containing "://" is prefilled: a vless or https link is kept, while plain
        // words leave the field empty.
        mutableStateOf(if (clip != null && clip.contains("://")) clip else "")
    }
    // Авто-закрытие — только после попытки импорта, а не по уже существующим серверам.
    val submitted = remember { mutableStateOf(false) }
    // Re-runs when loading or the server count changes, and closes the dialog only after a submit.
    // For example: submitted, loading goes from true to false, there is no error, and 4 servers
    // exist, so onDismiss runs. A failed import sets an error, so the dialog stays open.
    LaunchedEffect(state.loading, state.servers.size) {
        if (submitted.value && !state.loading && state.error.isEmpty() && state.servers.isNotEmpty()) onDismiss()
    }
    // Свой тёмный цвет диалога.
    val dlgBg = Color(0xFF14102A)
    // Outside taps and Back are ignored during an import, matching the disabled cancel button, so
    // the dialog cannot close in the middle of a load.
    AlertDialog(
        onDismissRequest = { if (!state.loading) onDismiss() },
        confirmButton = {
            TextButton(onClick = { submitted.value = true; onSubmit(keyText.value) }, enabled = !state.loading && keyText.value.isNotBlank()) {
                // The button's content is produced from the current state and then invoked in the
                // button's row scope, so its label can change while an import is loading.
                AddKeyDialogButtonContent(state)(this)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !state.loading) { Text("Отмена") } },
        title = { Text("Добавить подписку или ключ") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Вставьте ключ vless:// или ссылку-подписку из письма, бота или личного кабинета.",
                    color = Palette.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                // The Uri keyboard suits links. The field is locked during loading so the
                // submitted text cannot change mid-import.
                InputField(keyText.value, { keyText.value = it }, "vless:// или https://…",
                    keyboard = KeyboardType.Uri, enabled = !state.loading)
                // The import error is shown here, inside the dialog, because RootScaffold blanks
                // it on the home screen while this dialog is open.
                if (state.error.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(state.error, color = Palette.danger, fontSize = 13.sp)
                }
                // QR-сканер — только при наличии камеры.
                if (hasCamera) {
                    Spacer(Modifier.height(12.dp))
                    // The whole row is the tap target. It is disabled during loading so a scan
                    // cannot start while an import is running.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .clickable(enabled = !state.loading) { onScan() }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // No content description is set, because the text next to it already
                        // labels the row.
                        Icon(Icons.Filled.QrCodeScanner, null,
                            modifier = Modifier.size(20.dp),
                            tint = Palette.accent)
                        Spacer(Modifier.width(10.dp))
                        Text("Сканировать QR-код", color = Palette.textPrimary,
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        shape = RoundedCornerShape(22.dp),
        containerColor = dlgBg
    )
}

/**
 * A 36×5 dp pill used as the drag handle of both bottom sheets and at the top of the hand-built
 * locations sheet.
 */
@Composable
fun SheetHandle() {
    Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), contentAlignment = Alignment.Center) {
        // A corner radius of 2.5 dp is half the 5 dp height, which gives the pill fully rounded
        // ends.
        Box(Modifier.size(36.dp, 5.dp).clip(RoundedCornerShape(2.5.dp))
            .background(Color.White.copy(alpha = 0.2f)))
    }
}

/**
 * Бренд-заставка при старте приложения: логотип + крутящийся индикатор вместо
 * пустого тёмного экрана.
 */
@Composable
fun SplashScreen() {
    // Logo and spinner are centred together as one column, in both directions.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative image with no content description; it is clipped to rounded corners at 88 dp.
        Image(
            painter = painterResource(id = R.drawable.brand_logo),
            contentDescription = null,
            modifier = Modifier.size(88.dp).clip(RoundedCornerShape(24.dp))
        )
        Spacer(Modifier.height(28.dp))
        // The indeterminate spinner keeps turning until the caller replaces this screen.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = Palette.accent,
            strokeWidth = 3.dp
        )
    }
}

/**
 * Поддерживает ли устройство размытие сквозь шторку (кросс-оконный блюр,
 * API 31+). Если выкл — блюра не видно, поэтому шторку тонируем плотнее.
 */
@Composable
private fun blurSupported(): Boolean {
    // The result is remembered for each context, so the system service is queried once rather than
    // on every recomposition.
    val ctx = LocalContext.current
    return remember(ctx) {
        // Below API 31 it returns false without touching WindowManager, because the cross-window
        // blur property exists only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) false
        else runCatching {
            val wm = ctx.getSystemService(WindowManager::class.java)
            // A missing service, or any exception, counts as no blur. The locations sheet is then
            // tinted at 0.94 alpha instead of 0.62, so the content behind stays readable.
            wm != null && wm.isCrossWindowBlurEnabled
        }.getOrDefault(false)
    }
}

/**
 * Рамка вокруг кнопки диалога, пока она в фокусе (для навигации пультом).
 */
@Composable
private fun dialogButtonFocus(modifier: Modifier): Modifier {
    // Each call site keeps its own focus flag, so every button that uses this helper tracks its
    // own border separately.
    val isFocused = remember { mutableStateOf(false) }
    // hasFocus also counts focus held by a child. The border is added after the caller's
    // modifiers, so a focusRequester passed in still applies.
    return modifier
        .onFocusChanged { isFocused.value = it.hasFocus }
        .then(
            if (isFocused.value)
                Modifier.border(2.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(20.dp))
            else Modifier
        )
}
