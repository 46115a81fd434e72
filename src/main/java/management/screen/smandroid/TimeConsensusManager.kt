/*
 * Estimates how far this device's clock is from its peers on the local network by exchanging JSON
 * messages over UDP broadcast. A request broadcast opens a session under its request id on every
 * device that hears it, and each device answers after a short random delay with its current
 * wall-clock time. Each response becomes a sample whose offset is the reported time minus the
 * local receive time. After a fixed window the session is finalized on the main looper, and the
 * averaged offset and peer list are published through volatile fields. Sessions and their samples
 * are guarded by one lock, and any valid traffic pushes back the next periodic round.
 */
package management.screen.smandroid

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

/**
 * Only obtainable through getInstance, so one listener socket and one set of sessions exist per
 * process.
 */
class TimeConsensusManager private constructor(private val context: Context) {

    /**
     * A positive offsetMs means the source's clock is ahead of this one: reported 10_050 and
     * received locally at 10_000 gives +50.
     */
    private data class ConsensusSample(
        val sourceKey: String,
        val sourceId: String,
        val sourceIp: String,
        val macAddress: String?,
        val reportedTimeMs: Long,
        val localReceiveTimeMs: Long,
        val offsetMs: Long,
        val isSelf: Boolean
    )

    /**
     * Samples are keyed by source key, so a second response from the same source replaces the
     * first instead of being counted twice.
     */
    private data class ConsensusSession(
        val requestId: String,
        val samples: MutableMap<String, ConsensusSample> = linkedMapOf(),
        var finalizeRunnable: Runnable? = null
    )

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sent as senderId in every message and compared against incoming ids to recognise this
     * device's own traffic.
     */
    private val deviceId: String = buildDeviceId()
    /**
     * Guards activeSessions and the sample maps inside each session, which the listener thread and
     * the main thread both touch.
     */
    private val stateLock = Any()
    private val activeSessions = linkedMapOf<String, ConsensusSession>()

    @Volatile
    private var listenerThread: Thread? = null

    @Volatile
    private var listenSocket: DatagramSocket? = null

    @Volatile
    private var started = false

    /**
     * Stays 0 until a session finalizes with at least one sample.
     */
    @Volatile
    private var currentConsensusOffsetMs: Long = 0L

    /**
     * 0 means no consensus has been computed yet.
     */
    @Volatile
    private var latestConsensusAtMs: Long = 0L

    @Volatile
    private var latestPeers: List<ConsensusPeerSnapshot> = emptyList()

    /**
     * Kept as one instance so rescheduleConsensusTimer can cancel the pending run with
     * removeCallbacks.
     */
    private val scheduledConsensusTask = object : Runnable {
        override fun run() {
            requestConsensus("scheduled")
        }
    }

    /**
     * The listener is started before the first request so that the request's own echo and the
     * replies to it can be received.
     */
    fun start() {
        if (started) {
            return
        }
        started = true
        startListener()
        requestConsensus("startup")
    }

    /**
     * Clearing the flag first lets the listener loop exit quietly when the socket close below
     * interrupts its blocking receive. Removing all handler callbacks also cancels pending
     * finalizations, delayed responses and the periodic timer.
     */
    fun stop() {
        started = false
        mainHandler.removeCallbacksAndMessages(null)
        synchronized(stateLock) {
            activeSessions.clear()
        }

        try {
            listenSocket?.close()
        } catch (_: Exception) {
        }
        listenSocket = null
        listenerThread = null
    }

    /**
     * When called while stopped, start already sends a startup request, so two rounds go out. The
     * result is always true.
     */
    fun requestConsensusNow(): Boolean {
        if (!started) {
            start()
        }
        requestConsensus("manual")
        return true
    }

    fun getConsensusOffsetMs(): Long {
        return currentConsensusOffsetMs
    }

    fun getConsensusLastUpdatedAtMs(): Long {
        return latestConsensusAtMs
    }

    fun getConsensusPeers(): List<ConsensusPeerSnapshot> {
        return latestPeers
    }

    /**
     * The listener thread owns its socket and multicast lock and releases both in its finally
     * block.
     */
    private fun startListener() {
        if (listenerThread != null) {
            return
        }

        val thread = Thread {
            var multicastLock: WifiManager.MulticastLock? = null
            var socket: DatagramSocket? = null
            try {
                multicastLock = acquireMulticastLock()
                // The socket is created unbound so reuseAddress can be set before bind, where it
                // takes effect.
                socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(PORT))
                }
                // Published so stop can close it and unblock receive.
                listenSocket = socket
                Log.d(TAG, "Consensus listener started on UDP $PORT")

                while (started) {
                    // Datagrams longer than the buffer are truncated, and the cut JSON is then
                    // rejected by handleIncomingPacket.
                    val buffer = ByteArray(RECEIVE_BUFFER_BYTES)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: Exception) {
                        if (started) {
                            Log.w(TAG, "Consensus listener receive failed", e)
                        }
                        break
                    }

                    val payload = try {
                        String(packet.data, 0, packet.length, StandardCharsets.UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, "Consensus packet decode failed", e)
                        continue
                    }

                    handleIncomingPacket(packet.address.hostAddress ?: "0.0.0.0", payload)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Consensus listener could not start", e)
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                multicastLock?.release()
                // Only clears the field if no newer listener has replaced it.
                if (listenSocket === socket) {
                    listenSocket = null
                }
            }
        }
        thread.name = "SMAndroid-ConsensusListener"
        thread.isDaemon = true
        thread.start()
        listenerThread = thread
    }

    private fun requestConsensus(reason: String) {
        if (!started) {
            return
        }
        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("type", "request")
            .put("requestId", requestId)
            .put("senderId", deviceId)
            .put("sentAtMs", System.currentTimeMillis())
            .put("reason", reason)
            .toString()
        Log.d(TAG, "Sending consensus request ($reason) requestId=$requestId")
        // The session must exist before any reply arrives, because recordResponse drops samples
        // for unknown request ids.
        openSession(requestId)
        // Wait for responses from other devices, but also include this device after a short delay.
        broadcast(payload)
        scheduleSelfResponse(requestId)

        // Reset the periodic timer after the request.
        rescheduleConsensusTimer()
    }

    /**
     * The receive time is taken before parsing so the sample's offset is not inflated by parsing
     * work.
     */
    private fun handleIncomingPacket(sourceIp: String, payload: String) {
        val now = System.currentTimeMillis()
        val json = try {
            JSONObject(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring invalid consensus JSON from $sourceIp", e)
            return
        }

        val type = json.optString("type")
        val requestId = json.optString("requestId")
        if (type.isBlank() || requestId.isBlank()) {
            return
        }
        // Any observed consensus-network traffic is treated as "live" and resets the timer.
        rescheduleConsensusTimer()

        when (type) {
            "request" -> {
                // Other devices' requests also open a local session, so every participant computes
                // its own consensus from the same round; openSession ignores ids it already holds.
                openSession(requestId)
                // Requests sent by this device are answered as self responses.
                scheduleResponse(requestId, json.optString("senderId") == deviceId)
            }
            "response" -> {
                val senderId = json.optString("senderId").takeIf { it.isNotBlank() } ?: "unknown"
                // Responses without a positive reported time are dropped.
                val reportedTimeMs = json.optLong("reportedTimeMs", 0L)
                if (reportedTimeMs <= 0L) {
                    return
                }
                val macAddress = json.optString("macAddress").takeIf { it.isNotBlank() }
                recordResponse(requestId, senderId, sourceIp, reportedTimeMs, now, macAddress)
            }
        }
    }

    /**
     * The finalize runnable is posted once per request id, RESPONSE_WINDOW_MS after this device
     * first sees that id.
     */
    private fun openSession(requestId: String) {
        synchronized(stateLock) {
            if (activeSessions.containsKey(requestId)) {
                return
            }
            val session = ConsensusSession(requestId = requestId)
            activeSessions[requestId] = session
            val finalizeRunnable = Runnable {
                finalizeSession(requestId)
            }
            session.finalizeRunnable = finalizeRunnable
            mainHandler.postDelayed(finalizeRunnable, RESPONSE_WINDOW_MS)
        }
    }

    /**
     * Removing the session under the lock means responses arriving after the window find no
     * session and are discarded.
     */
    private fun finalizeSession(requestId: String) {
        val session = synchronized(stateLock) {
            activeSessions.remove(requestId)
        } ?: return

        val samples = session.samples.values.toList()
        if (samples.isEmpty()) {
            Log.d(TAG, "Consensus session finalized with no samples requestId=$requestId")
            return
        }

        // The mean is truncated toward zero: offsets 40, -10 and 0 average to 10, giving
        // deviations of 30, -20 and -10.
        val consensusOffset = samples.map { it.offsetMs }.average().toLong()
        val peers = samples
            .sortedBy { it.sourceId }
            .map { sample ->
                ConsensusPeerSnapshot(
                    sample.sourceId,
                    sample.sourceIp,
                    sample.macAddress,
                    sample.reportedTimeMs,
                    sample.localReceiveTimeMs,
                    sample.offsetMs,
                    sample.offsetMs - consensusOffset,
                    sample.isSelf
                )
            }

        currentConsensusOffsetMs = consensusOffset
        latestConsensusAtMs = System.currentTimeMillis()
        latestPeers = peers
        Log.d(TAG, "Consensus updated offset=${consensusOffset}ms peers=${peers.size}")
    }

    /**
     * The upper bound is exclusive, so +1 makes the delay 30 to 120 ms inclusive, spreading
     * replies from many devices.
     */
    private fun scheduleResponse(requestId: String, isSelf: Boolean) {
        val delayMs = ThreadLocalRandom.current().nextLong(
            RESPONSE_DELAY_MIN_MS,
            RESPONSE_DELAY_MAX_MS + 1
        )
        mainHandler.postDelayed({
            sendResponse(requestId, isSelf)
        }, delayMs)
    }

    private fun scheduleSelfResponse(requestId: String) {
        openSession(requestId)
        scheduleResponse(requestId, isSelf = true)
    }

    /**
     * Runs on the main looper. One timestamp is used for both the broadcast and the local sample,
     * so they report the same time.
     */
    private fun sendResponse(requestId: String, isSelf: Boolean) {
        if (!started) {
            return
        }
        val reportedTimeMs = System.currentTimeMillis()
        val payload = JSONObject()
            .put("type", "response")
            .put("requestId", requestId)
            .put("senderId", deviceId)
            .put("reportedTimeMs", reportedTimeMs)
            .put("macAddress", getOwnMacAddress() ?: "")
            .toString()
        broadcast(payload)

        // With both timestamps taken moments apart, this device's own offset is close to zero.
        if (isSelf) {
            // For self-inclusion, the receive timestamp is the local moment we send the response.
            recordResponse(
                requestId = requestId,
                sourceId = deviceId,
                sourceIp = getLocalIpAddress(),
                reportedTimeMs = reportedTimeMs,
                localReceiveTimeMs = System.currentTimeMillis(),
                explicitMacAddress = getOwnMacAddress()
            )
        }
    }

    private fun recordResponse(
        requestId: String,
        sourceId: String,
        sourceIp: String,
        reportedTimeMs: Long,
        localReceiveTimeMs: Long,
        explicitMacAddress: String?
    ) {
        // A MAC address found either way becomes the key. Otherwise the key falls back to id@ip.
        val macAddress = explicitMacAddress ?: lookupMacAddressForIp(sourceIp)
        val sourceKey = buildSourceKey(sourceId, sourceIp, macAddress)
        val sample = ConsensusSample(
            sourceKey = sourceKey,
            sourceId = sourceId,
            sourceIp = sourceIp,
            macAddress = macAddress,
            reportedTimeMs = reportedTimeMs,
            localReceiveTimeMs = localReceiveTimeMs,
            offsetMs = reportedTimeMs - localReceiveTimeMs,
            isSelf = sourceId == deviceId
        )
        synchronized(stateLock) {
            // Samples for a session that has not been opened or has already finalized are silently
            // dropped.
            activeSessions[requestId]?.samples?.put(sample.sourceKey, sample)
        }
    }

    /**
     * Each send uses a short-lived socket on its own thread, because Android forbids network I/O
     * on the main thread.
     */
    private fun broadcast(payload: String) {
        Thread {
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    val bytes = payload.toByteArray(StandardCharsets.UTF_8)
                    val packet = DatagramPacket(
                        bytes,
                        bytes.size,
                        InetAddress.getByName(BROADCAST_ADDRESS),
                        PORT
                    )
                    socket.send(packet)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Consensus broadcast failed", e)
            }
        }.start()
    }

    /**
     * Cancels any pending round and waits 5 to 10 minutes, inclusive, so at most one scheduled
     * request is ever queued.
     */
    private fun rescheduleConsensusTimer() {
        mainHandler.removeCallbacks(scheduledConsensusTask)
        val delayMs = ThreadLocalRandom.current().nextLong(
            SCHEDULE_MIN_MS,
            SCHEDULE_MAX_MS + 1
        )
        mainHandler.postDelayed(scheduledConsensusTask, delayMs)
        Log.d(TAG, "Consensus timer reset to ${delayMs}ms")
    }

    /**
     * Not reference-counted, so the single release in the listener's finally block frees it
     * regardless of how often acquire ran.
     */
    private fun acquireMulticastLock(): WifiManager.MulticastLock? {
        return try {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            wifiManager.createMulticastLock("SMAndroid/Consensus/lock").apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not acquire multicast lock for consensus listener", e)
            null
        }
    }

    /**
     * The random fallback differs on every process start, so peers then see a new id after each
     * restart.
     */
    private fun buildDeviceId(): String {
        val androidId = try {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        return when {
            !androidId.isNullOrBlank() -> "device-$androidId"
            else -> "device-${UUID.randomUUID()}"
        }
    }

    private fun buildSourceKey(sourceId: String, sourceIp: String, macAddress: String?): String {
        return macAddress?.lowercase() ?: "$sourceId@$sourceIp"
    }

    private fun getOwnMacAddress(): String? {
        return try {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
            val mac = wifiManager.connectionInfo?.macAddress
            // A blank address and the fixed all-02 placeholder are both treated as unavailable.
            if (mac.isNullOrBlank() || mac == "02:00:00:00:00:00") null else mac
        } catch (_: Exception) {
            null
        }
    }

    private fun getLocalIpAddress(): String {
        return try {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val ipInt = wifiManager?.connectionInfo?.ipAddress ?: return "127.0.0.1"
            "${ipInt and 0xff}.${(ipInt shr 8) and 0xff}.${(ipInt shr 16) and 0xff}.${(ipInt shr 24) and 0xff}"
        } catch (_: Exception) {
            "127.0.0.1"
        }
    }

    private fun lookupMacAddressForIp(sourceIp: String): String? {
        if (sourceIp.isBlank()) return null
        return try {
            // After the header line, each row starts with the IP address, and its fourth column is
            // the hardware address. All-zero entries are treated as unknown.
            val arpFile = File("/proc/net/arp")
            arpFile.readLines()
                .drop(1)
                .firstNotNullOfOrNull { line ->
                    val parts = line.trim().split("\\s+".toRegex())
                    if (parts.size >= 4 && parts[0] == sourceIp) parts[3] else null
                }
                ?.takeIf { it != "00:00:00:00:00:00" }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        @Volatile
        private var instance: TimeConsensusManager? = null
        /**
         * Double-checked locking on the volatile field creates only one instance, and it keeps the
         * application context rather than the caller's.
         */
        fun getInstance(context: Context): TimeConsensusManager =
            instance ?: synchronized(this) {
                instance ?: TimeConsensusManager(context.applicationContext).also {
                    instance = it
                }
            }

        private const val TAG = "SMAndroid/Consensus"
        private const val PORT = 41883
        /**
         * Can be overridden by the smandroid.broadcastAddress system property, which is read once
         * when the class loads.
         */
        private val BROADCAST_ADDRESS = System.getProperty("smandroid.broadcastAddress", "255.255.255.255")
        /**
         * How long a session collects responses before it is averaged.
         */
        private const val RESPONSE_WINDOW_MS = 2_000L
        private const val SCHEDULE_MIN_MS = 300_000L
        private const val SCHEDULE_MAX_MS = 600_000L
        private const val RESPONSE_DELAY_MIN_MS = 30L
        private const val RESPONSE_DELAY_MAX_MS = 120L
        private const val RECEIVE_BUFFER_BYTES = 2048
    }
}
