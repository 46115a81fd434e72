package management.screen.smandroid

import android.app.Application
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class TimeConsensusTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var bridge: RemoteControlInterface

    @Before
    fun setUp() {
        // A new process gets a new manager: drop the one that an earlier test's app made.
        TimeConsensusManager.getInstance(app).stop()
        // Stopping before the private static instance field is cleared frees the old listener's
        // port, so the manager that getInstance builds next can bind it.
        TimeConsensusManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // This screen's Wi-Fi address, the source of its own broadcasts here.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        PrefsManager.setSetupDone(app, true)
        bridge = bridgeOf(launch())
        // MainService starts the manager; its listener needs a moment to bind.
        TimeConsensusManager.getInstance(app).start()
        Thread.sleep(300)
    }

    @After
    fun tearDown() {
        TimeConsensusManager.getInstance(app).stop()
    }

    /** Lets the replies travel on real sockets, then runs the main looper past the 2 s window. */
    private fun settle() {
        // Sleeping lets packets arrive on the sockets in real time, while idleFor only advances
        // Robolectric's clock and runs what was posted to the main looper, so each pass needs
        // both.
        repeat(3) {
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * getConsensusPeers returns a JSON array string; this keeps its order and yields one object
     * per entry.
     */
    private fun peers() = JSONArray(bridge.getConsensusPeers()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun send(socket: DatagramSocket, message: String) {
        val bytes = message.toByteArray()
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("127.255.255.255"), 41883))
        Thread.sleep(50)
    }

    @Test
    fun peerAheadShiftsTheConsensusByHalf() {
        // The consensus is the whole-millisecond average of all listed offsets, so with this
        // screen at 0 and the peer at 4900 it is 2450, about half the shift. The range check
        // leaves up to 1000 ms below the stub's 5000.
        ConsensusPeerStub(offsetMs = 5_000).use {
            assertTrue(bridge.requestTimeConsensusNow())
            settle()
        }
        val peers = peers()
        assertEquals(listOf(true, false), peers.map { it.getBoolean("isSelf") })
        assertEquals(ConsensusPeerStub.SENDER_ID, peers[1].getString("sourceId"))
        assertEquals("127.0.0.4", peers[1].getString("sourceIp"))
        assertTrue(peers[1].getLong("offsetMs") in 4_000..5_000)
        assertEquals(peers.map { it.getLong("offsetMs") }.average().toLong(), bridge.getConsensusOffsetMillis())
    }

    @Test
    fun withoutPeersTheConsensusIsThisScreenAlone() {
        bridge.requestTimeConsensusNow()
        settle()
        val peers = peers()
        assertEquals(1, peers.size)
        assertTrue(peers[0].getBoolean("isSelf"))
        assertEquals(peers[0].getLong("offsetMs"), bridge.getConsensusOffsetMillis())
    }

    @Test
    fun invalidPacketsChangeNothing() {
        // A socket on another loopback address plays other screens, so none of its packets come
        // from this screen's 127.0.0.1.
        DatagramSocket(InetSocketAddress("127.0.0.5", 0)).use { screen ->
            screen.broadcast = true
            send(screen, "not json")
            send(screen, JSONObject().put("type", "request").put("requestId", "r1").put("senderId", "screen-b").toString())
            send(screen, JSONObject().put("type", "response").put("requestId", "r1").put("senderId", "screen-b")
                .put("reportedTimeMs", System.currentTimeMillis()).toString())
            send(screen, JSONObject().put("type", "response").put("requestId", "r1").put("senderId", "screen-c").toString())
            settle()
        }
        // Only the screen-b response that carries reportedTimeMs adds a peer: this screen plus
        // screen-b are expected, so the text, the request and the screen-c response without a time
        // add none.
        val ids = peers().map { it.getString("sourceId") }
        assertTrue("screen-b" in ids)
        assertFalse("screen-c" in ids)
        assertEquals(2, ids.size)
    }
}
