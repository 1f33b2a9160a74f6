/*
 * Drives AppViewModel through the activity's own instance against the stub server. It covers key
 * and subscription import, engine config output, password and code login, payment, stale refresh,
 * and the power button path into OneKeyVpnService. start waits until bootstrapping ends, and until
 * and await idle the main looper on every poll so that coroutines resumed there can advance. fresh
 * makes a second view model in the test's own ViewModelStore on the same application and
 * preferences. restarted bootstraps such a view model and then clears the store, which shows what
 * the first one persisted.
 */
package su.fendetia.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.fendetia.stubs.StubServer

/** The jobs of AppViewModel end to end, through the view model MainActivity creates, against TestStub.server. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * FreshViewModels is the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshViewModels()).around(compose)
    /**
     * This base-36 time suffix keeps the emails registered on the stub server distinct between
     * tests and between runs.
     */
    private val tag = System.nanoTime().toString(36)
    /**
     * The port 18765 in this link comes back as the vnext port asserted in the engine config test.
     */
    private val vless = "vless://id-1@127.0.0.1:18765?type=tcp#NL"

    private val store = ViewModelStore()
    /**
     * Clearing the store after each test cancels the coroutines of every view model fresh created.
     */
    @After fun clearViewModels() = store.clear()

    private fun start(): AppViewModel {
        // Reading TestStub.server first means any setup its getter does happens before bootstrap
        // is awaited.
        TestStub.server
        compose.waitUntil(10_000) { !compose.activity.vm.state.value.bootstrapping }
        return compose.activity.vm
    }
    /** Waits with the main looper running, where the view model's coroutines resume. */
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun AppViewModel.await(c: (UiState) -> Boolean): UiState { until { c(state.value) }; return state.value }
    /** A new view model on the same prefs, as after a restart of the app. */
    private fun fresh() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(compose.activity.application))
        .get(System.nanoTime().toString(), AppViewModel::class.java)
    /**
     * Callers read state right after this call, so they rely on bootstrap having loaded the saved
     * servers, selection and email before it returns.
     */
    private fun restarted() = fresh().apply { bootstrap(); store.clear() } // its background refresh is not wanted

    @Test
    fun addKeyOrSubscriptionShowsErrorsAndSurvivesRestart() {
        val vm = start()
        vm.importKey("not a key")
        // A string that is not a key leaves an error. The valid link that follows adds "NL" and
        // selects it.
        assertTrue(vm.state.value.error.startsWith("Не удалось распознать ключ"))
        vm.importKey(vless)
        assertEquals(listOf("NL"), vm.state.value.servers.map { it.name })
        assertEquals("NL", vm.state.value.selected?.name)
        fun sub(url: String): UiState {
            // Every state is seen at once, even when a quick reply ends the loading before importSubscriptionUrl returns.
            val loading = mutableListOf<Boolean>()
            // An Unconfined collector runs inline on each emission, so a loading=true that lasts
            // only inside the call is still recorded for the check that follows.
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { loading += it.loading } }
            vm.importSubscriptionUrl(url)
            return vm.await { !it.loading }.also { watch.cancel(); assertTrue(true in loading) }
        }
        // These three URLs cover a reply with no servers, a key issued with zero days, and a
        // loopback port that refuses the connection. Each one gives its own error text.
        assertEquals("Подписка пустая", sub(TestStub.server.baseUrl + "/api/tariffs").error)
        assertEquals("Срок действия ключа истёк. Получите новый ключ в боте.", sub(TestStub.server.issueKey(days = 0)).error)
        assertTrue(sub("http://127.0.0.1:1/sub").error.startsWith("Нет связи с сервером"))
        val url = TestStub.server.issueKey()
        val s = sub(url)
        assertEquals("", s.error)
        assertEquals(listOf("Germany"), s.servers.map { it.name })
        assertEquals("Germany", s.selected?.name)
        assertEquals("Stand-in subscription", s.subTitle)
        // The web URL is the subscription URL with its trailing "/key" removed.
        assertEquals(url.removeSuffix("/key"), s.subWebUrl)
        val r = restarted().state.value
        assertEquals(s.servers, r.servers)
        assertEquals(s.selected, r.selected)
    }

    @Test
    fun chosenServerGivesEngineConfigAndConnectStateFollows() {
        val vm = start()
        vm.importKey(vless)
        val nl = vm.state.value.servers.single()
        vm.select(nl)
        // Picking a server explicitly turns auto off, and that choice persists across a restart.
        assertFalse(vm.state.value.isAuto)
        assertFalse(restarted().state.value.isAuto)
        assertEquals("xray", vm.activeEngine())
        val cfg = JSONObject(vm.activeConfig()!!)
        val socks = cfg.getJSONArray("inbounds").getJSONObject(0)
        // The inbound must match XrayConfig.SOCKS_PORT on loopback, since the tunnel side connects
        // there.
        assertEquals("socks 127.0.0.1:10808", "${socks.getString("protocol")} ${socks.getString("listen")}:${socks.getInt("port")}")
        val out = cfg.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", out.getString("protocol"))
        assertEquals(18765, out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        // The RU bypass is on before setBypassRU(false), and turning it off regenerates the config
        // without the domain rule.
        assertTrue(cfg.getJSONObject("routing").toString().contains("domain:ru"))
        vm.setBypassRU(false)
        assertFalse(vm.activeConfig()!!.contains("domain:ru"))
        // select(null) switches to auto but keeps the last selected server.
        vm.select(null)
        assertTrue(vm.state.value.isAuto)
        assertEquals(nl, vm.state.value.selected)
        // A hysteria server switches the engine, and its config is YAML-like text rather than
        // JSON. Its local listener is on 10809, one above xray's SOCKS port.
        vm.select(Server("HY", "hy.example", 443, "hysteria", "pw"))
        assertEquals("hysteria", vm.activeEngine())
        val hy = vm.activeConfig()!!
        assertTrue(hy, hy.startsWith("server: hy.example:443\nauth: \"pw\"") && hy.contains("listen: 127.0.0.1:10809"))

        // setConnected(true) clears connecting and stamps connectedAt, and setConnected(false)
        // clears the stamp. connectFailed drops connecting and shows its message as the error.
        vm.setConnecting(true)
        assertTrue(vm.state.value.connecting)
        vm.setConnected(true)
        vm.state.value.let { assertTrue(it.connected && !it.connecting && it.connectedAt != null) }
        vm.setConnected(false)
        assertNull(vm.state.value.connectedAt)
        vm.setConnecting(true)
        vm.connectFailed("boom")
        vm.state.value.let { assertTrue(!it.connecting && it.error == "boom") }
        vm.clearError()
        assertEquals("", vm.state.value.error)
        vm.showError("x")
        assertEquals("x", vm.state.value.error)
    }

    @Test
    fun passwordLoginSavesAccountAndLogoutClearsIt() {
        val vm = start()
        val email = "pw$tag@test.ru"
        val uid = TestStub.server.createAccount(email, "secret")
        // For an account with a password, login stops at passwordRequired with pendingEmail set,
        // and hasAccount stays false until a password is accepted.
        vm.login(email)
        assertEquals(email, vm.await { it.passwordRequired }.pendingEmail)
        assertFalse(vm.hasAccount)
        vm.loginWithPassword("wrong")
        assertEquals("Неверный пароль", vm.await { !it.loading }.error)
        vm.loginWithPassword("secret")
        val s = vm.await { !it.loading }
        assertTrue(s.authenticated && vm.hasAccount && s.error.isEmpty())
        assertEquals(uid, s.profile?.id)
        // A successful login also loads the account's key, so its server becomes the selection.
        assertEquals("Germany", s.selected?.name)
        restarted().let { assertTrue(it.hasAccount); assertEquals(email, it.state.value.email) }

        // Logout clears servers, selection, email and authentication, both in memory and in what a
        // restarted view model reads.
        vm.logout()
        vm.state.value.let { assertTrue(it.servers.isEmpty() && it.selected == null && it.email.isEmpty() && !it.authenticated) }
        assertFalse(vm.hasAccount)
        restarted().state.value.let { assertTrue(it.servers.isEmpty() && it.email.isEmpty()) }
    }

    @Test
    fun oneTimeCodeLoginLoadsKeyAndEmail() {
        val vm = start()
        val email = "otp$tag@test.ru"
        vm.requestCode(email)
        assertTrue(vm.await { !it.loading }.otpSent)
        val code = TestStub.server.lastOtp(email)!!
        // Picks a code that is sure to differ from the real one.
        vm.verifyCode(if (code == "000000") "111111" else "000000")
        assertEquals("Неверный код", vm.await { !it.loading }.error)
        vm.verifyCode(code)
        val s = vm.await { !it.loading }
        assertTrue(s.authenticated && !s.otpSent && s.error.isEmpty())
        assertEquals("Germany", s.selected?.name)
        restarted().state.value.let { assertEquals(email, it.email); assertEquals(s.servers, it.servers) }
    }

    @Test
    fun renewalOpensPaymentAndRecordsGooglePurchase() {
        val vm = start()
        // With no account yet, notifyGooglePurchase returns false.
        assertFalse(vm.notifyGooglePurchase("t", "month"))
        val email = "pay$tag@test.ru"
        // This account has no password, so login completes without the password step and loads
        // three tariffs.
        val uid = TestStub.server.createAccount(email)
        vm.login(email)
        val s = vm.await { !it.loading }
        assertTrue(vm.hasAccount)
        assertEquals(listOf("month", "quarter", "year"), s.tariffs.map { it.code })
        var url = ""
        // The callback records the URL and hands it to openLink. The check below drains started
        // activities until it finds an ACTION_VIEW intent carrying that URL.
        vm.pay(s.tariffs.first()) { url = it; compose.activity.openLink(it) }
        until { url.isNotEmpty() }
        assertTrue(url, url.startsWith(TestStub.server.baseUrl + "/pay/"))
        val app = compose.activity.application
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == url })

        val token = "tok$tag"
        // notifyGooglePurchase returns true at once, but the record reaches the stub
        // asynchronously, so the test waits for it. The record pairs the account id with the token
        // and tariff code.
        assertTrue(vm.notifyGooglePurchase(token, "month"))
        until { TestStub.server.googlePurchases.any { it.token == token } }
        assertEquals(StubServer.GooglePurchase(uid, token, "month"), TestStub.server.googlePurchases.first { it.token == token })
    }

    @Test
    fun refreshIfStaleFetchesOnlyAnOldSubscription() {
        val vm = start()
        vm.importSubscriptionUrl(TestStub.server.issueKey())
        vm.await { !it.loading }
        // Fresh view models start empty: only a refresh fills their servers from the saved subscription URL.
        val recent = fresh()
        // A refresh stamp one minute old must not trigger a fetch, but one 31 minutes old must, so
        // the staleness limit lies between the two.
        vm.prefs.edit().putLong("last_refresh", System.currentTimeMillis() - 60_000L).apply()
        recent.refreshIfStale()
        val old = fresh()
        vm.prefs.edit().putLong("last_refresh", System.currentTimeMillis() - 31 * 60_000L).apply()
        old.refreshIfStale()
        assertEquals(listOf("Germany"), old.await { it.servers.isNotEmpty() }.servers.map { it.name })
        // The fetch by the old view model rewrites last_refresh to the current time.
        assertTrue(System.currentTimeMillis() - vm.prefs.getLong("last_refresh", 0L) < 60_000L)
        assertTrue(recent.state.value.servers.isEmpty())
    }

    @Test
    fun powerButtonRunsServiceToConnectedAndShowsItsFailure() {
        val vm = start()
        vm.importKey(vless)
        val a = compose.activity
        // The native library dir is pointed at the project's stubs/engine directory for the
        // service started below.
        a.applicationInfo.nativeLibraryDir = File("stubs/engine").absolutePath
        // Each call drains the queue of started services, so it returns only the services started
        // since the previous call.
        fun started() = generateSequence { shadowOf(a.application).nextStartedService }
            .filter { it.component?.className == OneKeyVpnService::class.java.name }.toList()
        fun actions() = started().map { it.action }
        // The power button; the system's VPN consent, when it is asked for, is granted.
        fun press() {
            a.toggle()
            // When the press asks for VPN consent, the request is answered with RESULT_OK.
            shadowOf(a).nextStartedActivityForResult?.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, null) }
        }
        press()
        assertTrue(vm.state.value.connecting)
        // The press leaves the config and engine in OneKeyVpnService's companion fields before the
        // service runs.
        assertEquals(vm.activeConfig(), OneKeyVpnService.pendingConfig)
        assertEquals("xray", OneKeyVpnService.pendingEngine)
        // As the system would: the started service is created and runs each start command.
        val service = Robolectric.buildService(OneKeyVpnService::class.java).create()
        // Asserts that exactly one start with the expected action happened since the last drain,
        // then runs it through onStartCommand.
        fun deliver(action: String) = started().single().let { assertEquals(action, it.action); service.withIntent(it).startCommand(0, 1) }
        deliver("su.fendetia.vpn.START")
        until { OneKeyVpnService.running && vm.state.value.connected }
        assertTrue(OneKeyVpnService.recentLogs().any { it.startsWith("[xray] ") })
        press()
        deliver("su.fendetia.vpn.STOP")
        until { !OneKeyVpnService.running && !vm.state.value.connected }
        // This press is not delivered, so the state stays connecting. The next press sends STOP
        // and drops connecting, and the press after that sends START again.
        press()
        assertEquals(listOf("su.fendetia.vpn.START"), actions())
        press()
        assertFalse(vm.state.value.connecting)
        assertEquals(listOf("su.fendetia.vpn.STOP"), actions())
        press()
        assertEquals(listOf("su.fendetia.vpn.START"), actions())
        // startError holds a pair of a timestamp and a message. Setting it makes the view model
        // show the message and leave connecting.
        OneKeyVpnService.startError.value = System.currentTimeMillis() to "Ядро не запустилось"
        assertFalse(vm.await { it.error == "Ядро не запустилось" }.connecting)
    }
}
