/*
 * Finds smart plugs and power strips on the local network by broadcasting an XOR-obscured JSON
 * status query over UDP, then reads or switches their relays with length-prefixed TCP commands to
 * the same port. Discovery turns each reply into one named entry per outlet, or one entry per
 * single-relay device, and keeps the map in a cache that expires after 15 seconds. Every public
 * lookup goes through discoverSwitches, so an empty or stale cache triggers a blocking broadcast
 * of up to two seconds. Successful state reads and writes patch only the affected cache entry and
 * restart the cache age.
 */
package management.screen.smandroid

import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class KasaSwitchManager(private val context: Context) {
    /**
     * Cache age in elapsedRealtime milliseconds. Both fields are volatile alongside the
     * synchronized methods, and cachedSwitches is always replaced by a new map rather than changed
     * in place.
     */
    @Volatile
    private var cacheTimestampMs: Long = 0L
    @Volatile
    private var cachedSwitches: Map<String, KasaSwitch> = emptyMap()

    @Synchronized
    fun getSwitchNames(): List<String> = discoverSwitches(false).keys.sorted()

    @Synchronized
    fun isSwitchOn(name: String): Boolean {
        // Unknown names report off. Otherwise the device is asked directly, and the cached state
        // is used only when that query fails.
        val sw = discoverSwitches(false)[name] ?: return false
        val refreshed = querySwitchState(sw)
        if (refreshed != null) {
            // The copy restores the cached name, because the device reports its raw alias rather
            // than the disambiguated key the cache is indexed by.
            updateCacheEntry(refreshed.copy(name = sw.name))
            return refreshed.isOn
        }
        return sw.isOn
    }

    @Synchronized
    fun setSwitchState(name: String, on: Boolean): Boolean {
        val sw = discoverSwitches(false)[name] ?: return false
        val command = buildRelayCommand(sw.childId, on)
        val response = sendTcpCommand(sw.host, command) ?: return false
        val success = responseSucceeded(response)
        if (success) {
            // The cache takes the requested state on success; the device is not read back.
            updateCacheEntry(sw.copy(isOn = on))
            return true
        }
        Log.w(TAG, "Kasa switch command failed for '$name': $response")
        return false
    }

    @Synchronized
    fun discoverSwitches(forceRefresh: Boolean): Map<String, KasaSwitch> {
        val nowMs = SystemClock.elapsedRealtime()
        // Example: if the cache was filled at 10000 ms, a call at 24000 ms returns it (14000 <
        // 15000), while a call at 25000 ms rediscovers. An empty cache is never served, so a
        // network with no devices broadcasts on every call.
        if (!forceRefresh && cachedSwitches.isNotEmpty() && nowMs - cacheTimestampMs < CACHE_TTL_MS) {
            return cachedSwitches
        }

        val discovered = linkedMapOf<String, KasaSwitch>()
        val lock = acquireMulticastLock()
        try {
            // The socket is created unbound so reuseAddress can be set before bind, and port 0
            // lets the system pick a free local port.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.broadcast = true
                socket.soTimeout = DISCOVERY_TIMEOUT_MS
                socket.bind(InetSocketAddress(0))

                val requestData = encryptUdp(DISCOVERY_QUERY)
                val requestPacket = DatagramPacket(
                    requestData,
                    requestData.size,
                    InetAddress.getByName(BROADCAST_ADDRESS),
                    KASA_PORT
                )
                socket.send(requestPacket)

                // Replies are collected until the two-second deadline passes or until one receive
                // blocks for the full socket timeout, whichever comes first.
                val deadlineMs = SystemClock.elapsedRealtime() + DISCOVERY_TIMEOUT_MS.toLong()
                while (SystemClock.elapsedRealtime() < deadlineMs) {
                    val responseBuffer = ByteArray(4096)
                    val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
                    try {
                        socket.receive(responsePacket)
                    } catch (_: SocketTimeoutException) {
                        break
                    }

                    val host = responsePacket.address.hostAddress ?: continue
                    // Only the received length is decrypted, because the unused tail of the
                    // 4096-byte buffer would otherwise run through the key chain.
                    val decoded = decryptUdp(responsePacket.data.copyOf(responsePacket.length))
                    val switchesFromDevice = extractSwitchesFromDiscovery(host, decoded)
                    switchesFromDevice.values.forEach { sw ->
                        val uniqueName = uniqueSwitchName(discovered, sw.name, sw.host, sw.host)
                        discovered[uniqueName] = sw.copy(name = uniqueName)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Kasa discovery failed", e)
        } finally {
            lock?.release()
        }

        // Whatever was collected before an exception is cached as well, even if it is empty.
        cachedSwitches = discovered
        cacheTimestampMs = nowMs
        Log.d(TAG, "Kasa discovery found ${discovered.size} switch(es)")
        return discovered
    }

    private fun querySwitchState(target: KasaSwitch): KasaSwitch? {
        // Sends the same status query over TCP and matches by host and child id, preferring an
        // entry whose name also matches.
        val decoded = sendTcpCommand(target.host, DISCOVERY_QUERY) ?: return null
        val discovered = extractSwitchesFromDiscovery(target.host, decoded)
        return discovered.values.firstOrNull {
            it.host == target.host && it.childId == target.childId && it.name == target.name
        } ?: discovered.values.firstOrNull {
            it.host == target.host && it.childId == target.childId
        }
    }

    /**
     * Example: on=true with child id "c1" yields system.set_relay_state.state = 1 plus
     * context.child_ids = ["c1"]. With a null or empty child id the context key is omitted, so the
     * whole device switches.
     */
    private fun buildRelayCommand(childId: String?, on: Boolean): String {
        val setRelay = JSONObject().put(
            "set_relay_state",
            JSONObject().put("state", if (on) 1 else 0)
        )
        val root = JSONObject().put("system", setRelay)
        if (!childId.isNullOrEmpty()) {
            root.put(
                "context",
                JSONObject().put("child_ids", JSONArray().put(childId))
            )
        }
        return root.toString()
    }

    private fun extractSwitchesFromDiscovery(host: String, payload: String): Map<String, KasaSwitch> {
        val result = linkedMapOf<String, KasaSwitch>()
        try {
            val root = JSONObject(payload)
            // Replies without system.get_sysinfo yield no entries. Parse errors are logged, and
            // whatever was built before the error is returned.
            val sysinfo = root.optJSONObject("system")?.optJSONObject("get_sysinfo") ?: return emptyMap()
            val deviceAlias = sysinfo.optString("alias").ifBlank { host }
            val children = sysinfo.optJSONArray("children")
            // A non-empty children array becomes one entry per child, each carrying the child id
            // needed to target it. Otherwise the whole device becomes a single entry with a null
            // child id.
            if (children != null && children.length() > 0) {
                for (i in 0 until children.length()) {
                    val child = children.optJSONObject(i) ?: continue
                    // Blank child aliases fall back to a 1-based position, so the third child
                    // becomes "Outlet 3".
                    val rawName = child.optString("alias").ifBlank { "Outlet ${i + 1}" }
                    val uniqueName = uniqueSwitchName(result, rawName, deviceAlias, host)
                    result[uniqueName] = KasaSwitch(
                        name = uniqueName,
                        host = host,
                        childId = child.optString("id"),
                        isOn = child.optInt("state", 0) != 0
                    )
                }
            } else {
                val rawName = sysinfo.optString("alias").ifBlank { host }
                val uniqueName = uniqueSwitchName(result, rawName, deviceAlias, host)
                result[uniqueName] = KasaSwitch(
                    name = uniqueName,
                    host = host,
                    childId = null,
                    isOn = sysinfo.optInt("relay_state", 0) != 0
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring invalid Kasa discovery payload from $host", e)
        }
        return result
    }

    private fun uniqueSwitchName(
        current: Map<String, KasaSwitch>,
        baseName: String,
        parentAlias: String,
        host: String
    ): String {
        // Tries the plain name first, then the parent-prefixed name, then a numbered suffix
        // counting up from 2. Example with host "h" and parent "Desk": if "Lamp" and "Desk / Lamp"
        // are both taken, the result is "Lamp (h-2)". The loop ends because the map is finite.
        if (!current.containsKey(baseName)) return baseName
        val withParent = "$parentAlias / $baseName"
        if (!current.containsKey(withParent)) return withParent
        var index = 2
        while (true) {
            val candidate = "$baseName ($host-$index)"
            if (!current.containsKey(candidate)) return candidate
            index++
        }
    }

    private fun updateCacheEntry(updated: KasaSwitch) {
        // Copy-on-write, so readers of the volatile map never see it change in place.
        val next = cachedSwitches.toMutableMap()
        next[updated.name] = updated
        cachedSwitches = next
        cacheTimestampMs = SystemClock.elapsedRealtime()
    }

    private fun sendTcpCommand(host: String, command: String): String? {
        return try {
            Socket().use { socket ->
                socket.soTimeout = TCP_TIMEOUT_MS
                // The same 3-second limit applies to connecting and to each blocking read.
                socket.connect(InetSocketAddress(host, KASA_PORT), TCP_TIMEOUT_MS)
                val requestData = encryptTcp(command)
                val output = socket.getOutputStream()
                output.write(requestData)
                output.flush()

                // Response is a 4-byte big-endian length followed by the encrypted body.
                val input = socket.getInputStream()
                val lengthData = readExactly(input, 4) ?: return null
                val payloadLength = ByteBuffer.wrap(lengthData).int
                // Rejects non-positive or very large lengths before reading the body.
                if (payloadLength <= 0 || payloadLength > 256_000) return null
                val payload = readExactly(input, payloadLength) ?: return null
                // Replies use the same autokey scheme as UDP, so the UDP decoder is reused on the
                // body after the prefix.
                decryptUdp(payload)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Kasa TCP command failed for $host", e)
            null
        }
    }

    private fun responseSucceeded(response: String): Boolean {
        return try {
            val root = JSONObject(response)
            // A reply without a system object counts as success. Otherwise any system section with
            // a non-zero err_code means failure, and unparseable text also counts as failure.
            if (!root.has("system")) return true
            val system = root.getJSONObject("system")
            val keys = system.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val section = system.optJSONObject(key) ?: continue
                if (section.optInt("err_code", 0) != 0) return false
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not parse Kasa response success state", e)
            false
        }
    }

    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            wifiManager.createMulticastLock("SMAndroid/Kasa/discovery").apply {
                // The lock is not reference-counted, so the single release in discoverSwitches
                // frees it. When the service is missing or acquiring throws, null is returned and
                // discovery proceeds without the lock.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not acquire multicast lock for Kasa discovery", e)
            null
        }
    }

    // Autokey XOR: each output byte becomes the key for the next one.
    private fun encryptUdp(plainText: String): ByteArray {
        val plain = plainText.toByteArray(StandardCharsets.UTF_8)
        val encrypted = ByteArray(plain.size)
        // Example: with the starting key 171 and '{' (123) as the first byte, the output is 171
        // xor 123 = 208, which becomes the key for the second byte.
        var key = 171
        for (i in plain.indices) {
            val encryptedByte = key xor plain[i].toInt()
            key = encryptedByte
            encrypted[i] = encryptedByte.toByte()
        }
        return encrypted
    }

    private fun encryptTcp(plainText: String): ByteArray {
        val encrypted = encryptUdp(plainText)
        // The TCP frame is a 4-byte big-endian length of the encrypted body (ByteBuffer's default
        // order), followed by the body. UDP sends the body alone.
        val lengthPrefix = ByteBuffer.allocate(4).putInt(encrypted.size).array()
        return lengthPrefix + encrypted
    }

    private fun decryptUdp(payload: ByteArray): String {
        val decrypted = ByteArray(payload.size)
        var key = 171
        for (i in payload.indices) {
            val encryptedByte = payload[i].toInt()
            decrypted[i] = (key xor encryptedByte).toByte()
            // The key is the previous ciphertext byte, masked to 0..255 so sign extension of the
            // signed byte does not reach the XOR.
            key = encryptedByte and 0xFF
        }
        return String(decrypted, StandardCharsets.UTF_8)
    }

    private fun readExactly(input: InputStream, byteCount: Int): ByteArray? {
        val output = ByteArrayOutputStream(byteCount)
        val buffer = ByteArray(2048)
        while (output.size() < byteCount) {
            val read = input.read(buffer, 0, minOf(buffer.size, byteCount - output.size()))
            // Loops because a single read may return fewer bytes than asked. Reaching end of
            // stream before byteCount bytes yields null instead of a partial array.
            if (read <= 0) return null
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object {
        private const val TAG = "SMAndroid/Kasa"
        private const val KASA_PORT = 9999
        /**
         * The broadcast target can be overridden through a system property, and defaults to the
         * limited broadcast address.
         */
        private val BROADCAST_ADDRESS = System.getProperty("smandroid.broadcastAddress", "255.255.255.255")
        private const val DISCOVERY_TIMEOUT_MS = 2000
        private const val TCP_TIMEOUT_MS = 3000
        private const val CACHE_TTL_MS = 15_000L
        private const val DISCOVERY_QUERY = """{"system":{"get_sysinfo":{}}}"""
    }
}
