package su.fendetia.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val SCAN_TAG = "OneKeyVPN"

// What releaseScannerView needs; kept in the PreviewView's tag.
private class ScannerHandle(val executor: ExecutorService) {
    @Volatile var released = false
    var provider: ProcessCameraProvider? = null
    var preview: Preview? = null
    var analysis: ImageAnalysis? = null
}

// Camera preview bound to lifecycleOwner; every decoded QR text goes to onResult on the main
// thread. Without a camera (or CameraX) the view is still returned, only empty.
fun createScannerView(ctx: Context, lifecycleOwner: LifecycleOwner, onResult: (String) -> Unit): View {
    val view = PreviewView(ctx)
    val handle = ScannerHandle(Executors.newSingleThreadExecutor())
    view.tag = handle
    val main = Handler(Looper.getMainLooper())
    try {
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            // Runs on the main thread; the view may already be released by then.
            if (handle.released) return@addListener
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(view.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(handle.executor, ImageAnalysis.Analyzer { image ->
                    val text = analyzeFrame(image)
                    if (text != null) main.post { if (!handle.released) onResult(text) }
                })
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA,
                    preview, analysis)
                handle.provider = provider
                handle.preview = preview
                handle.analysis = analysis
            } catch (e: Exception) {
                Log.w(SCAN_TAG, "scanner: camera bind failed", e)
            }
        }, ContextCompat.getMainExecutor(ctx))
    } catch (e: Exception) {
        Log.w(SCAN_TAG, "scanner: camera unavailable", e)
    }
    return view
}

// Unbinds the camera and stops decoding. Safe when the camera never started.
fun releaseScannerView(view: View) {
    val handle = view.tag as? ScannerHandle ?: return
    handle.released = true
    try {
        handle.analysis?.clearAnalyzer()
        val provider = handle.provider
        val preview = handle.preview
        val analysis = handle.analysis
        if (provider != null && preview != null && analysis != null) provider.unbind(preview, analysis)
    } catch (e: Exception) {
        Log.w(SCAN_TAG, "scanner: release failed", e)
    }
    handle.provider = null
    handle.preview = null
    handle.analysis = null
    handle.executor.shutdown()
}

// Y plane of a YUV_420_888 frame → QR text. The frame is always closed.
private fun analyzeFrame(image: ImageProxy): String? {
    try {
        val plane = image.planes[0]
        val buffer = plane.buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return decodeQr(bytes, image.width, image.height, plane.rowStride)
    } catch (e: Exception) {
        Log.w(SCAN_TAG, "scanner: frame decode failed", e)
        return null
    } finally {
        image.close()
    }
}

// Luminance bytes (rowStride bytes per row) → QR text, or null when no QR code is found.
internal fun decodeQr(luminance: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
    val source = PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false)
    val bitmap = BinaryBitmap(HybridBinarizer(source))
    val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8")
    return try {
        QRCodeReader().decode(bitmap, hints).text
    } catch (e: ReaderException) {
        null
    }
}
