package su.fendetia.vpn

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Автоматическая отправка журнала программы на сервер.
 *
 * Уходит в эндпоинт /applog рядом со ссылкой подписки.
 */
object LogUploader {

    private const val PREFS = "onekey_applog"
    private const val KEY_LAST = "uploaded_at"
    private const val KEY_HASH = "uploaded_hash"

    private const val MAX_BODY = 450_000 // отправляем не больше этого числа байт (хвост)

    /** Короткий 4-символьный код устройства. */
    fun code(context: Context): String =
        DeviceId.get(context).replace("-", "").take(4).uppercase(Locale.ROOT)

    fun isOneKeyHost(host: String?): Boolean {
        // A missing host becomes "" and never matches.
        val h = (host ?: "").lowercase(Locale.ROOT)
        // Only the host's last two labels are compared: they must be fendetia.su, or one of the
        // names ending in "." followed by a single top-level label, as in sub.onekeyvpn.com.
        val domain = h.split('.').takeLast(2).joinToString(".")
        return listOf("onekeysec.", "onekeyvpn.", "fendetia.su", "quorixnet.")
            .any { if (it.endsWith('.')) domain.startsWith(it) else domain == it }
    }

    /**
     * Из ссылки подписки делает адрес сервиса рядом с ней:
     *   https://host/sub/HASH/key          →  https://host/sub/HASH/applog
     * Чужой хост получает null — в чужой сервис мы ничего не шлём.
     */
    fun serviceUrl(subscriptionUrl: String, suffix: String): URL? {
        return try {
            val u = URI(subscriptionUrl.trim())
            val path = u.path ?: return null
            if (!path.startsWith("/sub/") || !isOneKeyHost(u.host)) return null
            // SECURITY: из ссылки берём ТОЛЬКО путь /sub/{hash}. Остальное
            // (если вдруг там что-то лишнее) не переносим в наш эндпоинт.
            val parts = path.split("/").filter { it.isNotEmpty() } // [sub, hash, ...]
            if (parts.size < 2) return null
            val port = if (u.port > 0) ":${u.port}" else ""
            URL("${u.scheme}://${u.host}$port/${parts[0]}/${parts[1]}/$suffix")
        } catch (e: Throwable) { null }
    }

    sealed class Result {
        object Sent : Result()
        object NoSubscription : Result()
        object Skipped : Result()      // уже слали недавно / нечего слать
        data class Failed(val why: String) : Result()
    }

    @Volatile private var busy = false

    /**
     * Отправляет журнал, если с прошлой отправки прошло больше [minIntervalMs]
     * и состав журнала изменился. Вызывать безопасно откуда угодно — в себе
     * ограничивает частоту, чтобы не спамить сервер.
     *
     * [force] = true — отправить, не глядя на таймер и на то, менялся ли журнал.
     * Если уже идёт другая отправка, force ждёт её завершения (до 10 секунд),
     * чтобы две отправки не шли одновременно.
     */
    suspend fun upload(
        context: Context,
        vm: AppViewModel,
        force: Boolean = false,
        minIntervalMs: Long = 10 * 60_000L
    ): Result = withContext(Dispatchers.IO) {
        if (busy) {
            if (!force) return@withContext Result.Skipped
            // force: подождать, пока текущая отправка не освободит место.
            var waited = 0
            // Polls at most 40 × 250 ms = 10 s. If the flag is still set after that, even a forced
            // call returns Skipped.
            while (busy && waited < 40) { delay(250); waited++ }
            if (busy) return@withContext Result.Skipped
        }
        val sub = vm.currentSubscriptionUrl() ?: return@withContext Result.NoSubscription
        val url = serviceUrl(sub, "applog") ?: return@withContext Result.NoSubscription

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // force обходит ограничение по частоте и проверку на повтор того же журнала.
        if (!force && now - prefs.getLong(KEY_LAST, 0L) < minIntervalMs) return@withContext Result.Skipped

        // Set only after the cheap checks, so skipped calls never hold the flag. Checked and set
        // under one lock, so two calls never both pass. The finally block clears it on every exit.
        synchronized(this@LogUploader) { if (busy) return@withContext Result.Skipped; busy = true }
        try {
            val logText = OneKeyVpnService.recentLogs().joinToString("\n")
            val hash = sha256(logText)
            // The hash covers only the log text, not the header, so a new timestamp alone does not
            // count as a change.
            if (!force && hash == prefs.getString(KEY_HASH, null)) {
                // Ничего нового не появилось с прошлой отправки — слать нечего.
                return@withContext Result.Skipped
            }

            val full = header(context, vm) + "\n\n" + (logText.ifEmpty { "(журнал пуст)" })
            // Over MAX_BODY the tail of the payload is kept and the header is dropped. For
            // example, 600_000 bytes keeps bytes 150_000 to 600_000.
            val body = full.toByteArray(Charsets.UTF_8).let { b ->
                if (b.size <= MAX_BODY) b else b.copyOfRange(b.size - MAX_BODY, b.size)
            }

            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 20_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("User-Agent", "v2rayTun/2.9.6 OneKey/1.22 (Android)")
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setRequestProperty("x-hwid", SubscriptionParser.deviceId)
                setRequestProperty("x-app", "OneKeyVPN")
                setRequestProperty("x-device-os", "Android")
                setRequestProperty("x-ver-os", SubscriptionParser.osVersion)
                setRequestProperty("x-device-model", SubscriptionParser.deviceModel)
                // The stream must receive exactly body.size bytes.
                setFixedLengthStreamingMode(body.size)
            }
            try {
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                if (code == 200) {
                    // KEY_HASH is written only on 200. After a failure the same log is sent again
                    // once minIntervalMs passes.
                    prefs.edit().putLong(KEY_LAST, now).putString(KEY_HASH, hash).apply()
                    Result.Sent
                } else {
                    // Время неудачной попытки тоже запоминаем, чтобы не повторять сразу.
                    prefs.edit().putLong(KEY_LAST, now).apply()
                    Result.Failed("сервер ответил $code")
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Exceptions also stamp KEY_LAST, so the next unforced call waits out the interval.
            prefs.edit().putLong(KEY_LAST, now).apply()
            Result.Failed(e.message ?: e.javaClass.simpleName)
        } finally {
            busy = false
        }
    }

    private fun header(context: Context, vm: AppViewModel): String {
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z", Locale.ROOT)
        val s = vm.state.value
        val status = when {
            s.connected -> "подключено" + (s.connectedAt?.let { " с ${df.format(Date(it))}" } ?: "")
            s.connecting -> "подключается"
            else -> "отключено"
        }
        return listOf(
            "— приложение —",
            "время: ${df.format(Date())}",
            "версия: OneKey/1.22 (132) Android",
            "ID: ${code(context)} · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            "статус: $status",
            "сервер: ${s.selected?.displayName ?: "—"}${if (s.isAuto) " (авто)" else ""}",
            "режим: ${if (s.bypassRU) "русские сайты напрямую" else "всё через сервер"}",
            "ошибка: ${s.error.ifEmpty { "—" }}"
        ).joinToString("\n")
    }

    /**
     * Gives 64 lowercase hex characters. A Byte is formatted unsigned, so -1 becomes "ff".
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
