package su.fendetia.vpn

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.Date

class MainActivity : ComponentActivity() {

    val vm: AppViewModel by lazy { ViewModelProvider(this)[AppViewModel::class.java] }
    private lateinit var billing: BillingManager
    // Ключ сервера, на котором запущено ядро. Если выбор сменится, пока
    // ядро работает, — переподключаемся на выбранный сервер.
    private var startedKey: String? = null

    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (it.resultCode == RESULT_OK) actuallyStart() else vm.setConnecting(false) }

    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* не критично */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Установить обработчик крашей ДО всего остального: если падение
        // случится ещё на запуске, мы успеем его записать.
        if (!crashHandlerInstalled) { installCrashHandler(); crashHandlerInstalled = true }
        // Если прошлый запуск упал — отправить отчёт с последними логами.
        sendPendingCrashReport()
        // Инициализация чата поддержки.
        SupportChatApi.init(this)
        vm.bootstrap()
        vm.autoPickAfterPing()
        // Ссылка вида okvpn://import?url=... — открыло приложение по клику.
        if (savedInstanceState == null) handleDeepLink(intent)

        // Биллинг (покупки подписки в приложении) — поднимаем при запуске.
        // Покупка передаётся в notifyGooglePurchase.
        billing = BillingManager(
            applicationContext,
            lifecycleScope,
            { token, productId -> vm.notifyGooglePurchase(token, productId) },
        )
        billing.connect()

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Palette.accent)) {
                val s by vm.state.collectAsStateWithLifecycle()
                val live by OneKeyVpnService.runningState.collectAsStateWithLifecycle()
                val products by billing.products.collectAsStateWithLifecycle()
                val billingStatus by billing.status.collectAsStateWithLifecycle()

                // Источник правды — само состояние сервиса. Если сервис сам
                // погас (ядро отвалилось, из шторки закрыли) — UI сразу
                // показывает «Не подключено».
                LaunchedEffect(live) {
                    vm.setConnected(live)
                    // Ядро работает на прежнем сервере, а пользователь уже
                    // выбрал другой → переподключаемся на выбранный.
                    if (live && startedKey != null &&
                        startedKey != vm.state.value.selected?.identityKey
                    ) {
                        startedKey = null
                        reconnect()
                    }
                }
                // Сервис завершился — снимаем «Подключаемся…».
                val stoppedStamp by OneKeyVpnService.stoppedAt.collectAsStateWithLifecycle()
                LaunchedEffect(stoppedStamp) {
                    if (stoppedStamp > 0L && vm.state.value.connecting) {
                        vm.setConnecting(false)
                    }
                }
                // Ошибка подключения от сервиса → переключаем экран.
                val sErr by OneKeyVpnService.startError.collectAsStateWithLifecycle()
                LaunchedEffect(sErr) {
                    val err = sErr ?: return@LaunchedEffect
                    OneKeyVpnService.startError.value = null
                    // Молодой (<60с) — реальная свежая ошибка нынешнего коннекта.
                    // Старше — пережитое от прошлой сессии, игнорируем.
                    if (System.currentTimeMillis() - err.first > 60_000L) return@LaunchedEffect
                    vm.connectFailed(err.second)
                    // Шлём логи по свежей ошибке, ждём до 2 минут. В lifecycleScope: сброс
                    // startError выше меняет ключ эффекта и отменил бы отправку здесь.
                    lifecycleScope.launch { withTimeoutOrNull(120_000) { LogUploader.upload(applicationContext, vm) } }
                }
                // Сторожок: если «Подключаемся…» висит больше 40с и ядро так и не
                // поднялось — показываем ошибку вместо бесконечного спиннера.
                // Корутина отменится, как только connecting погаснет сама.
                LaunchedEffect(s.connecting) {
                    if (!s.connecting) return@LaunchedEffect
                    delay(40_000)
                    if (!OneKeyVpnService.running) {
                        vm.connectFailed("Не удалось подключиться — попробуйте ещё раз или выберите другой сервер")
                    }
                }

                // Витрина магазина — только у пользователя с аккаунтом.
                val store = if (!vm.hasAccount) emptyList() else products.map {
                    StoreProduct(it.productId, billing.titleOf(it), billing.priceOf(it))
                }

                // Фон экрана переливается по цвету смены состояния.
                val bgBottom by animateColorAsState(
                    if (s.connected) Palette.bgBottomConnected else Palette.bgBottom,
                    animationSpec = tween(600),
                    label = "bgBottom",
                )

                val focusManager = LocalFocusManager.current
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Palette.bgTop, bgBottom)))
                        // Тап по экрану вне поля снимает фокус: клавиатура
                        // закрывается (скрытие клавиатуры идёт по состоянию фокуса).
                        .pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } },
                ) {
                    if (s.bootstrapping && s.servers.isEmpty()) {
                        // Пока тихо поднимаем сессию — показываем заставку,
                        // а не экран входа.
                        SplashScreen()
                    } else {
                        RootScaffold(
                            state = s, vm = vm, products = store, billingStatus = billingStatus,
                            onToggle = { toggle() }, onReconnect = { reconnect() },
                            onBuy = { buy(it) }, onWebPay = { openPayment() },
                        )
                    }
                }
            }
        }
    }

    // Приложение уже открыто, а пользователь тапнул по okvpn://... —
    // попадаем сюда, обновляем intent и импортируем ключ из него.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            LogUploader.upload(applicationContext, vm)
        }
        vm.refreshIfStale()
    }

    override fun onDestroy() {
        if (::billing.isInitialized) runCatching { billing.disconnect() }
        super.onDestroy()
    }

    // ── Подключение ─────────────────────────────────────────────────────

    fun toggle() {
        when {
            OneKeyVpnService.running -> {
                startService(Intent(this, OneKeyVpnService::class.java)
                    .setAction(OneKeyVpnService.ACTION_STOP))
            }
            vm.state.value.connecting -> {
                // Отмена в процессе подключения.
                startService(Intent(this, OneKeyVpnService::class.java)
                    .setAction(OneKeyVpnService.ACTION_STOP))
                vm.setConnecting(false)
            }
            else -> {
                // Спроси у системы право на VPN. Если уже выдано — сразу старт.
                val intent = VpnService.prepare(this)
                if (intent != null) vpnPermission.launch(intent) else actuallyStart()
            }
        }
    }

    // Перезапуск ядра на другом сервере без повторного запроса разрешения VPN.
    fun reconnect() {
        if (!OneKeyVpnService.running) return
        vm.setConnecting(true)

        // Сначала останавливаем текущее ядро.
        startService(
            Intent(this, OneKeyVpnService::class.java)
                .setAction(OneKeyVpnService.ACTION_STOP)
        )

        // Ждём, пока сервис реально остановится (running=false). Таймаут —
        // чтобы точно не повиснуть навсегда.
        lifecycleScope.launch {
            withTimeoutOrNull(4_000) {
                OneKeyVpnService.runningState.first { !it }
            }
            // Небольшой запас после остановки ядра.
            delay(250)
            // Ядро так и не остановилось — сообщаем об ошибке вместо запуска.
            if (OneKeyVpnService.running) {
                vm.connectFailed("Не удалось сменить сервер: предыдущее подключение ещё не остановилось, попробуйте снова")
                return@launch
            }
            actuallyStart()
        }
    }

    fun actuallyStart() {
        val cfg = vm.activeConfig()
        if (cfg == null) { vm.setConnecting(false); return }
        vm.setConnecting(true)
        // Запоминаем ключ сервера, который запускается.
        startedKey = vm.state.value.selected?.identityKey
        ensureNotificationPermission()
        // Конфиг передаём через статические поля сервиса, а не через Intent.
        OneKeyVpnService.pendingConfig = cfg
        OneKeyVpnService.pendingEngine = vm.activeEngine()
        OneKeyVpnService.pendingLabel = vm.state.value.selected?.displayName
        val i = Intent(this, OneKeyVpnService::class.java)
            .setAction(OneKeyVpnService.ACTION_START)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i) else startService(i)
    }

    private fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) runCatching { notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    // ── Биллинг ─────────────────────────────────────────────────────────

    fun buy(productId: String) {
        val pd = billing.products.value.firstOrNull { it.productId == productId } ?: return
        billing.launch(this, pd)
    }

    fun openPayment() {
        val s = vm.state.value
        // Есть страница подписки — открываем её, иначе страницу тарифов.
        val url = when {
            s.subWebUrl.isNotEmpty() -> s.subWebUrl.withRenew()
            s.email.isNotEmpty() -> "https://portal.example/?email=" + Uri.encode(s.email) + "#tariff"
            else -> "https://portal.example/#tariff"
        }
        openLink(url)
    }

    // Открываем ссылку во внешнем браузере. На устройстве без установленного
    // браузера/intent-обработчика ActivityNotFoundException иначе роняет поток
    // тапа — ловим и показываем понятное сообщение.
    fun openLink(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            vm.showError("На этом устройстве нет браузера — откройте на телефоне: ${url.substringBefore('?')}")
        }
    }

    // К ссылке на страницу подписки (/sub/...) добавляем renew=1.
    private fun String.withRenew(): String {
        val u = runCatching { Uri.parse(this) }.getOrNull() ?: return this
        val path = u.path.orEmpty()
        if (!path.startsWith("/sub/")) return this
        if (u.getQueryParameter("renew") == "1") return this
        return u.buildUpon().appendQueryParameter("renew", "1").build().toString()
    }

    // ── Deep-link импорт ────────────────────────────────────────────────

    // Вытаскиваем ключ из okvpn://import?url=<encoded> и импортируем его.
    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        // Привязка телевизора: ссылка onekeyvpn://tv — после подтверждения
        // пользователем отправляем на него текущую подписку.
        if (data.scheme == "onekeyvpn" && data.host == "tv") {
            val code = TVPairing.parseCode(data.toString()) ?: return
            val subUrl = vm.currentSubscriptionUrl()
            if (subUrl == null) {
                vm.showError("Сначала добавьте ключ, потом отправляйте его на телевизор")
                return
            }
            AlertDialog.Builder(this)
                .setTitle("Отправить подписку на телевизор?")
                .setMessage("Код телевизора: $code\nОтправляйте, только если этот код показан на вашем телевизоре.")
                .setPositiveButton("Отправить") { _, _ ->
                    lifecycleScope.launch {
                        try {
                            TVPairing.sendKey(subUrl, code)
                            Toast.makeText(this@MainActivity, "Подписка отправлена на телевизор", Toast.LENGTH_LONG).show()
                        } catch (e: Exception) {
                            vm.showError(e.message ?: "Не удалось отправить на телевизор")
                        }
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }
        if (data.scheme != "okvpn") return
        // Ссылка — из параметра url, иначе из последнего сегмента пути.
        val raw = data.getQueryParameter("url") ?: data.lastPathSegment ?: return
        val link = raw.trim()
        if (link.isNotEmpty()) vm.importKey(link)
    }

    // ── Crash reporter ──────────────────────────────────────────────────
    // При любом uncaught-исключении пишем отчёт в файл (с хвостом логов)
    // и даём прежнему обработчику продолжить. При следующем запуске
    // отправляем его через AccountApi.reportBug.

    private fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        val ctx = applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val report = buildString {
                    appendLine("=== CRASH ${Date()} ===")
                    appendLine("thread: ${thread.name}")
                    appendLine(Log.getStackTraceString(ex))
                    appendLine()
                    appendLine("=== recent app logs ===")
                    appendLine(OneKeyVpnService.recentLogs()
                        .takeLast(80).joinToString("\n"))
                }
                File(ctx.filesDir, CRASH_REPORT_FILE).writeText(report)
            }
            prev?.uncaughtException(thread, ex)
        }
    }

    private fun sendPendingCrashReport() {
        val file = File(applicationContext.filesDir, CRASH_REPORT_FILE)
        if (!file.exists()) return
        val report = runCatching { file.readText() }.getOrNull()
        file.delete()
        if (report.isNullOrBlank()) return

        // Отмечаем падение и в обычном логе.
        OneKeyVpnService.appendLog("[app-error] прошлый запуск завершился крашем — отправляю отчёт")

        // Отправляем отчёт с устройством, версией приложения и email пользователя.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
        val version = runCatching {
            val pi = packageManager.getPackageInfo(packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName} ($code)"
        }.getOrNull() ?: "?"
        lifecycleScope.launch {
            runCatching {
                AccountApi.reportBug(vm.state.value.email, device, version, report)
            }
        }
    }

    private companion object { const val CRASH_REPORT_FILE = "pending_crash_report.txt" }
}
