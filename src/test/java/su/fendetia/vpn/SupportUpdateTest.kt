/*
 * Tests the support chat sending text and a photo to the stub, and the update dialog that
 * downloads an APK and opens the installer. It also checks the rules of AppUpdater.check, failed
 * downloads and the video size limit. An empty compose rule is used and each test launches
 * MainActivity itself through ActivityScenario, so offer can place an APK in a temporary directory
 * and set stubs.updates.dir before the activity starts. After each test, cleanUp clears that
 * property, deletes the directory and dismisses AppUpdater, whose status is shared across tests.
 */
package su.fendetia.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportUpdateTest {
    // Activities start in the tests: the update offer must be in place before RootScaffold checks.
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates one instance per test, so each test gets its own temporary directory.
     */
    private val updates: File = Files.createTempDirectory("updates").toFile()

    @Before fun freshViewModels() = dropStaleViewModelFactory()

    @After fun cleanUp() {
        System.clearProperty("stubs.updates.dir")
        updates.deleteRecursively()
        AppUpdater.dismiss()
    }

    /** Offers build [code] named [name] from the stand-in server; returns the APK's bytes. */
    private fun offer(code: Long, name: String): ByteArray {
        // 100 000 bytes, each the index truncated to a byte, give content that a byte-for-byte
        // comparison can recognise.
        val apk = ByteArray(100_000) { it.toByte() }
        File(updates, "$code-$name.apk").writeBytes(apk)
        // The property is set before TestStub.server is evaluated on the next line.
        System.setProperty("stubs.updates.dir", updates.path)
        TestStub.server
        return apk
    }

    /**
     * The installed versionCode; offering this plus one makes a newer build.
     */
    private fun installedCode() = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun supportChatSendsTextAndPhoto() {
        val stub = TestStub.server
        // An ss key built from base64 "method:password" that points at 127.0.0.1.
        val key = "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw".toByteArray()) + "@127.0.0.1:8388#t"
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            sc.onActivity { it.vm.importKey(key) }
            compose.onNodeWithText("Поддержка").performClick()
            // Messages are looked up in the stub by this device id.
            val hwid = DeviceId.get(ctx)
            compose.onNode(hasSetTextAction()).performTextInput("Не подключается")
            compose.onNodeWithContentDescription("Отправить").performClick()
            compose.waitUntil(10_000) { stub.supportMessages(hwid).any { it.text == "Не подключается" } }
            // The sent message comes back into the chat in place of the empty-chat hint.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Опишите проблему", substring = true).fetchSemanticsNodes().isEmpty() }

            val png = File(ctx.cacheDir, "p.png")
            // A 40×30 PNG written to the cache to act as the picked photo.
            png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            compose.onNodeWithContentDescription("Прикрепить фото или видео").performClick()
            sc.onActivity {
                val a = shadowOf(it)
                // The picker launch is intercepted, and its result is delivered as though the user
                // had chosen the PNG.
                a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
            // The attachment shows as pending in the chat before it is sent.
            waitText("📎 Фото")
            compose.onNodeWithContentDescription("Отправить").performClick()
            // The stub must receive an attachment byte-identical to the file.
            compose.waitUntil(10_000) { stub.supportMessages(hwid).any { it.attachment?.contentEquals(png.readBytes()) == true } }
        }
    }

    @Test
    fun updateDialogDownloadsAndOpensInstaller() {
        val apk = offer(installedCode() + 1, "9.9")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText("Доступно обновление")
            waitText("Новая версия 9.9")
            compose.onNodeWithText("Установить").performClick()
            val app = shadowOf(ctx as Application)
            // The download ends on the main looper, which waitUntil alone doesn't run.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); app.peekNextStartedActivity() != null }
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The installer is opened with the APK MIME type, and the downloaded file must equal
            // the offered bytes.
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertArrayEquals(apk, File(ctx.cacheDir, "updates/update.apk").readBytes())
        }
    }

    @Test
    fun updateAndVideoRules() {
        // The same versionCode as installed is no offer.
        offer(installedCode(), "same")
        runBlocking { AppUpdater.check(ctx) }
        // An equal versionCode leaves the status Idle.
        assertEquals(AppUpdater.Status.Idle, AppUpdater.status.value)

        // A failed download is reported in a toast and the dialog offers the build again.
        val info = AppUpdater.Info("x", 1, TestStub.server.baseUrl + "/app/update/file/none.apk")
        // The file is absent from the stub, so the download fails with 404.
        runBlocking { installUpdate(ctx, info) }
        assertEquals("Не удалось скачать обновление: сервер ответил 404", ShadowToast.getTextOfLatestToast())
        // After the failure, the status returns to Available with the same info, so the build can
        // be tried again.
        assertEquals(AppUpdater.Status.Available(info), AppUpdater.status.value)

        // A video is attached up to 60 MB, not a byte more.
        val video = File(ctx.cacheDir, "v.mp4")
        // setLength produces a file of exactly 62 914 560 bytes without writing any data.
        RandomAccessFile(video, "rw").use { it.setLength(60L * 1024 * 1024) }
        assertNotNull(loadVideo(ctx, Uri.fromFile(video)))
        RandomAccessFile(video, "rw").use { it.setLength(60L * 1024 * 1024 + 1) }
        // One byte over the limit makes loadVideo return null.
        assertNull(loadVideo(ctx, Uri.fromFile(video)))
    }
}
