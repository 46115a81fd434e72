package management.screen.smandroid

import android.app.Application
import management.screen.smandroid.KasaDeviceStub.Device
import management.screen.smandroid.KasaDeviceStub.Outlet
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KasaSwitchTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val plug = Device("127.0.0.2", "Lamp")
    private val strip = Device("127.0.0.3", "Strip", outlets = mutableListOf(Outlet("strip-0", "Fan"), Outlet("strip-1", "Heater")))
    private lateinit var devices: KasaDeviceStub

    @Before
    fun setUp() {
        PrefsManager.setSetupDone(app, true)
        devices = KasaDeviceStub(listOf(plug, strip)).start()
    }

    @After
    fun tearDown() {
        devices.close()
    }

    private fun names(bridge: RemoteControlInterface) =
        JSONArray(bridge.getSwitches()).let { array -> (0 until array.length()).map { array.getString(it) } }

    @Test
    fun pageListsTheSwitchesAndSwitchesOneOutlet() {
        val bridge = bridgeOf(launch())
        assertEquals(listOf("Fan", "Heater", "Lamp"), names(bridge))

        assertTrue(bridge.setSwitchState("Heater", true))
        assertTrue(bridge.getSwitchState("Heater"))
        assertFalse(bridge.getSwitchState("Fan"))
        assertFalse(bridge.getSwitchState("Lamp"))
        assertEquals(listOf(0, 1), strip.outlets.map { it.state })
        assertEquals(0, plug.relayState)
    }

    @Test
    fun unknownNameReadsOffAndCannotBeSet() {
        val bridge = bridgeOf(launch())
        assertFalse(bridge.getSwitchState("Nowhere"))
        assertFalse(bridge.setSwitchState("Nowhere", true))
    }

    @Test
    fun sameAliasOnOneDeviceIsNamedWithTheDeviceAlias() {
        strip.outlets[1] = Outlet("strip-1", "Fan")
        val bridge = bridgeOf(launch())
        assertEquals(listOf("Fan", "Lamp", "Strip / Fan"), names(bridge))
        assertTrue(bridge.setSwitchState("Strip / Fan", true))
        assertEquals(listOf(0, 1), strip.outlets.map { it.state })
    }

    @Test
    fun readingARenamedSwitchKeepsTheOtherDevicesSwitch() {
        strip.outlets[1] = Outlet("strip-1", "Lamp")
        val bridge = bridgeOf(launch())
        val renamed = names(bridge).single { it.endsWith(" / Lamp") }
        assertFalse(bridge.getSwitchState(renamed))
        assertTrue(bridge.setSwitchState("Lamp", true))
        assertTrue(bridge.setSwitchState(renamed, true))
        assertEquals(1, plug.relayState)
        assertEquals(1, strip.outlets[1].state)
    }

    @Test
    fun refusedCommandFailsAndKeepsTheState() {
        val bridge = bridgeOf(launch())
        assertEquals(3, names(bridge).size)
        // The device no longer knows that outlet and answers a non-zero err_code.
        strip.outlets.removeAt(1)
        assertFalse(bridge.setSwitchState("Heater", true))
        assertFalse(bridge.getSwitchState("Heater"))
    }
}
