/*
 * Drives MainActivity under Robolectric against TestStub.server, checking four things: start-up
 * without a key, a crash report left on disk, a key imported from a deep link, and the confirm
 * dialog before a subscription goes to a TV. Each test gets a fresh MainActivity from the compose
 * rule, which FreshViewModels wraps. Several tests read TestStub.server as a bare statement so it
 * is evaluated before the activity's work is checked. Results of coroutines and dialog clicks are
 * posted to the main looper, so `until` idles that looper on every poll before testing its
 * condition.
 */
package su.fendetia.vpn

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import su.fendetia.stubs.StubServer.TvClaim
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 makes this the outer rule, so it applies before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val freshApp = FreshViewModels()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // Work posted back to the main looper (coroutines, dialog clicks) runs only when it is idled.
    private fun until(cond: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    // A link tapped while the app is open arrives through onNewIntent. The launch intent is put
    // back afterwards: ActivityScenario finds its activity by it (else closing it never ends).
    private fun openLink(link: String) = compose.runOnUiThread {
        val activity = compose.activity
        val launch = activity.intent
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        activity.intent = launch
    }

    @Test
    fun startShowsHomeWithoutKey() {
        // Read only for its side effect of evaluating the stub server.
        TestStub.server
        // The empty-key home text is checked only after bootstrapping ends; before that, the
        // screen may still be loading.
        compose.waitUntil(5_000) { !compose.activity.vm.state.value.bootstrapping }
        compose.onNodeWithText("Ключ не добавлен").assertIsDisplayed()
        // onAllNodesWithText is used because the text may sit on several nodes, and onNodeWithText
        // fails when more than one matches.
        assertTrue(compose.onAllNodesWithText("Получить ключ").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun crashReportLeftByLastRunIsSentOnStart() {
        TestStub.server
        // nanoTime makes the marker unique, so a report from another test or run cannot satisfy
        // the wait below.
        val marker = "crash-${System.nanoTime()}"
        val file = File(compose.activity.filesDir, "pending_crash_report.txt")
        file.writeText("=== CRASH ===\n$marker")
        // Recreating runs the start-up path again, this time with the crash file already present.
        compose.activityRule.scenario.recreate()
        until { TestStub.server.bugReports.any { marker in it.logs } }
        // single() requires exactly one report with the marker, so the report was sent once and
        // not repeated.
        assertEquals("1.22 (132)", TestStub.server.bugReports.single { marker in it.logs }.appVersion)
        // The report file must be gone after sending, or the next start would send it again.
        assertFalse(file.exists())
    }

    @Test
    fun importLinkAddsItsKey() {
        // issueKey yields a subscription URL that the stub then serves.
        val sub = TestStub.server.issueKey()
        // Uri.encode keeps the subscription URL's own ':', '/' and '?' from splitting the outer
        // link's query.
        openLink("okvpn://import?url=" + Uri.encode(sub))
        val vm = compose.activity.vm
        // servers fills only after the subscription has been fetched and parsed.
        until { vm.state.value.servers.isNotEmpty() }
        assertEquals(sub, vm.currentSubscriptionUrl())
    }

    @Test
    fun tvLinkSendsSubscriptionOnlyAfterConfirm() {
        val sub = TestStub.server.issueKey()
        val vm = compose.activity.vm
        // The key is imported directly because the TV link needs a subscription in place to send.
        compose.runOnUiThread { vm.importKey(sub) }
        until { vm.currentSubscriptionUrl() == sub }
        // requestCode suspends, so runBlocking plays the TV's side and obtains a real pairing
        // code.
        val code = runBlocking { TVPairing.requestCode().code }
        openLink("onekeyvpn://tv?code=$code")
        // The dialog is read right after openLink, without idling the looper.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Отправить подписку на телевизор?", shadowOf(dialog).title)
        // Before the confirm button is clicked, no claim with this code may have reached the
        // server.
        assertTrue(TestStub.server.tvClaims.none { it.code == code })
        compose.runOnUiThread { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // After the positive button is clicked, the server must record this exact pairing of code
        // and subscription URL.
        until { TvClaim(code, sub) in TestStub.server.tvClaims }
    }
}
