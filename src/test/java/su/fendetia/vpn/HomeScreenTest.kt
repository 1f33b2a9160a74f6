/*
 * Renders MainActivity under Robolectric and checks the home screen for phone and TV, the expiry
 * banner, the session timer and the locations sheet. It also checks which server
 * ServerPingStore.bestServer picks. Servers are ss links on loopback: a bound ServerSocket accepts
 * the probe, and deadPort hands out a port whose socket is already closed. Tests push state
 * straight into the view model with upd, then poll with waitFor, which idles the main looper each
 * round.
 */
package su.fendetia.vpn

import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val loop = InetAddress.getByName("127.0.0.1")
    /**
     * Epoch seconds, the unit the subExpire values below are written in.
     */
    private val now get() = System.currentTimeMillis() / 1000
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun start(tv: Boolean = false): AppViewModel {
        TestStub.server
        // The mode is set before the launch below, so the activity already sees a television UI
        // mode when it starts.
        if (tv) shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        dropStaleViewModelFactory()
        lateinit var vm: AppViewModel
        // onActivity captures the view model the activity created.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { vm = it.vm }
        waitFor { !vm.state.value.bootstrapping }
        return vm
    }

    // ss://BASE64(aes-128-gcm:pwd)@127.0.0.1:port#name
    private fun link(port: Int, name: String) = "ss://YWVzLTEyOC1nY206cHdk@127.0.0.1:$port#$name"
    private fun ss(port: Int, name: String) = SubscriptionParser.parseLink(link(port, name))!!
    /**
     * Port 0 binds a free port, and use closes it at once, so nothing is listening there when the
     * test connects.
     */
    private fun deadPort() = ServerSocket(0, 1, loop).use { it.localPort }
    /**
     * Counts the nodes whose text matches, so an assertion can check both absence and how many
     * times a label appears.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    // Ping results reach the UI through Dispatchers.Main, so the main looper is run while waiting.
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(8_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitShown(text: String) = waitFor { count(text) > 0 }

    @Test
    fun phoneHomeWithoutThenWithKey() {
        val vm = start()
        // With no key, the phone shows a link to get one, and the messenger button starts an
        // activity for its fixed URL.
        assertEquals(1, count("Получить ключ на сайте"))
        compose.onNodeWithText("Получить через Telegram").performScrollTo().performClick()
        assertEquals("https://t.me/example_vpn_bot", shadowOf(app).nextStartedActivity.dataString)
        // The key's port is dead, but import alone is enough for the keyed layout to appear.
        vm.importKey(link(deadPort(), "Germany-A"))
        waitShown("Поддержка")
        assertEquals(0, count("Ключ не добавлен"))
        assertEquals(2, count("Germany-A")) // power button and location card
        assertEquals(1, count("Не подключено"))
        assertEquals(1, count("Продлить"))
    }

    @Test
    fun tvHomeWithoutThenWithKey() {
        val vm = start(tv = true)
        // The TV layout offers QR and remote entry instead of the messenger button.
        assertEquals(1, count("Получить ключ с телефона по QR-коду"))
        assertEquals(1, count("Ввести ключ пультом"))
        assertEquals(0, count("Получить через Telegram"))
        vm.importKey(link(deadPort(), "Germany-A"))
        waitShown("Поддержка")
        assertEquals(0, count("Ввести ключ пультом"))
        // D-pad starts on the power button once keys exist.
        compose.onNodeWithContentDescription("Подключение").assertIsFocused()
    }

    @Test
    fun expiryBannerExpiredSoonOrHidden() {
        val vm = start()
        val s = ss(deadPort(), "Germany-A")
        // 3 days plus 600 s reads as "3 дн."; the 600 s margin keeps the floor at 3 while the test
        // runs.
        vm.upd { it.copy(servers = listOf(s), selected = s, subExpire = now + 3 * 86_400 + 600) }
        waitShown("Подписка активна ещё 3 дн.")
        vm.upd { it.copy(hideExpiryBanner = true) }
        waitFor { count("Подписка активна ещё 3 дн.") == 0 }
        vm.upd { it.copy(subExpire = now - 60) } // expired shows even when hidden
        waitShown("Подписка истекла")
        // 5 h plus 600 s falls inside the last 12 h and reads as "5 ч.".
        vm.upd { it.copy(subExpire = now + 5 * 3600 + 600) } // the last 12 h show even when hidden
        waitShown("Подписка активна ещё 5 ч.")
        // An account key's expiry wins over the subscription's.
        val key = AccountKey("u", now + 5 * 86_400 + 600, "", true, "", null, null)
        vm.upd { it.copy(hideExpiryBanner = false, subExpire = now - 60, profile = AccountProfile(1, null, "a@b.c", true, listOf(key), false, null)) }
        waitShown("Подписка активна ещё 5 дн.")
        assertEquals(0, count("Подписка истекла"))

        // Arguments are expiry then now. Any past expiry reads as expired. A zero gap still shows
        // "1 ч." and 86 399 s floors to 23 h, while days begin at exactly 86 400 s.
        assertEquals("Подписка истекла", expiryText(999, 1000))
        assertEquals("Подписка активна ещё 1 ч.", expiryText(1000, 1000))
        assertEquals("Подписка активна ещё 23 ч.", expiryText(1000 + 86_399, 1000))
        assertEquals("Подписка активна ещё 1 дн.", expiryText(1000 + 86_400, 1000))
    }

    @Test
    fun timerText() {
        val vm = start()
        val s = ss(deadPort(), "Germany-A")
        vm.upd { it.copy(servers = listOf(s), selected = s) }
        // A dash stands in for the timer while disconnected.
        waitShown("—")
        vm.setConnected(true)
        // 3725 s is 1 h 2 min 5 s, giving "1:02:05"; 125 s below drops the hour part and gives
        // "02:05".
        vm.upd { it.copy(connectedAt = System.currentTimeMillis() - 3725_000) }
        waitShown("1:02:05")
        assertEquals(2, count("1:02:05")) // power button and session strip
        assertEquals(1, count("Подключено"))
        vm.upd { it.copy(connectedAt = System.currentTimeMillis() - 125_000) }
        waitShown("02:05")
        vm.setConnected(false)
        waitShown("—")
        assertEquals(0, count("02:05"))
    }

    @Test
    fun locationsSheetPingsChoiceAndAuto() {
        val vm = start()
        ServerSocket(0, 50, loop).use { live ->
            val a = ss(live.localPort, "Germany-A")
            val d = ss(deadPort(), "France-B")
            // The dead server is listed first and selected, with auto off.
            vm.upd { it.copy(servers = listOf(d, a), selected = d, isAuto = false) }
            compose.onNodeWithText("Локация").performScrollTo().performClick()
            // Opening the sheet pings each server. Only France-B is marked unavailable, once
            // Germany-A's probe has come back alive.
            waitShown("недоступен")
            waitFor { ServerPingStore.result(a).state == ServerPingStore.State.ALIVE }
            assertEquals(1, count("недоступен"))
            // Tapping a row closes the sheet, since its title disappears, selects that server and
            // keeps auto off.
            compose.onNodeWithText("Germany-A").performClick()
            waitFor { count("Локации") == 0 }
            assertEquals(a, vm.state.value.selected)
            assertFalse(vm.state.value.isAuto)
            compose.onNodeWithText("Локация").performScrollTo().performClick()
            compose.onNodeWithText("Автовыбор").performClick()
            waitFor { count("Авто") == 1 }
            assertTrue(vm.state.value.isAuto)
            assertEquals(a, vm.state.value.selected) // auto skips the dead server listed first
        }
    }

    @Test
    fun bestServerPrefersLiveMeasured() {
        start()
        // An empty pool gives null.
        assertNull(ServerPingStore.bestServer(emptyList()))
        val fast = ServerSocket(0, 50, loop)
        // Accept queue (backlog 1) full: the kernel drops the probe's SYN and it retries after ~1 s,
        // so this server gets a measured latency (>= 10 ms); loopback connects are otherwise unmeasured.
        val slowSock = ServerSocket(0, 1, loop)
        // Two connections fill the slow socket's queue before the probe runs.
        val fillers = List(2) { Socket().apply { connect(slowSock.localSocketAddress, 500) } }
        val slow = ss(slowSock.localPort, "Slow"); val f = ss(fast.localPort, "Fast"); val d = ss(deadPort(), "Dead")
        // After 900 ms, accepting both fillers frees the queue so the probe's retried SYN gets in.
        val acceptor = thread { Thread.sleep(900); repeat(2) { slowSock.accept().close() } }
        ServerPingStore.refresh(listOf(slow, f, d), force = true)
        // force=true makes refresh probe all three even if results exist; the wait ends when none
        // of them is still CHECKING.
        waitFor { listOf(slow, f, d).none { ServerPingStore.result(it).state == ServerPingStore.State.CHECKING } }
        acceptor.join()
        listOf(fast, slowSock).plus(fillers).forEach { it.close() }
        assertTrue(ServerPingStore.result(slow).displayMs!! >= 10)
        assertEquals(ServerPingStore.State.ALIVE, ServerPingStore.result(f).state)
        assertEquals(slow, ServerPingStore.bestServer(listOf(f, d, slow))) // measured beats unmeasured
        assertEquals(f, ServerPingStore.bestServer(listOf(d, f)))          // nothing measured: skip dead
        assertEquals(d, ServerPingStore.bestServer(listOf(d)))             // all dead: first of pool
    }
}
