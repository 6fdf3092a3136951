/*
 * Finds an ErsatzTV server on the given port by trying a cached host, then two fixed addresses,
 * then every host of the device's private IPv4 subnets. Each candidate must first accept a TCP
 * connection and then serve /iptv/channels.m3u with an #EXTM3U header before it is returned. Local
 * networks are gathered from ConnectivityManager and NetworkInterface and turned into /24-sized
 * chunks, with the device's own block first. Chunks are scanned in order, each by a batch of
 * coroutines that share one 64-permit semaphore and stop as soon as one probe verifies.
 */
package com.calvivo.data.network.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ErsatzTvDiscoveryClient(
    private val context: Context,
    private val httpClient: OkHttpClient
) {

    /**
     * Short timeouts keep unreachable hosts from holding a permit for long; OkHttp's newBuilder
     * shares the base client's connection pool and dispatcher.
     */
    private val probeHttpClient = httpClient.newBuilder()
        .connectTimeout(750, TimeUnit.MILLISECONDS)
        .readTimeout(1000, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Runs entirely on Dispatchers.IO, so onProgress is invoked from an IO thread. It returns the
     * first verified host, or null when nothing verifies or no private network is found.
     */
    suspend fun discoverServer(
        cachedHost: String? = null,
        port: Int = ERSATZ_PORT,
        onProgress: ((String) -> Unit)? = null
    ): DiscoveredErsatzServer? = withContext(Dispatchers.IO) {

        // 1. Quick ping on cached IP
        if (!cachedHost.isNullOrBlank()) {
            onProgress?.invoke("Test du serveur en cache ($cachedHost:$port)...")
            // The TCP check (350 ms) runs before the slower HTTP probe, so a dead cached host
            // costs little.
            if (isTcpPortOpen(cachedHost, port, timeoutMs = 350)) {
                if (verifyErsatzTvEndpoint(cachedHost, port)) {
                    return@withContext DiscoveredErsatzServer(host = cachedHost, port = port)
                }
            }
        }

        // 2. Quick ping on Android emulator loopback/NAT targets
        // -Dcalvivo.discoveryHosts=a,b replaces these targets.
        val emulatorQuickTargets = System.getProperty("calvivo.discoveryHosts")?.takeIf { it.isNotBlank() }
            ?.split(',')?.map { it.trim() } ?: listOf("10.0.2.2", "127.0.0.1")
        // Each target gets only 200 ms and is tried even when the cached host was the same
        // address.
        for (target in emulatorQuickTargets) {
            if (isTcpPortOpen(target, port, timeoutMs = 200)) {
                if (verifyErsatzTvEndpoint(target, port)) {
                    return@withContext DiscoveredErsatzServer(host = target, port = port)
                }
            }
        }

        // 3. Group all available /24 subnets into chunks (e.g. 192.168.1.x)
        val chunks = buildPrioritizedScanChunks()
        // No private IPv4 network and no emulator NAT address means there is nothing to scan.
        if (chunks.isEmpty()) return@withContext null

        // One semaphore for all chunks caps concurrent probes at 64 across the whole scan.
        val semaphore = Semaphore(permits = 64)
        val scannedIps = hashSetOf<String>()

        // 4. Scan subnets incrementally in priority order
        for (chunk in chunks) {
            // HashSet.add returns false for an address already seen, so overlapping chunks never
            // probe an IP twice.
            val ipsToScan = chunk.candidateIps.filter { scannedIps.add(it) }
            if (ipsToScan.isEmpty()) continue

            onProgress?.invoke("Scan du sous-réseau ${chunk.cidrLabel} (${chunk.rangeLabel}) sur le port $port...")
            
            // Chunks run one after another, and the next chunk starts only after every probe of
            // this one has ended.
            val foundServer = scanCandidates(ipsToScan, semaphore, port)
            if (foundServer != null) {
                return@withContext foundServer
            }
        }
        return@withContext null
    }

    /**
     * Probes every candidate concurrently and returns the first verified one or null. Only the
     * first successful complete() wins, so at most one server is reported even when several hosts
     * answer.
     */
    private suspend fun scanCandidates(
        candidateIps: List<String>,
        semaphore: Semaphore,
        port: Int
    ): DiscoveredErsatzServer? = coroutineScope {
        val foundDeferred = CompletableDeferred<DiscoveredErsatzServer?>()
        // Separate parent so that a hit can cancel all remaining probes at once; it is a child of
        // this scope, so cancelling the caller cancels the probes too.
        val parentJob = Job(coroutineContext[Job])
        for (candidate in candidateIps) {
            // The probes are children of parentJob, so cancelling parentJob stops only the probes.
            launch(parentJob) {
                try {
                    semaphore.withPermit {
                        // TCP port check before the HTTP probe
                        if (foundDeferred.isCompleted || !isTcpPortOpen(candidate, port, timeoutMs = 240)) {
                            // A probe that gets its permit after a hit skips both network calls.
                            return@withPermit
                        }
                        // Verified endpoint: stop the remaining probes
                        if (verifyErsatzTvEndpoint(candidate, port) &&
                            foundDeferred.complete(
                                DiscoveredErsatzServer(
                                    host = candidate,
                                    port = port
                                )
                            )
                        ) {
                            // Cancelling here ends the probes that are still queued on the
                            // semaphore or waiting on I/O. Their CancellationException is caught
                            // below, so the scope itself is not cancelled.
                            parentJob.cancel()
                        }
                    }
                } catch (e: CancellationException) {
                    // Probe cancelled after another candidate was found
                }
            }
        }
        
        // Wait for every probe to finish or be cancelled
        parentJob.children.forEach { it.join() }
        parentJob.complete()
        // This is reached with no hit when the list is empty or every probe failed. Completing
        // with null lets await return at once.
        if (!foundDeferred.isCompleted) {
            foundDeferred.complete(null)
        }
        foundDeferred.await()
    }

    /**
     * A blank host gives false without any network call. A non-2xx status or any exception while
     * executing or reading the call also yields false.
     */
    suspend fun verifyErsatzTvEndpoint(host: String, port: Int = ERSATZ_PORT): Boolean {
        return withContext(Dispatchers.IO) {
            val cleanHost = host.trim()
            if (cleanHost.isEmpty()) return@withContext false

            val url = "http://$cleanHost:$port/iptv/channels.m3u"
            val request = Request.Builder().url(url).get().build()

            runCatching {
                probeHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use false
                    val body = response.body?.source()?.let { source ->
                        source.request(128)
                        // request(128) buffers up to 128 bytes, or fewer at end of stream. Reading
                        // from a clone leaves the real buffer untouched, and minOf stops the read
                        // from going past what arrived.
                        source.buffer.clone().readUtf8(minOf(128L, source.buffer.size))
                    } ?: ""
                    body.contains("#EXTM3U", ignoreCase = true)
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Socket.use closes the socket on success. A refused, timed-out or otherwise failing connect
     * is turned into false.
     */
    private fun isTcpPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean {
        return runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                true
            }
        }.getOrDefault(false)
    }

    /**
     * Chunks follow the order of the networks found, and each network's chunks start with its own
     * /24.
     */
    private fun buildPrioritizedScanChunks(): List<SubnetScanChunk> {
        // -Dcalvivo.discoverySubnets=127.0.0,192.168.5 scans these /24 prefixes instead.
        System.getProperty("calvivo.discoverySubnets")?.takeIf { it.isNotBlank() }?.let { prefixes ->
            return prefixes.split(',').flatMap { buildSubnetScanChunks("${it.trim()}.1", 24) }
        }
        val chunks = mutableListOf<SubnetScanChunk>()
        val networks = getActiveIpv4Networks()

        var isEmulatorNat = false
        for (network in networks) {
            // Addresses starting with 10.0.2. are never scanned directly. They only switch on the
            // fixed subnet list below.
            if (network.ip.startsWith("10.0.2.")) {
                isEmulatorNat = true
                continue
            }
            // Public and non-numeric addresses are dropped, so only the listed private ranges are
            // scanned.
            if (isPrivateLanIp(network.ip)) {
                chunks.addAll(buildSubnetScanChunks(network.ip, network.prefixLength))
            }
        }

        if (isEmulatorNat) {
            // Common private /24 subnets to probe from behind the Android emulator NAT
            val commonSubnets = listOf(1, 2, 0, 3, 4, 5, 10, 11, 20, 30, 50, 86, 88, 100, 178, 254)
            // Each x.1 address with /24 yields one chunk of 254 hosts, x.1 to x.254.
            for (third in commonSubnets) {
                chunks.addAll(buildSubnetScanChunks("192.168.$third.1", 24))
            }
            chunks.addAll(buildSubnetScanChunks("10.0.0.1", 24))
            chunks.addAll(buildSubnetScanChunks("10.0.1.1", 24))
        }
        return chunks
    }

    private fun isPrivateLanIp(ip: String): Boolean {
        val parts = ip.split(".").mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        val a = parts[0]
        val b = parts[1]
        return (a == 192 && b == 168) || (a == 172 && b in 16..31) || a == 10
    }

    /**
     * Each source runs in its own runCatching. An exception keeps the entries already gathered and
     * still lets the next source run. Insertion order decides scan order.
     */
    private fun getActiveIpv4Networks(): List<LocalIpv4Network> {
        val networksByIp = LinkedHashMap<String, Int>()

        // ── Android's active ConnectivityManager network ──
        runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = cm?.activeNetwork
            val linkProps: LinkProperties? = cm?.getLinkProperties(activeNetwork)

            // Each LinkAddress gives us both our IP AND our real subnet mask length
            linkProps?.linkAddresses?.forEach { linkAddr ->
                val inet = linkAddr.address as? Inet4Address ?: return@forEach
                if (inet.isLoopbackAddress) return@forEach
                val ip = inet.hostAddress ?: return@forEach
                val prefix = linkAddr.prefixLength
                putNetwork(networksByIp, ip, prefix)
            }

            // Also record each IPv4 route gateway not seen yet as a /24 network
            linkProps?.routes?.forEach { route ->
                val gw = route.gateway as? Inet4Address ?: return@forEach
                if (gw.isLoopbackAddress || gw.isAnyLocalAddress) return@forEach
                val ip = gw.hostAddress ?: return@forEach
                // The gateway's own address stands in for its network as a /24 and never overrides
                // an entry already present.
                if (!networksByIp.containsKey(ip)) {
                    putNetwork(networksByIp, ip, 24)
                }
            }
        }

        // ── NetworkInterface fallback (emulator + any interface CM missed) ──
        runCatching {
            // Real interface prefixes replace default /24 entries added from gateways through
            // putNetwork.
            NetworkInterface.getNetworkInterfaces()?.let { interfaces ->
                for (nif in Collections.list(interfaces)) {
                    if (!nif.isUp || nif.isLoopback) continue
                    for (interfaceAddr in nif.interfaceAddresses) {
                        val inet = interfaceAddr.address as? Inet4Address ?: continue
                        if (inet.isLoopbackAddress) continue
                        val ip = inet.hostAddress ?: continue
                        // InterfaceAddress gives exact prefix length — use it
                        val prefixLength = interfaceAddr.networkPrefixLength.toInt()
                        putNetwork(networksByIp, ip, prefixLength)
                    }
                }
            }
        }

        // Replacing a value in a LinkedHashMap keeps the key's first position, so
        // ConnectivityManager entries stay ahead.
        return networksByIp.map { (ip, prefix) -> LocalIpv4Network(ip = ip, prefixLength = prefix) }
    }

    /**
     * For example, /24 stored and then /22 offered gives /22. /20 stored and then /24 offered
     * keeps /20. A length of 0 or 33 is stored as /24.
     */
    private fun putNetwork(map: LinkedHashMap<String, Int>, ip: String, prefixLength: Int) {
        // Fall back to /24 for invalid lengths; only replace a missing entry or a default /24 one
        val prefix = if (prefixLength in 1..32) prefixLength else 24
        val existing = map[ip]
        if (existing == null || (existing == 24 && prefix != 24)) {
            map[ip] = prefix
        }
    }

    companion object {
        const val ERSATZ_PORT = 8409
        /**
         * Prefixes shorter than this are clamped, so one network yields at most 2046 hosts in 8
         * chunks.
         */
        const val MIN_SCAN_PREFIX_LENGTH = 21

        internal fun ipv4ToUnsignedInt(ipv4: String): Long? {
            val parts = ipv4.trim().split(".")
            if (parts.size != 4) return null

            var result = 0L
            for (part in parts) {
                val value = part.toIntOrNull() ?: return null
                if (value !in 0..255) return null
                result = (result shl 8) or value.toLong()
            }
            return result and 0xFFFF_FFFFL
        }

        internal fun unsignedIntToIpv4(value: Long): String {
            val v = value and 0xFFFF_FFFFL
            return "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"
        }

        internal fun buildSubnetScanChunks(ip: String, prefixLength: Int): List<SubnetScanChunk> {
            val ipLong = ipv4ToUnsignedInt(ip)
            if (ipLong == null) return emptyList()

            // /16 becomes /21 (2046 hosts), and /31 or /32 becomes /30 (2 hosts).
            val effectivePrefix = prefixLength.coerceIn(MIN_SCAN_PREFIX_LENGTH, 30)
            val mask = (0xFFFF_FFFFL shl (32 - effectivePrefix)) and 0xFFFF_FFFFL
            val networkAddress = ipLong and mask
            val broadcastAddress = networkAddress or ((mask.inv()) and 0xFFFF_FFFFL)
            if (broadcastAddress - networkAddress < 2) return emptyList()

            val cidrLabel = "${unsignedIntToIpv4(networkAddress)}/$effectivePrefix"
            // The /24 block containing the given address, computed with bit ops.
            val ownThirdOctetBlock = (ipLong ushr 8) and 0xFF_FFFFL

            // Enumerate once, grouping hosts inside their 24-bit higher-octet block.
            val hostsByIpPrefix = LinkedHashMap<Long, MutableList<String>>()
            // The network and broadcast addresses are excluded, so edge blocks hold fewer than 256
            // hosts.
            var cursor = networkAddress + 1L
            while (cursor < broadcastAddress) {
                val ipPrefix = (cursor ushr 8) and 0xFF_FFFFL
                hostsByIpPrefix.getOrPut(ipPrefix) { mutableListOf() }
                    .add(unsignedIntToIpv4(cursor))
                cursor++
            }

            // Order: (1) own /24 first, (2) blocks closest to it, (3) ascending for a deterministic tail.
            val ordered = hostsByIpPrefix.keys
                .sortedWith(
                    compareBy<Long> { if (it == ownThirdOctetBlock) 0L else 1L }
                        .thenBy { abs(it - ownThirdOctetBlock) }
                        .thenBy { it }
                )

            // Every chunk shares the network's CIDR label, and rangeLabel shows its three fixed
            // octets.
            return ordered.map { ipPrefix ->
                val b24 = (ipPrefix ushr 16) and 0xFFL
                val b16 = (ipPrefix ushr 8) and 0xFFL
                val b8 = ipPrefix and 0xFFL
                SubnetScanChunk(
                    cidrLabel = cidrLabel,
                    rangeLabel = "$b24.$b16.$b8.x",
                    candidateIps = hostsByIpPrefix.getValue(ipPrefix)
                )
            }
        }
    }

}
