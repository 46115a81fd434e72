// Stand-in for Kasa smart plugs and power strips on the LAN, for tests on this machine only.
// Each device answers discovery (UDP 9999, autokey XOR cipher) from its own loopback address and
// serves get_sysinfo and set_relay_state over TCP 9999 (same cipher, 4-byte length prefix) from
// in-memory state.
package management.screen.smandroid

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

class KasaDeviceStub(private val devices: List<Device>) : AutoCloseable {

    class Outlet(val id: String, val alias: String, var state: Int = 0)

    /** A plug when [outlets] is empty, else a power strip with those outlets. */
    class Device(
        val address: String,
        val alias: String,
        var relayState: Int = 0,
        val outlets: MutableList<Outlet> = mutableListOf()
    )

    private val closeables = mutableListOf<AutoCloseable>()
    private val threads = mutableListOf<Thread>()

    fun start(): KasaDeviceStub {
        val discovery = DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(PORT))
        }
        closeables += discovery
        val replySockets = devices.map { DatagramSocket(InetSocketAddress(it.address, 0)) }
        closeables += replySockets
        thread {
            while (true) {
                val packet = DatagramPacket(ByteArray(4096), 4096)
                discovery.receive(packet)
                if (!JSONObject(decrypt(packet.data.copyOf(packet.length))).has("system")) continue
                devices.forEachIndexed { i, device ->
                    val reply = encrypt(sysinfo(device).toString())
                    replySockets[i].send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
        for (device in devices) {
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(InetAddress.getByName(device.address), PORT))
            closeables += server
            thread { while (true) server.accept().use { runCatching { serve(device, it) } } }
        }
        return this
    }

    private fun serve(device: Device, socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val body = ByteArray(input.readInt())
        input.readFully(body)
        val request = JSONObject(decrypt(body))
        val system = request.getJSONObject("system")
        val reply = synchronized(this) {
            if (system.has("set_relay_state")) {
                val state = system.getJSONObject("set_relay_state").getInt("state")
                val ids = request.optJSONObject("context")?.optJSONArray("child_ids")
                JSONObject().put("set_relay_state", JSONObject().put("err_code", setRelay(device, ids, state)))
            } else {
                // Any other request under system gets the whole sysinfo here, whatever method it
                // names, while a real device answers under the method it was asked.
                sysinfo(device).getJSONObject("system")
            }
        }
        val out = encrypt(JSONObject().put("system", reply).toString())
        DataOutputStream(socket.getOutputStream()).apply { writeInt(out.size); write(out); flush() }
    }

    /** Returns the err_code: 0, or -1 when a child id names no outlet of this device. */
    private fun setRelay(device: Device, ids: JSONArray?, state: Int): Int {
        if (ids == null) {
            device.relayState = state
            return 0
        }
        val outlets = (0 until ids.length()).map { i -> device.outlets.firstOrNull { it.id == ids.getString(i) } }
        if (outlets.any { it == null }) return -1
        outlets.forEach { it!!.state = state }
        return 0
    }

    private fun sysinfo(device: Device): JSONObject {
        // The sysinfo here holds only alias, err_code and either relay_state or children with id,
        // alias and state; real plugs also report fields such as model, MAC and device id.
        val info = JSONObject().put("alias", device.alias).put("err_code", 0)
        if (device.outlets.isEmpty()) {
            info.put("relay_state", device.relayState)
        } else {
            val children = JSONArray()
            device.outlets.forEach { children.put(JSONObject().put("id", it.id).put("alias", it.alias).put("state", it.state)) }
            info.put("children", children)
        }
        return JSONObject().put("system", JSONObject().put("get_sysinfo", info))
    }

    private fun thread(loop: () -> Unit) {
        threads += Thread {
            try {
                loop()
            } catch (_: Exception) {
                // A closed socket ends the loop.
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() {
        closeables.forEach { it.close() }
        threads.forEach { it.join() }
    }

    companion object {
        private const val PORT = 9999

        // Autokey XOR: the key starts at 171 and each cipher byte is the key for the next one.
        fun encrypt(text: String): ByteArray {
            var key = 171
            return text.toByteArray().map { b -> (key xor (b.toInt() and 0xFF)).also { key = it }.toByte() }.toByteArray()
        }

        fun decrypt(data: ByteArray): String {
            var key = 171
            return String(data.map { b -> (key xor (b.toInt() and 0xFF)).also { key = b.toInt() and 0xFF }.toByte() }.toByteArray())
        }
    }
}
