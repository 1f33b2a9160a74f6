/*
 * Tests QR reading from camera frames, extractKey's rules, and the scanner opened from the add-key
 * sheet. frame renders text with TVPairing.qrBitmap and packs its gray levels into a row-padded
 * byte plane, laid out like a camera's Y plane, for decodeQr. Robolectric has no camera, so the
 * full flow opens and closes the preview, then passes a decoded frame through extractKey into
 * vm.importKey itself.
 */
package su.fendetia.vpn

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @get:Rule(order = 0) val freshApp = FreshViewModels()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // A camera frame's Y plane holding the QR of text, rows padded to stride bytes.
    private fun frame(text: String, stride: Int): Pair<ByteArray, Int> {
        val bmp = TVPairing.qrBitmap(text, 200)
        val w = bmp.width
        val px = IntArray(w * w).also { bmp.getPixels(it, 0, w, 0, 0, w, w) }
        // Byte i maps to row i / stride and column i % stride, and columns at or past w are zero
        // padding. With stride 208 and w 200, byte 415 is row 1, column 207, which is padding. The
        // low 8 bits of an ARGB pixel are blue, which equals the gray level for black and white
        // pixels. The pair returns the bytes and the width, which is also the height.
        return ByteArray(stride * w) { i -> if (i % stride < w) (px[i / stride * w + i % stride] and 0xFF).toByte() else 0 } to w
    }

    /**
     * Depth-first search of the view tree for the first PreviewView, or null if there is none.
     */
    private fun View.preview(): PreviewView? = this as? PreviewView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).preview() } }

    @Test
    fun decodeQrReadsFrame() {
        val text = "vless://id@host:443?type=tcp#Сервер"
        // A stride of 208, wider than the image, checks that decodeQr skips row padding.
        val (y, w) = frame(text, 208)
        assertEquals(text, decodeQr(y, w, w, 208))
        // A frame of all -1 bytes (0xFF) is plain white, so it has no QR and gives null.
        assertNull(decodeQr(ByteArray(w * w) { -1 }, w, w))
    }

    @Test
    fun extractKeyRules() {
        val key = "vless://id@host:443?type=tcp"
        // The key may come in the url= query or in the path after import/, and it is decoded in
        // both cases.
        assertEquals(key, extractKey("okvpn://import?url=" + Uri.encode(key)))
        assertEquals(key, extractKey("okvpn://import/" + Uri.encode(key)))
        // A url value that is not a key yields null.
        assertNull(extractKey("okvpn://import?url=plain"))
        // A bare key is accepted once trimmed of surrounding whitespace.
        assertEquals(key, extractKey("  $key\n"))
        assertNull(extractKey("no key here"))
        // A TV pairing link is not a key.
        assertNull(extractKey("ONEKEYVPN://tv?code=ABCDEF"))
    }

    @Test
    fun scannerOpensFromAddKeyAndScannedKeyImports() {
        val sub = TestStub.server.issueKey()
        val activity = compose.activity
        // The device is given a camera feature and the camera permission, so the flow does not
        // stop at a missing camera or at a permission prompt.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Ввести ключ").performClick()
        compose.onNodeWithText("Сканировать QR-код").performClick()
        val root = activity.window.decorView
        // Opening the scanner must put a PreviewView into the window's views.
        compose.waitUntil(5_000) { root.preview() != null }
        compose.onNodeWithText("Закрыть").performClick()
        // Close removes the preview again, and the add-key sheet must be back.
        compose.waitUntil(5_000) { root.preview() == null }
        compose.onNodeWithText("Добавить подписку или ключ").assertExists()
        // No camera here: hand the decoded QR on as the scanner's callback would.
        val (y, w) = frame("okvpn://import?url=" + Uri.encode(sub), 200)
        // The !! operators make the test fail if either decoding or key extraction returns null.
        compose.runOnUiThread { activity.vm.importKey(extractKey(decodeQr(y, w, w)!!)!!) }
        // The main looper is idled on each poll so the import's posted work runs.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.vm.state.value.servers.isNotEmpty() }
    }
}
