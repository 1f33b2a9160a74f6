package su.fendetia.vpn

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Live per-server reachability + latency. Servers supported by [ProxyPing]
 * are probed through a proxy; everything else gets a plain TCP connect
 * time, and Hysteria servers get TCP connects to common ports followed by
 * a UDP datagram probe. Per-server states are published into a Compose
 * [mutableStateMapOf], so every card observes only its own entry.
 * Process-wide singleton so results are shared and survive navigation.
 */
object ServerPingStore {
    private const val PROBE_TIMEOUT_MS = 2000
    private const val HYSTERIA_PROBE_TIMEOUT_MS = 1500
    /**
     * SupervisorJob means one failing probe does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()

    @Volatile
    private var appContext: Context? = null

    /** Proxy probes need a context; without one every server is probed directly. */
    fun attach(context: Context) {
        // The application context is kept so this process-wide object never holds an Activity.
        appContext = context.applicationContext
    }

    enum class State {
        IDLE,
        CHECKING,
        ALIVE,
        DEAD
    }

    data class Result(val state: State, val displayMs: Int?) {
        companion object {
            val IDLE = Result(State.IDLE, null)
            val CHECKING = Result(State.CHECKING, null)
            val DEAD = Result(State.DEAD, null)
            /**
             * Latencies under 10 ms keep the ALIVE state but show no number, so alive(7) has
             * displayMs null and alive(42) has 42. Such servers also drop out of the measured set
             * in bestServer.
             */
            fun alive(ms: Int) = Result(State.ALIVE, if (ms >= 10) ms else null)
        }
    }

    private val results = mutableStateMapOf<String, Result>()

    /** IP each server address resolved to — matches a load entry by host IP. */
    private val resolvedIp = ConcurrentHashMap<String, String>()

    fun result(server: Server): Result = results[server.pingKey] ?: Result.IDLE

    private val load = mutableStateMapOf<String, Double>()
    private val LOAD_URL = System.getProperty("su.fendetia.vpn.monitor") ?: "https://monitor.example/node-monitor/api/load-public"
    private var loadJob: Job? = null

    /**
     * Node load, matched by the configured address or, as a fallback, the
     * IP the hostname resolved to.
     */
    fun loadOf(server: Server): Double? {
        return load[server.address]
            ?: resolvedIp[server.pingKey]?.let { load[it] }
    }

    /** ~60% latency + ~40% load. */
    private fun score(maxMs: Int, server: Server, ms: Int?): Double {
        // A missing latency counts as 1.5 times the slowest measured one. With maxMs 200, ms 100
        // and load 0.2, the score is 0.5*0.6 + 0.2*0.4 = 0.38. With no latency it starts at
        // 1.5*0.6 = 0.9.
        val lat = (ms?.toDouble() ?: maxMs * 1.5) / maxMs
        val l = loadOf(server) ?: 0.5
        return lat * 0.6 + l * 0.4
    }

    /**
     * Picks the best live server: prefer servers with a measured latency,
     * skip dead ones, score by latency + load, then pick randomly among
     * near-ties.
     */
    fun bestServer(pool: List<Server>): Server? {
        if (pool.isEmpty()) return null
        val measured = pool.mapNotNull { s -> result(s).displayMs?.let { s to it } }
        // With no measured latency at all, every pool server competes on load alone, each with the
        // same latency term.
        val withLatency: List<Pair<Server, Int?>> = measured.ifEmpty { pool.map { it to null } }
        val maxMs = (measured.maxOfOrNull { it.second } ?: 1).coerceAtLeast(1)
        val alive = withLatency.filter { result(it.first).state != State.DEAD }
        val candidates = alive
            .map { it.first to score(maxMs, it.first, it.second) }
            .sortedBy { it.second }
        // If every server is DEAD, the first pool entry is still returned, so null only ever means
        // an empty pool.
        if (candidates.isEmpty()) return pool.first()
        val top = candidates.first().second
        // Near-ties are scores within 8% of the best. A top score of 0.50 admits anything up to
        // 0.54, which spreads users across comparable nodes.
        return candidates.filter { c -> c.second <= top * 1.08 }.random().first
    }

    /**
     * Probes every server. Live measurements arrive one by one as they
     * complete (async), not in one batch. While [vpnBusy], all probes are
     * cancelled and nothing new is started.
     */
    fun refresh(servers: List<Server>, force: Boolean = false, vpnBusy: Boolean = false) {
        if (vpnBusy) {
            cancelAll()
            return
        }
        // Dedupe by pingKey so a duplicate node is probed only once.
        val unique = servers.distinctBy { it.pingKey }
        val live = unique.map { it.pingKey }.toSet()
        results.keys.filter { it !in live }.forEach { results.remove(it) }
        // Servers supported by ProxyPing are probed through it in one batch
        // when a context is attached; everything else is measured directly.
        val ctx = appContext
        val proxyBatch = mutableListOf<Server>()
        for (server in unique) {
            val key = server.pingKey
            val state = results[key]?.state
            // Settled ALIVE and DEAD results are kept unless forced. IDLE, CHECKING and unseen
            // servers are probed again.
            if (!force && (state == State.ALIVE || state == State.DEAD)) continue
            // This cancels any earlier probe for the key so a stale result cannot overwrite the
            // new one.
            jobs[key]?.cancel()
            results[key] = Result.CHECKING
            if (ctx != null && ProxyPing.supports(server)) {
                proxyBatch.add(server)
                continue
            }
            val job = scope.launch {
                val result = measure(server)
                withContext(Dispatchers.Main) { results[key] = result }
            }
            jobs[key] = job
            // The two-argument remove only drops the entry while it still maps to this job, so a
            // newer probe for the same key stays tracked.
            job.invokeOnCompletion { jobs.remove(key, job) }
        }
        if (ctx != null && proxyBatch.isNotEmpty()) {
            // A server without a proxy measurement falls back to a direct
            // probe; if the proxy engine did not run at all, the whole batch
            // is measured directly.
            val job = scope.launch {
                for (s in proxyBatch) {
                    // Hostnames are resolved up front because the proxy path skips measure(), and
                    // loadOf needs the IP fallback.
                    runCatching { InetAddress.getByName(s.address).hostAddress }
                        .getOrNull()?.let { resolvedIp[s.pingKey] = it }
                }
                val byKey = proxyBatch.associateBy { it.pingKey }
                Log.i("ExampleTunnel", "ping: proxy batch of ${proxyBatch.size}")
                val engineRan = ProxyPing.measure(ctx, proxyBatch) { key, ms ->
                    val r = if (ms != null) Result.alive(ms) else {
                        val server = byKey[key]
                        if (server != null) measure(server) else Result.DEAD
                    }
                    withContext(Dispatchers.Main) { results[key] = r }
                }
                Log.i("ExampleTunnel", "ping: proxy batch done, engineRan=$engineRan")
                if (!engineRan) {
                    for (s in proxyBatch) {
                        val result = measure(s)
                        withContext(Dispatchers.Main) { results[s.pingKey] = result }
                    }
                }
            }
            // The whole proxy batch shares one job, so cancelling it through any of its keys stops
            // the probes for all of them.
            for (s in proxyBatch) jobs[s.pingKey] = job
            job.invokeOnCompletion {
                for (s in proxyBatch) jobs.remove(s.pingKey, job)
            }
        }
        refreshLoad()
    }

    /** Waits until the probes started by the latest refresh finish. */
    suspend fun awaitAll() {
        // The list is a snapshot because finished jobs remove themselves from the map while this
        // loop is waiting.
        jobs.values.toList().forEach {
            try {
                it.join()
            } catch (_: Throwable) {
            }
        }
    }

    fun cancelAll() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        // CHECKING entries go back to IDLE so no card stays stuck showing a probe that no longer
        // runs.
        results.keys.filter { results[it]?.state == State.CHECKING }
            .forEach { results[it] = Result.IDLE }
    }

    private fun refreshLoad() {
        // At most one load fetch runs at a time, and repeated refreshes reuse it.
        if (loadJob?.isActive == true) return
        loadJob = scope.launch {
            // No data -> keep the last shown values.
            val fresh = fetchLoad() ?: return@launch
            withContext(Dispatchers.Main) {
                // The map is replaced wholesale, so nodes absent from the latest response lose
                // their load value.
                load.clear()
                load.putAll(fresh)
            }
        }
    }

    /** null = failed, keep the last good values. */
    private fun fetchLoad(): Map<String, Double>? {
        val body = try {
            val conn = URL(LOAD_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return null
        }
        return try {
            // A missing "load" object gives an empty map, which clears all loads. A non-numeric
            // entry becomes 0.5.
            val obj = JSONObject(body).optJSONObject("load") ?: JSONObject()
            buildMap {
                for (key in obj.keys()) {
                    put(key, obj.optDouble(key, 0.5))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun measure(server: Server): Result {
        runCatching { InetAddress.getByName(server.address).hostAddress }
            .getOrNull()?.let { resolvedIp[server.pingKey] = it }
        // Hysteria runs over UDP: try a TCP connect on common ports of the
        // same host first, then a UDP datagram probe, which is reported as
        // ALIVE without a latency.
        if (server.protocol.startsWith("hysteria") || server.network == "hysteria") {
            // The order is TCP 443, then TCP 80, then UDP on the configured port, each with the
            // shorter Hysteria timeout.
            return tcpConnectMs(server.address, 443, HYSTERIA_PROBE_TIMEOUT_MS)?.let(Result::alive)
                ?: tcpConnectMs(server.address, 80, HYSTERIA_PROBE_TIMEOUT_MS)?.let(Result::alive)
                ?: udpProbeMs(server.address, server.port, HYSTERIA_PROBE_TIMEOUT_MS)
                    ?.let { Result(State.ALIVE, null) }
                ?: Result.DEAD
        }
        tcpConnectMs(server.address, server.port, PROBE_TIMEOUT_MS)?.let { return Result.alive(it) }
        return Result.DEAD
    }

    private fun tcpConnectMs(host: String, port: Int, timeoutMs: Int): Int? {
        return try {
            val addr = InetAddress.getByName(host)
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(addr, port), timeoutMs) }
            ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the answer time, or [timeoutMs] when no answer arrives in
     * time; null when the probe fails.
     */
    private fun udpProbeMs(host: String, port: Int, timeoutMs: Int): Int? {
        return try {
            DatagramSocket().use { sock ->
                sock.soTimeout = timeoutMs
                sock.connect(InetAddress.getByName(host), port)
                val start = System.nanoTime()
                sock.send(DatagramPacket(ByteArray(1), 1))
                try {
                    sock.receive(DatagramPacket(ByteArray(512), 512))
                    ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
                } catch (_: SocketTimeoutException) {
                    // A silent UDP server still counts as reachable, since this non-null value
                    // makes measure() report ALIVE. Only an exception yields null.
                    timeoutMs
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
