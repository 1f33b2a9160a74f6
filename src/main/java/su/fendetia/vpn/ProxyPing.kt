package su.fendetia.vpn

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Proxy ping: runs xray-core for a batch of servers with one local HTTP inbound
 * per server and probes a 204 URL through each one, so the measured time is the
 * real proxy path. One process serves the whole batch, and each result is
 * emitted as soon as its probe finishes.
 */
object ProxyPing {

    private const val TAG = "OneKeyVPN"
    private const val PROBE_URL = "https://www.gstatic.com/generate_204"
    private const val BASE_PORT = 10900
    private const val MAX_BATCH = 40
    private const val TIMEOUT_MS = 6000
    private const val START_TIMEOUT_MS = 8000L

    /** Only protocols the bundled core runs; hysteria is excluded. */
    fun supports(s: Server): Boolean =
        s.protocol in setOf("vless", "vmess", "trojan", "ss") && s.network != "hysteria"

    /** Serialises whole measure runs so only one xray ping process uses the ports at a time. */
    private val gate = Mutex()

    /**
     * Probe `servers` in batches of [MAX_BATCH] and call [emit] per result. The whole
     * run holds the internal [gate]. Returns false if any batch could not run the engine.
     */
    suspend fun measure(context: Context, servers: List<Server>, emit: suspend (key: String, ms: Int?) -> Unit): Boolean = gate.withLock {
        var ok = true
        // Later batches still run after a failed one.
        servers.chunked(MAX_BATCH).forEach { chunk -> if (!batch(context, chunk, emit)) ok = false }
        ok
    }

    private suspend fun batch(context: Context, servers: List<Server>, emit: suspend (String, Int?) -> Unit): Boolean = coroutineScope {
        val inbounds = JSONArray(); val outbounds = JSONArray()
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        val rules = JSONArray(); val ports = HashMap<String, Int>()
        servers.forEachIndexed { i, s ->
            val ob = runCatching { XrayConfig.buildOutbound(s.toConfig()) }.getOrNull() ?: return@forEachIndexed
            ob.put("tag", "p$i"); outbounds.put(ob)
            // Ports are keyed by pingKey, so a repeated key keeps the later port. Index i is the
            // position within the batch, so every batch reuses 10900..10939, which is why runs are
            // serialised by the gate.
            ports[s.pingKey] = BASE_PORT + i
            // One local HTTP inbound per server, routed to that server's outbound.
            inbounds.put(JSONObject().put("tag", "in$i").put("listen", "127.0.0.1")
                .put("port", BASE_PORT + i).put("protocol", "http").put("settings", JSONObject().put("allowTransparent", false)))
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("in$i")).put("outboundTag", "p$i"))
        }
        // Nothing is emitted for this batch when no outbound could be built.
        if (ports.isEmpty()) { Log.i(TAG, "proxy ping: no supported outbounds"); return@coroutineScope false }
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "none").put("access", "none"))
            .put("dns", JSONObject().put("servers", JSONArray().put("8.8.8.8").put("1.1.1.1")))
            .put("inbounds", inbounds).put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))

        val libxray = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        if (!libxray.exists()) return@coroutineScope false
        if (!libxray.canExecute()) runCatching { libxray.setExecutable(true) }
        val dir = File(context.cacheDir, "ping").apply { mkdirs() }
        val cfg = File(dir, "ping.json").apply { writeText(config.toString()) }
        val proc = try {
            ProcessBuilder(listOf(libxray.absolutePath, "run", "-config", cfg.absolutePath))
                .directory(context.filesDir).redirectErrorStream(true).start()
        } catch (e: Exception) { Log.i(TAG, "proxy ping: start failed: $e"); cfg.delete(); return@coroutineScope false }
        // The engine's merged output is read and discarded here so it cannot fill the pipe and
        // stall the process; stream errors are ignored.
        val drain = launch(Dispatchers.IO) {
            runCatching { proc.inputStream.use { val b = ByteArray(4096); while (it.read(b) >= 0) {} } }
        }
        try {
            // Wait only for a cheap TCP connect to the first inbound.
            val first = ports.values.first()
            // Only one inbound is polled, since all inbounds come from the same process and
            // config. HashMap order decides which one.
            if (!waitPort(first, START_TIMEOUT_MS)) { Log.i(TAG, "proxy ping: engine port not open"); return@coroutineScope false }
            val probes = servers.map { s ->
                async(Dispatchers.IO) {
                    val port = ports[s.pingKey]
                    if (port == null) emit(s.pingKey, null) else keepaliveProbe(port) { ms -> emit(s.pingKey, ms) }
                }
            }
            probes.awaitAll(); true
        } finally { if (Build.VERSION.SDK_INT >= 26) proc.destroyForcibly() else proc.destroy(); drain.cancel(); cfg.delete() }
    }

    private suspend fun waitPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Each attempt waits up to 300 ms for the connect and then 100 ms more, so about 20
            // tries fit in 8000 ms.
            val ok = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) } }.isSuccess
            if (ok) return true
            delay(100)
        }
        return false
    }

    /**
     * Probes twice through the local inbound. The first result is emitted right away;
     * the second is emitted only when it succeeds and is lower than the first.
     */
    private suspend fun keepaliveProbe(port: Int, emit: suspend (Int?) -> Unit) {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        val first = once(proxy)
        Log.i(TAG, "proxy ping :$port first=$first")
        if (first == null) { emit(null); return }
        emit(first)
        val second = once(proxy)
        Log.i(TAG, "proxy ping :$port second=$second")
        // The second request may reuse the kept-alive connection and so skip setup cost.
        if (second == null || second >= first) return
        emit(second) // a lower second reading replaces the first
    }

    private fun once(proxy: Proxy): Int? {
        return try {
            val t0 = System.nanoTime()
            val c = URL(PROBE_URL).openConnection(proxy) as HttpURLConnection
            c.connectTimeout = TIMEOUT_MS; c.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx reply still counts as reachable.
            c.useCaches = false; c.instanceFollowRedirects = false
            c.setRequestProperty("Connection", "keep-alive")
            // The body is read so the connection can be reused; a read failure does not change the
            // result.
            val code = c.responseCode; runCatching { c.inputStream.use { it.readBytes() } }
            // Time spans connect, proxy handshake and response; a 0.4 ms reading truncates to 0
            // and is raised to 1, so 0 never appears.
            if (code in 200..399) maxOf(1, ((System.nanoTime() - t0) / 1_000_000).toInt()) else null
        } catch (_: Exception) { null }
    }
}
