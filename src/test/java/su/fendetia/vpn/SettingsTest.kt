/*
 * Checks the settings screen against app state and TestStub.server: the Russian-apps switch,
 * showing, copying and sending the log, and sending a subscription to a TV. It also covers the
 * rules of TVPairing.parseCode, LogUploader.serviceUrl and LogUploader.upload. subscribe imports a
 * subscription URL and waits for loading to end. openSettings waits for bootstrapping to finish,
 * opens settings by content description and waits for a known row. vm is a getter, so each use
 * reads the current activity's view model.
 */
package su.fendetia.vpn

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.fendetia.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val freshVmFactory = FreshViewModels()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.vm

    private fun subscribe(url: String = TestStub.server.issueKey()): String {
        vm.importSubscriptionUrl(url)
        // Only the loading flag is awaited; callers check servers themselves where it matters.
        compose.waitUntil(10_000) { !vm.state.value.loading }
        return url
    }

    private fun openSettings() {
        compose.waitUntil(5_000) { !vm.state.value.bootstrapping }
        compose.onNodeWithContentDescription("Настройки").performClick()
        // The screen counts as open once a row known to be on it shows, and waitForIdle lets it
        // settle before any clicks.
        compose.waitUntil(5_000) { shown("Русские сайты напрямую") }
        compose.waitForIdle()
    }

    /**
     * substring lets a text match inside a longer node text, such as the log body.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun bypassRuAppsSwitchWritesWhatRuAppsReads() {
        TestStub.server
        openSettings()
        // Before the switch is touched, RuApps reports the setting as enabled.
        assertTrue(RuApps.enabled(compose.activity))
        // Clicking the row toggles the setting, and RuApps.enabled must read the new false value.
        compose.onNodeWithText("Российские приложения напрямую").performClick()
        compose.waitForIdle()
        assertFalse(RuApps.enabled(compose.activity))
    }

    @Test
    fun logsAreShownCopiedAndSentToApplog() {
        subscribe()
        assertTrue(vm.state.value.servers.isNotEmpty())
        // nanoTime keeps the marker unique to this run.
        val marker = "settings-test-" + System.nanoTime()
        OneKeyVpnService.appendLog(marker)
        openSettings()
        assertTrue(shown(marker, substring = true))
        // performScrollTo brings the button into view in case it lies below the visible part of
        // the screen.
        compose.onNodeWithText("Копировать").performScrollTo().performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip
        // The clipboard's first item must contain the log text with the marker.
        assertTrue(clip!!.getItemAt(0).text.contains(marker))
        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.waitUntil(10_000) { shown("Журнал отправлен в поддержку", substring = true) }
        // The stub's received app logs must include the marker.
        assertTrue(TestStub.server.applogs.any { marker in it })
    }

    @Test
    fun sendToTvShowsHintThenSendsSubscriptionToPairingServer() {
        TestStub.server
        openSettings()
        // With no key yet, the button only shows a hint to add one first.
        compose.onNodeWithText("Отправить на телевизор").performScrollTo().performClick()
        compose.waitUntil(5_000) { shown("Сначала добавьте ключ", substring = true) }
        val url = subscribe()
        // After subscribing, the code entry with a QR scan option is awaited with no further
        // click.
        compose.waitUntil(5_000) { shown("Сканировать QR") }
        // A well-formed code the server never issued: its error is shown.
        compose.onNode(hasSetTextAction()).performTextInput("ABCDEF")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(10_000) { shown("Код не найден или истёк", substring = true) }
        // A real code from the pairing server, as a TV would obtain it.
        val code = runBlocking { TVPairing.requestCode() }.code
        // Typed in lower case to show that entry is upper-cased, matching parseCode.
        compose.onNode(hasSetTextAction()).performTextReplacement(code.lowercase())
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(10_000) { shown("Подписка отправлена на телевизор") }
        // The server's claim must pair this code with the URL that was subscribed.
        assertTrue(StubServer.TvClaim(code, url) in TestStub.server.tvClaims)
    }

    @Test
    fun parseCodeAndServiceUrlRules() {
        // The code is taken from a full TV link or on its own, trimmed and upper-cased.
        assertEquals("A7K2QP", TVPairing.parseCode(" onekeyvpn://tv?code=a7k2qp "))
        assertEquals("A7K2QP", TVPairing.parseCode("a7k2qp"))
        // A code must be exactly six characters drawn from the code alphabet.
        assertNull(TVPairing.parseCode("A7K2Q"))     // too short
        assertNull(TVPairing.parseCode("A7K2QPX"))   // too long
        assertNull(TVPairing.parseCode("A0K2QP"))    // 0 is not in the alphabet
        assertNull(TVPairing.parseCode("onekeyvpn://tv"))

        // The service URL keeps the scheme, host, port and /sub/<id>, replaces the last segment
        // with the service name and drops the query and fragment.
        assertEquals("https://sub.fendetia.su:8443/sub/abc/applog",
            LogUploader.serviceUrl("https://sub.fendetia.su:8443/sub/abc/key?x=1#f", "applog").toString())
        // Any other host is refused, including one that merely begins with the expected host name.
        assertNull(LogUploader.serviceUrl("https://evil.example/sub/abc/key", "applog"))
        assertNull(LogUploader.serviceUrl("https://sub.fendetia.su.evil.example/sub/abc/key", "applog"))
        // The path must start with /sub/ and carry a non-empty id.
        assertNull(LogUploader.serviceUrl("https://sub.fendetia.su/api/abc/key", "applog"))
        assertNull(LogUploader.serviceUrl("https://sub.fendetia.su/sub/", "applog"))
        assertNull(LogUploader.serviceUrl("not a url", "applog"))
    }

    @Test
    fun uploadSkipsWithinIntervalAndUnchangedLogAndNeverSendsToForeignHost() = runBlocking {
        val ctx = compose.activity
        compose.waitUntil(5_000) { !vm.state.value.bootstrapping }
        // With no subscription, upload returns NoSubscription even when true is passed as the
        // third argument.
        assertEquals(LogUploader.Result.NoSubscription, LogUploader.upload(ctx, vm, true))
        val sent = TestStub.server.applogs.size
        // The stub serves the subscription on 127.0.0.1 too, but that host is not ours.
        subscribe(TestStub.server.issueKey().replace("sub.fendetia.su", "127.0.0.1"))
        assertTrue(vm.state.value.servers.isNotEmpty())
        assertEquals(LogUploader.Result.NoSubscription, LogUploader.upload(ctx, vm, true))
        // No upload reached the stub from the foreign host.
        assertEquals(sent, TestStub.server.applogs.size)

        subscribe()
        OneKeyVpnService.appendLog("rate-" + System.nanoTime())
        // Trace: a new log line gives Sent. Another line within the 60 000 ms interval gives
        // Skipped. Interval 0 gives Sent again. The same unchanged log with interval 0 gives
        // Skipped. The call with true as the third argument gives Sent even though nothing
        // changed. That is three sends in total.
        assertEquals(LogUploader.Result.Sent, LogUploader.upload(ctx, vm, false, 60_000))
        OneKeyVpnService.appendLog("rate-" + System.nanoTime())
        assertEquals(LogUploader.Result.Skipped, LogUploader.upload(ctx, vm, false, 60_000))
        assertEquals(LogUploader.Result.Sent, LogUploader.upload(ctx, vm, false, 0))
        assertEquals(LogUploader.Result.Skipped, LogUploader.upload(ctx, vm, false, 0))
        assertEquals(LogUploader.Result.Sent, LogUploader.upload(ctx, vm, true))
        assertEquals(sent + 3, TestStub.server.applogs.size)
    }
}
