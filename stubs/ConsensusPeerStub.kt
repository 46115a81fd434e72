// Stand-in for another screen on the LAN, for tests on this machine only. It hears the time
// consensus broadcasts on UDP 41883 and answers each "request" with a "response" carrying its own
// clock shifted by offsetMs, broadcast from its own loopback address so that it is another host.
package management.screen.smandroid

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class ConsensusPeerStub(private val offsetMs: Long, address: String = "127.0.0.4") : AutoCloseable {

    private val listenSocket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(PORT))
    }
    private val sendSocket = DatagramSocket(InetSocketAddress(address, 0)).apply { broadcast = true }
    private val broadcastAddress = InetAddress.getByName(System.getProperty("smandroid.broadcastAddress"))

    private val thread = Thread {
        try {
            while (true) {
                val packet = DatagramPacket(ByteArray(2048), 2048)
                listenSocket.receive(packet)
                val message = runCatching { JSONObject(String(packet.data, 0, packet.length)) }.getOrNull()
                if (message?.optString("type") != "request") continue
                val reply = JSONObject()
                    .put("type", "response")
                    .put("requestId", message.getString("requestId"))
                    .put("senderId", SENDER_ID)
                    .put("reportedTimeMs", System.currentTimeMillis() + offsetMs)
                    .toString().toByteArray()
                sendSocket.send(DatagramPacket(reply, reply.size, broadcastAddress, PORT))
            }
        } catch (_: Exception) {
            // A closed socket ends the loop.
        }
    }.apply { isDaemon = true; start() }

    override fun close() {
        listenSocket.close()
        sendSocket.close()
        thread.join()
    }

    companion object {
        const val SENDER_ID = "peer-stub"
        private const val PORT = 41883
    }
}
