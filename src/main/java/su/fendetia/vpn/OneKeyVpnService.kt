/*
 * Runs the VPN as a foreground VpnService. It writes the chosen config to a file, establishes a
 * TUN interface and starts the xray or hysteria executable as a child process. It then waits until
 * that process's local SOCKS5 port accepts connections, and only after that hands a duplicate of
 * the TUN descriptor to the in-process T2s bridge. startVpn launches connect on a coroutine, while
 * stopVpn tears down T2s, the process and the TUN under one lock; the starting, stopping and
 * running flags keep the two paths from overlapping. The companion object holds the inputs
 * (pendingConfig, pendingEngine, pendingLabel) and the observable state (runningState, stoppedAt,
 * startError, logsFlow).
 */
package su.fendetia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import t2s.T2s

/**
 * VPN-сервис. Архитектура:
 *
 *   VpnService (TUN fd)
 *       │
 *       ├──► t2s (in-process tun2socks) ──► SOCKS5 127.0.0.1:<port>
 *       └──► backend (libxray.so | libhysteria.so) ──(выходит в сеть мимо VPN)
 *
 * Бэкенд поднимает SOCKS5-сервер, а t2s заворачивает трафик TUN в этот SOCKS5.
 * Само приложение исключено из VPN, поэтому трафик бэкенда идёт в сеть напрямую.
 *
 * `connect()` ждёт, пока SOCKS5 реально не начнёт принимать соединения, а любой
 * сбой (бэкенд умер, порт не открылся, ошибка моста) пишется в [startError]
 * и останавливает сервис.
 */
class OneKeyVpnService : VpnService() {

    /**
     * Guards tunPfd, backendProc and the running flag, so the publish steps in connectInner and
     * the teardown in stopVpn never interleave.
     */
    private val lock = Any()

    /**
     * Owned and closed by the service in stopVpn; T2s receives its own duplicate of this
     * descriptor instead.
     */
    private var tunPfd: ParcelFileDescriptor? = null
    /**
     * Assigned only after the process has started and no stop is pending; pumpBackendLog compares
     * against it by identity to tell an unexpected exit from a deliberate kill.
     */
    private var backendProc: Process? = null

    /** Вся работа идёт в корутинах; их необработанные ошибки только пишутся в лог. */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() +
            CoroutineExceptionHandler { _, e ->
                appendLog("[error] корутина: ${e.message}")
            },
    )

    /**
     * Any intent other than ACTION_STOP, including a null intent, is treated as a start request.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        startVpn()
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        appendLog("[onekey] VPN отозван системой")
        stopVpn()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Clears stopping so the stopVpn call below is not skipped when an earlier stop already
        // set the flag; destruction therefore always runs the full teardown.
        stopping = false
        stopVpn()
        // Cancels the whole scope, including any log pump still running; unlike stopVpn, the scope
        // cannot be reused afterwards.
        scope.cancel()
        super.onDestroy()
    }

    /** [starting] не даёт начать второе подключение, пока первое ещё в полёте
     *  и [running] не поднят. [stopping] (ниже) ставится в [stopVpn] и читается
     *  изнутри [connect], чтобы запуск не продолжался после остановки. */
    @Volatile private var starting = false

    private fun startVpn() {
        // starting covers the gap between launching connect and setting running, so two quick
        // start commands produce a single connection.
        if (OneKeyVpnService.running || starting) return // уже идёт / поднят
        starting = true
        stopping = false
        val fresh = OneKeyVpnService.pendingConfig
        // readLastConfig must run before pendingEngine is read below, because it overwrites
        // pendingEngine and pendingLabel from preferences. A config taken from memory keeps
        // whatever engine is already set.
        val config = fresh ?: readLastConfig()?.also {
            appendLog("[onekey] конфиг из файла (always-on)")
        }
        val engine = OneKeyVpnService.pendingEngine
        // Only the exact value "hysteria" selects the hysteria port; any other engine string uses
        // the xray SOCKS port.
        val port = if (engine == "hysteria") HysteriaConfig.SOCKS5_PORT else XrayConfig.SOCKS_PORT
        startForeground(NOTIFICATION_ID, buildNotification())
        if (config == null) {
            appendLog("[error] pendingConfig пустой — запуск без конфига (always-on?)")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Records the app's current tx+rx byte count, so totalBytes reports only traffic since
        // this start.
        bytesBaseline = currentUidBytes()
        // Saved before connecting, so even a start that later fails becomes the config reused by a
        // start without pendingConfig.
        saveLastConfig(config, engine, pendingLabel)
        // [starting] снимается на любом исходе [connect].
        scope.launch(Dispatchers.IO) {
            connect(engine, config, port)
        }
    }

    private fun connect(engine: String, configText: String, port: Int) {
        try {
            connectInner(engine, configText, port)
        } finally {
            // Runs whether connectInner succeeds, returns early or throws.
            starting = false
        }
    }

    private fun connectInner(engine: String, configText: String, port: Int) {
        try {
            val hysteria = engine == "hysteria"
            val bin = nativeBinary(if (hysteria) "hysteria" else "xray")
            val cfg = File(filesDir, if (hysteria) "hysteria_config.yaml" else "xray_config.json")
            cfg.writeText(configText)

            val builder = Builder()
                .setMtu(1500)
                .setSession("OneKey VPN")
                .addAddress("10.0.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("8.8.8.8")

            // Само приложение (и его бэкенд) идёт мимо VPN, иначе трафик зациклится.
            try { builder.addDisallowedApplication(packageName) } catch (e: Exception) {
                appendLog("[warn] addDisallowedApplication: ${e.message}")
            }
            // RU-приложения мимо VPN (сплит-туннель).
            var ruCount = 0
            // addDisallowedApplication throws for packages that are not installed, so those are
            // skipped and ruCount counts only the accepted ones.
            if (RuApps.enabled(this)) {
                for (pkg in RuApps.PACKAGES) {
                    try { builder.addDisallowedApplication(pkg); ruCount++ } catch (e: Exception) {
                    }
                }
                appendLog("[info] RU-приложения мимо VPN: $ruCount")
            }

            // establish returns null when the app has no VPN consent or the system refuses the
            // interface.
            val tun = builder.establish()
                ?: throw IllegalStateException("Система не дала поднять VPN-интерфейс (включён другой VPN или always-on?)")
            // Под тем же локом, что и [stopVpn], чтобы не разминуться с остановкой.
            synchronized(lock) {
                // If a stop arrived during setup, stopVpn has already run and will never see this
                // descriptor, so it is closed here.
                if (stopping) { tun.close(); return }
                tunPfd = tun
            }

            val cmd = if (hysteria) {
                listOf(bin.absolutePath, "client", "-c", cfg.absolutePath)
            } else {
                listOf(bin.absolutePath, "run", "-config", cfg.absolutePath)
            }
            val pb = ProcessBuilder(cmd).directory(filesDir)
            pb.environment()["XRAY_LOCATION_ASSET"] = filesDir.absolutePath
            // Merging stderr into stdout lets a single reader drain both streams, so the child
            // cannot block on a full pipe.
            val backend = pb.redirectErrorStream(true).start()
            synchronized(lock) {
                // Same race as above: a stop that has already run would not kill this process.
                if (stopping) { kill(backend); return }
                backendProc = backend
            }
            scope.launch { pumpBackendLog(backend, engine) }

            // Fails if the port stays closed, the backend dies or a stop begins within 20 seconds.
            if (!waitForSocks(port, timeoutMs = 20_000)) {
                val why = lastProbeError
                appendLog("[error] SOCKS5 :$port недоступен за 20с; последняя ошибка пробы: $why")
                fail("Движок не запустился за 20 секунд — попробуйте другой сервер")
                return
            }

            synchronized(lock) {
                if (stopping) return // остановка уже идёт
                // dup plus detachFd yields a raw descriptor that T2s takes over, while tunPfd
                // stays separately closable by stopVpn.
                val rawFd = ParcelFileDescriptor.dup(tun.fileDescriptor).detachFd()
                try {
                    T2s.start(rawFd.toLong(), "127.0.0.1:$port", 1500)
                } catch (t: Throwable) {
                    // не оставлять открытой копию fd
                    runCatching { ParcelFileDescriptor.adoptFd(rawFd).close() }
                    throw t
                }
                // Set under the lock, so stopVpn sees either a fully started bridge or none at
                // all.
                running = true
                runningState.value = true
            }
            updateNotification(pendingLabel?.takeIf { it.isNotBlank() }?.let {
                "Подключено · $it"
            } ?: "Подключено")
            appendLog("[onekey] VPN запущен ($engine + tun2socks in-process)")
        } catch (t: Throwable) {
            appendLog("[start error] ${t.message}")
            fail(t.message ?: "Не удалось запустить VPN")
        }
    }

    /** Запоминает ошибку запуска в [startError] и останавливает VPN,
     *  если остановка ещё не идёт. */
    private fun fail(message: String) {
        // Skips when a stop is already in progress, so errors caused by teardown (a killed
        // process, a closed socket) do not overwrite startError.
        if (stopping) return
        // Pairing the message with a timestamp makes two identical failures distinct values;
        // otherwise the StateFlow would not emit the second one.
        startError.value = System.currentTimeMillis() to message
        stopVpn()
    }

    /** Дренирует stdout+stderr бэкенда в лог. Если бэкенд завершился сам,
     *  пока VPN работал, — это ошибка и VPN останавливается. */
    private fun pumpBackendLog(backend: Process, engine: String) {
        try {
            // Blocks until the process closes its output, normally when it exits.
            backend.inputStream.bufferedReader().forEachLine { appendLog("[$engine] $it") }
        } catch (e: Throwable) {
            if (running) appendLog("[$engine] чтение лога прервано: ${e.message}")
        }
        // stopVpn clears running before killing the process, so a deliberate stop skips this
        // branch, and the identity check ignores a process from an earlier session.
        if (running && backendProc === backend) {
            appendLog("[$engine] завершился неожиданно")
            fail("Движок VPN завершился — проверьте соединение и попробуйте снова")
        }
    }

    /** Process.isAlive есть только с API 26. */
    private fun alive(backend: Process): Boolean =
        if (Build.VERSION.SDK_INT >= 26) backend.isAlive else try {
            // exitValue throws IllegalThreadStateException while the process is still running,
            // which is read as alive.
            backend.exitValue(); false
        } catch (e: IllegalThreadStateException) {
            true
        }

    /** destroyForcibly() есть только с API 26. */
    private fun kill(backend: Process) {
        if (Build.VERSION.SDK_INT >= 26) backend.destroyForcibly() else backend.destroy()
    }

    /**
     * Идемпотентна: повторный вызов, пока выставлен [stopping], ничего не делает.
     */
    @Volatile private var stopping = false

    private fun stopVpn() {
        synchronized(lock) {
            // stopping stays true until the next startVpn or onDestroy clears it, so repeated stop
            // commands do nothing.
            if (stopping) return
            stopping = true
            // running is cleared before the process is killed, so pumpBackendLog does not report
            // the kill as an unexpected exit.
            running = false
            runningState.value = false
            stoppedAt.value = System.currentTimeMillis()
            // Each step has its own try, so one failure does not skip closing the rest.
            try { T2s.stop() } catch (e: Exception) { }
            try { backendProc?.let { kill(it) } } catch (e: Exception) { }
            backendProc = null
            try { tunPfd?.close() } catch (e: Exception) { }
            tunPfd = null
        }
        // cancelChildren, unlike cancel, keeps the scope usable for the next start.
        scope.coroutineContext.cancelChildren()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        appendLog("[onekey] VPN остановлен")
    }

    /** Последняя ошибка пробы SOCKS5-порта, для лога. */
    private var lastProbeError: String = ""

    /**
     * Each round is up to 250 ms of connect plus 100 ms of sleep. With the port refused
     * immediately, a 20 000 ms timeout allows roughly 200 probes, and fewer when connects hang
     * until their timeout.
     */
    private fun waitForSocks(port: Int, timeoutMs: Long): Boolean {
        val giveUpAt = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < giveUpAt) {
            if (stopping) return false
            // Ends early once stopVpn has cleared backendProc or the process has exited, instead
            // of waiting out the full timeout.
            val backend = backendProc ?: return false
            if (!alive(backend)) return false
            try {
                Socket().use { s ->
                    protect(s)
                    s.connect(InetSocketAddress("127.0.0.1", port), 250)
                }
                return true
            } catch (e: Exception) {
                lastProbeError = "${e.javaClass.simpleName}: ${e.message ?: ""}"
            }
            // An interrupt is swallowed, and the loop keeps going until the deadline.
            try { Thread.sleep(100) } catch (ignored: InterruptedException) { }
        }
        return false
    }

    /** Бинарник бэкенда лежит в nativeLibraryDir как lib<name>.so. */
    private fun nativeBinary(name: String): File {
        val libDir = applicationInfo.nativeLibraryDir
        val f = File(libDir, "lib$name.so")
        if (!f.exists()) throw IllegalStateException(
            "lib$name.so не найден в $libDir (нет под ABI устройства?)")
        // A failed chmod is ignored; the start error then comes from ProcessBuilder.
        if (!f.canExecute()) runCatching { f.setExecutable(true) }
        return f
    }

    private fun buildNotification(text: String = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026"): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // The channel is created only once, at low importance.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "OneKey VPN", NotificationManager.IMPORTANCE_LOW)
                )
            }
            Notification.Builder(this, CHANNEL_ID)
        } else @Suppress("DEPRECATION") Notification.Builder(this)

        // Request codes 0 and 1 keep the two PendingIntents distinct.
        val openMain = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Delivers ACTION_STOP back to onStartCommand, which runs stopVpn.
        val stopPi = PendingIntent.getService(
            this, 1,
            Intent(this, OneKeyVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopAction = Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            "Отключить", stopPi,
        ).build()

        return builder
            .setContentTitle("OneKey VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openMain)
            .addAction(stopAction)
            .build()
    }

    private fun updateNotification(text: String) {
        // Any failure while posting is ignored, so the connection is unaffected.
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(text))
        }
    }

    companion object {
        const val ACTION_START = "su.fendetia.vpn.START"
        const val ACTION_STOP = "su.fendetia.vpn.STOP"

        /** Конфиг для следующего запуска VPN. */
        @Volatile var pendingConfig: String? = null
        /** Имя сервера/профиля для заголовка уведомления (не id). */
        @Volatile var pendingLabel: String? = null
        /** true после успешного поднятия; сбрасывается в stopVpn(). */
        @Volatile var running = false
        @Volatile var pendingEngine: String = "xray"
        /**
         * Mirrors running for collectors; both are written together under the lock.
         */
        val runningState = MutableStateFlow(false)
        /** Время последней остановки VPN. */
        val stoppedAt = MutableStateFlow(0L)
        /** Время и текст последней ошибки запуска. */
        val startError = MutableStateFlow<Pair<Long, String>?>(null)

        /**
         * A bounded log shared by all threads and guarded by its own monitor.
         */
        private val logBuffer = ArrayDeque<String>()
        private const val MAX_LOG_LINES = 400
        val logsFlow = MutableStateFlow<List<String>>(emptyList())

        /** Байты приложения (tx+rx) на момент запуска VPN. */
        private var bytesBaseline: Long = 0L

        internal fun appendLog(line: String) {
            synchronized(logBuffer) {
                Log.i("OneKeyVPN", line)
                logBuffer.addLast(line)
                // With MAX_LOG_LINES at 400, adding a 401st line drops the oldest, so the size
                // stays 400.
                while (logBuffer.size > MAX_LOG_LINES) logBuffer.removeFirst()
                // Publishes a copy, so collectors never see the deque change under them.
                logsFlow.value = logBuffer.toList()
            }
        }

        fun clearLogs() {
            synchronized(logBuffer) { logBuffer.clear() }
            logsFlow.value = emptyList()
        }

        fun recentLogs(): List<String> = synchronized(logBuffer) { logBuffer.toList() }

        private const val CHANNEL_ID = "onekey_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Счётчик байтов приложения с момента запуска VPN.
         */
        fun totalBytes(): Long {
            val uid = android.os.Process.myUid()
            val tx = TrafficStats.getUidTxBytes(uid)
            val rx = TrafficStats.getUidRxBytes(uid)
            // When per-UID stats are unsupported, returns 0 rather than a meaningless difference.
            if (tx == TrafficStats.UNSUPPORTED.toLong()) return 0L
            // With baseline 1000 and current tx+rx 1500 the result is 500; a counter lower than
            // the baseline is clamped to 0.
            return (tx + rx - bytesBaseline).coerceAtLeast(0L)
        }

        private fun currentUidBytes(): Long {
            val uid = android.os.Process.myUid()
            val tx = TrafficStats.getUidTxBytes(uid)
            return if (tx == TrafficStats.UNSUPPORTED.toLong()) 0L else
                tx + TrafficStats.getUidRxBytes(uid)
        }
    }

    private fun lastConfigFile(): File = File(filesDir, "last_config.json")

    /**
     * Errors are ignored; a null label is stored as an empty string.
     */
    private fun saveLastConfig(config: String, engine: String, label: String?) {
        runCatching {
            lastConfigFile().writeText(config)
            getSharedPreferences("onekey_vpn_last", MODE_PRIVATE).edit()
                .putString("engine", engine)
                .putString("label", label ?: "")
                .apply()
        }
    }

    private fun readLastConfig(): String? = runCatching {
        val file = lastConfigFile()
        // This return leaves readLastConfig itself with null, before any preference is read.
        if (!file.exists()) return null
        val prefs = getSharedPreferences("onekey_vpn_last", MODE_PRIVATE)
        pendingEngine = prefs.getString("engine", "xray") ?: "xray"
        // An empty stored label turns back into null.
        pendingLabel = prefs.getString("label", "")?.takeIf { it.isNotBlank() }
        val text = file.readText()
        // A blank file yields null, so startVpn treats it as having no config.
        text.ifBlank { null }
    }.getOrNull()
}
