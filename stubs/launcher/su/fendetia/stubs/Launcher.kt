// Stand-in for an Android device: starts the stand-in servers (StubServer), points the app's address
// settings at them and runs MainActivity under Robolectric (the Android host of this project). The
// screen is drawn into a window where a display exists (mouse clicks become taps, the wheel scrolls) and into
// target/screen.png every second either way. Runs until the window closes or the process is stopped.
package su.fendetia.stubs

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import java.awt.GraphicsEnvironment
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowVpnService
import su.fendetia.vpn.MainActivity

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric sets java.awt.headless=true when its runner loads, so AWT is asked first.
        System.setProperty("launcher.window", (!GraphicsEnvironment.isHeadless()).toString())
        val stub = StubServer(port = Integer.getInteger("stubs.port", 8765)).start()
        System.setProperty("su.fendetia.vpn.api", stub.baseUrl)
        System.setProperty("su.fendetia.vpn.pairing", stub.baseUrl)
        System.setProperty("su.fendetia.vpn.monitor", stub.baseUrl + "/node-monitor/api/load-public")
        System.setProperty("launcher.key", stub.issueKey("demo"))
        println("Stand-in servers: ${stub.baseUrl}; a key to add: ${System.getProperty("launcher.key")}")
        val result = JUnitCore.runClasses(DeviceRun::class.java)
        result.failures.forEach { println(it.trace) }
        stub.stop()
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRun {
    /** Each gesture: where the finger goes down, then where it moves and lifts. */
    private val gestures = ConcurrentLinkedQueue<List<Pair<Int, Int>>>()
    private var pressedAt = 0 to 0
    private val typed = ConcurrentLinkedQueue<String>()
    private val services = HashMap<Class<Service>, ServiceController<Service>>()
    @Volatile private var closed = false

    @Test
    fun run() {
        // Frames come from the clock (every 16 ms of it), so the screen's endless animations let the looper idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // This device has already given the app its VPN consent.
        ShadowVpnService.setPrepareResult(null)
        // The APK's native libraries: the stand-in engine (stubs/engine/libxray.so).
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/engine").absolutePath
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The add-key dialog fills its field from the clipboard: the stand-in server's key is put there.
        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("key", System.getProperty("launcher.key")))
        val window = System.getProperty("launcher.window") == "true"
        val decor = activity.window.decorView
        val label = JLabel()
        if (window) SwingUtilities.invokeAndWait {
            val frame = JFrame("VPN")
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { pressedAt = e.x * 2 to e.y * 2 }
                override fun mouseReleased(e: MouseEvent) { gestures.add(listOf(pressedAt, e.x * 2 to e.y * 2)) }
                // The wheel scrolls as a swipe would.
                override fun mouseWheelMoved(e: MouseWheelEvent) {
                    gestures.add(listOf(e.x * 2 to e.y * 2, e.x * 2 to e.y * 2 - e.wheelRotation * 240))
                }
            }
            label.addMouseListener(mouse)
            label.addMouseWheelListener(mouse)
            label.verticalAlignment = JLabel.TOP
            label.horizontalAlignment = JLabel.LEFT
            frame.contentPane.add(label)
            java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
                // Ctrl+V pastes the desktop's clipboard text.
                if (e.id == java.awt.event.KeyEvent.KEY_TYPED) typed.add(if (e.keyChar == '\u0016') java.awt.Toolkit.getDefaultToolkit()
                    .systemClipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor) as String else e.keyChar.toString())
                false
            }
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : java.awt.event.WindowAdapter() {
                override fun windowClosed(e: java.awt.event.WindowEvent) { closed = true }
            })
            val screen = activity.resources.displayMetrics
            frame.setSize(screen.widthPixels / 2 + 16, screen.heightPixels / 2 + 40)
            frame.isVisible = true
        }
        val out = File("target/screen.png")
        var lastShot = 0L
        while (!closed) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            while (true) { touch(gestures.poll() ?: break) }
            while (true) { type(typed.poll() ?: break) }
            // As the system would: a service the app starts gets created and its start command run.
            while (true) {
                val intent = shadowOf(activity.application).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(cls) { Robolectric.buildService(cls).create() }.withIntent(intent).startCommand(0, 1)
            }
            if (System.currentTimeMillis() - lastShot < (if (window) 200 else 1000)) continue
            lastShot = System.currentTimeMillis()
            val bmp = screen(decor.width, decor.height)
            val tmp = File("target/screen.png.tmp")
            tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            tmp.renameTo(out)
            if (window) {
                val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
                val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
                img.setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width)
                val scaled = img.getScaledInstance(bmp.width / 2, bmp.height / 2, java.awt.Image.SCALE_SMOOTH)
                SwingUtilities.invokeLater { label.icon = ImageIcon(scaled) }
            }
        }
    }

    /** Every window of the app (activity, dialogs, sheets), each at the place its gravity gives. */
    private fun roots(): List<Pair<View, Pair<Int, Int>>> {
        val g = WindowManagerGlobal.getInstance()
        val all = g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it.isShown && it.width > 0 }
        val screenW = all.maxOf { it.width }; val screenH = all.maxOf { it.height }
        return all.map { v ->
            val gravity = (v.layoutParams as? WindowManager.LayoutParams)?.gravity ?: 0
            val x = (screenW - v.width) / 2
            val y = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) screenH - v.height
                else if (v.height < screenH) (screenH - v.height) / 2 else 0
            v to (x to y)
        }
    }

    private fun screen(w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for ((v, at) in roots()) {
            canvas.save(); canvas.translate(at.first.toFloat(), at.second.toFloat()); v.draw(canvas); canvas.restore()
        }
        return bmp
    }

    /** Typed text goes to the focused text field through its input connection, as a keyboard app would send it. */
    private fun type(text: String) {
        val field = roots().mapNotNull { it.first.findFocus() }.lastOrNull() ?: return
        val ic = field.onCreateInputConnection(EditorInfo()) ?: return
        when (text) {
            "\b" -> ic.deleteSurroundingText(1, 0)
            "\n" -> ic.performEditorAction(EditorInfo.IME_ACTION_DONE)
            else -> ic.commitText(text, 1)
        }
    }

    private fun touch(path: List<Pair<Int, Int>>) {
        val (x, y) = path.first()
        val (v, at) = roots().lastOrNull { (v, at) -> x >= at.first && y >= at.second && x < at.first + v.width && y < at.second + v.height } ?: return
        val t = SystemClock.uptimeMillis()
        val (x2, y2) = path.last()
        val steps = listOf(MotionEvent.ACTION_DOWN to (x to y)) +
            (1..5).map { MotionEvent.ACTION_MOVE to (x + (x2 - x) * it / 5 to y + (y2 - y) * it / 5) } +
            listOf(MotionEvent.ACTION_UP to (x2 to y2))
        for ((i, step) in steps.withIndex()) {
            val (action, p) = step
            val e = MotionEvent.obtain(t, t + i * 16L, action, (p.first - at.first).toFloat(), (p.second - at.second).toFloat(), 0)
            v.dispatchTouchEvent(e); e.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }
}
