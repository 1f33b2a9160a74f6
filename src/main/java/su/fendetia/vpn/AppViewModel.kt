package su.fendetia.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Состояние приложения: серверы, выбор, аккаунт, подписка. Всё нужное переживает перезапуск через prefs. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Файл "onekey_state": его же читает RuApps (ключ RuApps.PREF). */
    internal val prefs: SharedPreferences = app.getSharedPreferences("onekey_state", Context.MODE_PRIVATE)

    internal fun upd(f: (UiState) -> UiState) = _state.update(f)

    /** Известный id аккаунта (вход по email). */
    val hasAccount: Boolean get() = userId != null

    private val userId: Int?
        get() = if (prefs.contains(KEY_UID)) prefs.getInt(KEY_UID, 0) else null

    private val vpnBusy: Boolean
        get() = _state.value.let { it.connected || it.connecting } || OneKeyVpnService.running

    private var booted = false
    private var refreshJob: Job? = null
    private var autoPickJob: Job? = null
    /** Растёт при каждом запуске замеров из VM — autoPickAfterPing ждёт их окончания. */
    private val pingRound = MutableStateFlow(0)

    // ── Запуск ──────────────────────────────────────────────────────────

    fun bootstrap() {
        // Activity пересоздаётся (поворот), VM — нет: поднимаемся один раз.
        if (booted) return
        booted = true
        val app = getApplication<Application>()
        SubscriptionParser.deviceId = DeviceId.get(app)
        SubscriptionParser.osVersion = Build.VERSION.RELEASE
        SubscriptionParser.deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        ServerPingStore.attach(app)

        val servers = prefs.getString(KEY_SERVERS, "").orEmpty().lines()
            .map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { SubscriptionParser.parseLink(it) }
        val auto = prefs.getBoolean(KEY_AUTO, true)
        val selKey = prefs.getString(KEY_SEL, null)
        val sel = servers.firstOrNull { it.identityKey == selKey }
            ?: if (auto) bestOf(servers) else servers.firstOrNull()
        upd {
            it.copy(
                servers = servers, selected = sel, isAuto = auto,
                email = prefs.getString("email", "").orEmpty(),
                authenticated = prefs.getBoolean(KEY_AUTH, false),
                bypassRU = prefs.getBoolean(KEY_BYPASS, true),
                bypassRuApps = prefs.getBoolean(RuApps.PREF, true),
            )
        }
        if (servers.isNotEmpty()) ping(servers)

        // Нечего обновлять — заставку убираем сразу, без сети.
        if (savedSubUrl == null && userId == null) return upd { it.copy(bootstrapping = false) }
        refreshJob = viewModelScope.launch {
            try { refreshQuietly() } finally { upd { it.copy(bootstrapping = false) } }
        }
    }

    /** После каждого раунда замеров в режиме «авто» выбирает лучший сервер. */
    fun autoPickAfterPing() {
        if (autoPickJob?.isActive == true) return
        autoPickJob = viewModelScope.launch {
            pingRound.collectLatest {
                ServerPingStore.awaitAll()
                // awaitAll глотает отмену: новый раунд уже пошёл — этот не выбирает.
                currentCoroutineContext().ensureActive()
                val s = _state.value
                // Во время подключения выбор не трогаем: замеры тогда не идут, а ядро работает на выбранном.
                if (s.isAuto && s.servers.isNotEmpty() && !vpnBusy) {
                    upd { it.copy(selected = bestOf(s.servers)) }
                    saveSelection()
                }
            }
        }
    }

    /** Обновляет подписку и профиль, если прошлое обновление старше STALE_MS. */
    fun refreshIfStale() {
        if (refreshJob?.isActive == true) return
        if (System.currentTimeMillis() - prefs.getLong(KEY_REFRESHED, 0L) < STALE_MS) return
        if (savedSubUrl == null && userId == null) return
        refreshJob = viewModelScope.launch { refreshQuietly() }
    }

    /** Тихое обновление: ошибки только в журнал, на экран — нет. */
    private suspend fun refreshQuietly() {
        savedSubUrl?.let { url ->
            try { loadSubscription(url, repick = false) } catch (e: Exception) { logError("refresh subscription", e) }
        }
        userId?.let { uid ->
            try { refreshProfile(uid) } catch (e: Exception) { logError("refresh profile", e) }
            if (_state.value.tariffs.isEmpty()) loadTariffs()
        }
        prefs.edit().putLong(KEY_REFRESHED, System.currentTimeMillis()).apply()
    }

    // ── Ключи и подписка ────────────────────────────────────────────────

    fun importKey(input: String) {
        val text = input.trim()
        if (text.startsWith("http://", true) || text.startsWith("https://", true)) return importSubscriptionUrl(text)
        val server = SubscriptionParser.parseLink(text)
        if (server == null) return showError("Не удалось распознать ключ. Проверьте ссылку и попробуйте ещё раз.")
        // Одиночный ключ заменяет подписку: её адрес и сведения больше не относятся к серверам.
        prefs.edit().remove(KEY_SUB).apply()
        upd { it.copy(subExpire = 0L, subUsed = 0L, subTotal = 0L, subTitle = "", subWebUrl = "") }
        setServers(listOf(server), repick = true)
        upd { it.copy(error = "") }
    }

    fun importSubscriptionUrl(url: String) {
        // loading ставится сразу: TVPairScreen ждёт его снятия.
        upd { it.copy(loading = true, error = "") }
        viewModelScope.launch {
            try {
                loadSubscription(url.trim(), repick = true)
                upd { it.copy(loading = false, error = "") }
            } catch (e: Exception) {
                logError("importSubscriptionUrl", e)
                upd { it.copy(loading = false, error = errorText(e)) }
            }
        }
    }

    /** Адрес сохранённой подписки (или подписки основного ключа аккаунта). */
    fun currentSubscriptionUrl(): String? =
        savedSubUrl ?: _state.value.profile?.primaryKey?.subscriptionURL?.takeIf { it.isNotBlank() }

    /** Только сохранённый адрес: его и обновляем (одиночный ключ не перетирается подпиской профиля). */
    private val savedSubUrl: String?
        get() = prefs.getString(KEY_SUB, null)?.takeIf { it.isNotBlank() }

    /** Скачивает подписку; пустая — ошибка. Сохраняет серверы и адрес. */
    private suspend fun loadSubscription(url: String, repick: Boolean) {
        val list = SubscriptionParser.fetchFull(url).first
        applySubInfo()
        check(list.isNotEmpty()) { "Подписка пустая" }
        prefs.edit().putString(KEY_SUB, url).apply()
        setServers(list, repick)
    }

    /** repick: в «авто» выбрать лучший заново; иначе сохранить прежний выбор, если он остался в списке. */
    private fun setServers(list: List<Server>, repick: Boolean) {
        saveServers(list)
        val s = _state.value
        val kept = list.firstOrNull { it.identityKey == s.selected?.identityKey }
        val sel = if (s.isAuto && (repick || kept == null)) bestOf(list) else kept ?: list.firstOrNull()
        upd { it.copy(servers = list, selected = sel) }
        saveSelection()
        ping(list)
    }

    private fun ping(list: List<Server>) {
        ServerPingStore.refresh(list, vpnBusy = vpnBusy)
        pingRound.value++
    }

    internal fun saveServers(list: List<Server>) {
        prefs.edit().putString(KEY_SERVERS, list.joinToString("\n") { it.rawLink }).apply()
    }

    private fun saveSelection() {
        val s = _state.value
        prefs.edit().putString(KEY_SEL, s.selected?.identityKey).putBoolean(KEY_AUTO, s.isAuto).apply()
    }

    internal fun bestOf(list: List<Server>): Server? = ServerPingStore.bestServer(list)

    internal fun applySubInfo() {
        val i = SubscriptionParser.lastInfo
        upd { it.copy(subExpire = i.expire, subUsed = i.used, subTotal = i.total, subTitle = i.title, subWebUrl = i.webPageUrl) }
    }

    private fun logError(where: String, e: Exception) = OneKeyVpnService.appendLog("[app-error] $where: ${e.message}")

    private fun errorText(e: Exception): String = when (e) {
        is SubscriptionParser.SubscriptionHttpException, is IllegalStateException -> e.message
        is IOException -> "Нет связи с сервером: ${e.message}"
        else -> e.message
    } ?: "Не удалось загрузить подписку"

    // ── Выбор и настройки ───────────────────────────────────────────────

    /** null — «авто»: лучший по замерам. */
    fun select(server: Server?) {
        upd { if (server == null) it.copy(isAuto = true, selected = bestOf(it.servers)) else it.copy(isAuto = false, selected = server) }
        saveSelection()
    }

    fun setBypassRU(on: Boolean) {
        upd { it.copy(bypassRU = on) }
        prefs.edit().putBoolean(KEY_BYPASS, on).apply()
    }

    fun setBypassRuApps(on: Boolean) {
        upd { it.copy(bypassRuApps = on) }
        prefs.edit().putBoolean(RuApps.PREF, on).apply()
    }

    // ── Подключение ─────────────────────────────────────────────────────

    fun setConnecting(b: Boolean) = upd { it.copy(connecting = b) }

    fun setConnected(b: Boolean) = upd {
        it.copy(connected = b, connecting = it.connecting && !b, connectedAt = if (b) it.connectedAt ?: System.currentTimeMillis() else null)
    }

    fun connectFailed(msg: String) = upd { it.copy(connecting = false, error = msg) }

    fun showError(msg: String) = upd { it.copy(error = msg) }

    fun clearError() = upd { it.copy(error = "") }

    /** Конфиг выбранного сервера для OneKeyVpnService: YAML hysteria (:10809) или JSON xray (:10808). */
    fun activeConfig(): String? {
        val s = _state.value
        val server = s.selected ?: return null
        return if (server.protocol == "hysteria") HysteriaConfig.build(server.toConfig())
        else XrayConfig.build(server.toConfig(), s.bypassRU)
    }

    fun activeEngine(): String = if (_state.value.selected?.protocol == "hysteria") "hysteria" else "xray"

    // ── Аккаунт ─────────────────────────────────────────────────────────

    fun login(email: String) = launchLoading { startWithEmail(email.trim()) }

    fun loginWithPassword(password: String) {
        val email = _state.value.pendingEmail
        launchLoading { continueWithPassword(email, password) }
    }

    fun requestCode(email: String) = launchLoading { requestOtp(email.trim()) }

    fun verifyCode(code: String) {
        val email = _state.value.pendingEmail
        launchLoading {
            verifyOtp(email, code.trim())
            val s = _state.value
            if (s.authenticated && s.error.isEmpty()) {
                // verifyOtp сам ставит серверы и выбор; сохраняем остальное и запускаем замеры.
                saveEmail(email)
                prefs.edit().putBoolean(KEY_AUTH, true).apply()
                upd { it.copy(otpSent = false) }
                saveSelection()
                ping(s.servers)
            }
        }
    }

    /** Расширения входа сами снимают loading в конце. */
    private fun launchLoading(block: suspend () -> Unit) {
        upd { it.copy(loading = true, error = "") }
        viewModelScope.launch { block() }
    }

    internal fun saveEmail(email: String) {
        prefs.edit().putString("email", email).apply()
        upd { it.copy(email = email) }
    }

    /** Вход удался: профиль, id, обход RU из профиля, подписка основного ключа, тарифы. */
    internal suspend fun applyStart(start: AppStart, email: String) {
        val p = start.profile
        val uid = start.userId ?: p?.id?.takeIf { it > 0 }
        saveEmail(email)
        val ed = prefs.edit().putBoolean(KEY_AUTH, true)
        if (uid != null) ed.putInt(KEY_UID, uid)
        p?.bypassRU?.let { ed.putBoolean(KEY_BYPASS, it) }
        ed.apply()
        upd { it.copy(authenticated = true, profile = p, passwordRequired = false, otpSent = false, bypassRU = p?.bypassRU ?: it.bypassRU) }
        p?.primaryKey?.subscriptionURL?.takeIf { it.isNotBlank() }?.let { url ->
            // Недоступная подписка (например, истёк ключ) не отменяет вход: показываем ошибку.
            try {
                loadSubscription(url, repick = true)
            } catch (e: Exception) {
                logError("applyStart subscription", e)
                upd { it.copy(error = errorText(e)) }
            }
        }
        loadTariffs()
    }

    private suspend fun loadTariffs() {
        try {
            val t = AccountApi.tariffs()
            upd { it.copy(tariffs = t) }
        } catch (e: Exception) { logError("tariffs", e) }
    }

    /** Свежий профиль. Если серверов ещё нет, а у профиля появился ключ (после оплаты) — грузим его подписку. */
    internal suspend fun refreshProfile(uid: Int) {
        val p = AccountApi.fetchProfile(uid)
        upd { it.copy(profile = p) }
        val url = p.primaryKey?.subscriptionURL
        if (_state.value.servers.isEmpty() && !url.isNullOrBlank()) loadSubscription(url, repick = true)
    }

    fun pay(tariff: AccountTariff, onUrl: (String) -> Unit) {
        val uid = userId ?: return showError("Войдите по email, чтобы оплатить")
        upd { it.copy(loading = true, error = "") }
        viewModelScope.launch {
            try {
                val url = AccountApi.createPayment(uid, tariff, _state.value.profile?.primaryKey?.username)
                upd { it.copy(loading = false) }
                onUrl(url) // viewModelScope — главный поток
            } catch (e: Exception) {
                logError("pay", e)
                upd { it.copy(loading = false, error = e.message ?: "Не удалось создать платёж") }
            }
        }
    }

    /** Покупка Google Play: без id аккаунта привязать некуда — false (BillingManager не подтвердит её). */
    fun notifyGooglePurchase(token: String, productId: String): Boolean {
        val uid = userId ?: return false
        viewModelScope.launch {
            try { notifyGooglePurchase(uid, token, productId) } catch (e: Exception) { logError("notifyGooglePurchase", e) }
        }
        return true
    }

    /** Выход: VPN стоп, серверы, подписка и аккаунт забываются; настройки обхода остаются. */
    fun logout() {
        val app = getApplication<Application>()
        if (OneKeyVpnService.running) {
            app.startService(Intent(app, OneKeyVpnService::class.java).setAction(OneKeyVpnService.ACTION_STOP))
        }
        refreshJob?.cancel()
        prefs.edit().remove(KEY_SERVERS).remove(KEY_SEL).remove(KEY_AUTO).remove(KEY_SUB)
            .remove("email").remove(KEY_UID).remove(KEY_AUTH).remove(KEY_REFRESHED).apply()
        upd {
            UiState(bootstrapping = false, bypassRU = it.bypassRU, bypassRuApps = it.bypassRuApps,
                connected = it.connected, connecting = it.connecting, connectedAt = it.connectedAt)
        }
    }

    private companion object {
        const val KEY_SERVERS = "servers"
        const val KEY_SEL = "selected"
        const val KEY_AUTO = "is_auto"
        // Под этим ключом адрес подписки пишет и verifyOtp.
        const val KEY_SUB = "trial_sub_url"
        const val KEY_UID = "user_id"
        const val KEY_AUTH = "authenticated"
        const val KEY_BYPASS = "bypass_ru"
        const val KEY_REFRESHED = "last_refresh"
        const val STALE_MS = 30 * 60_000L
    }
}
