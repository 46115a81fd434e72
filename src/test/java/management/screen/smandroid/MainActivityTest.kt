package management.screen.smandroid

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Starts the app as the launcher does, through the package's launch intent. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun webViewOf(activity: MainActivity) =
    activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

fun bridgeOf(activity: MainActivity) =
    shadowOf(webViewOf(activity)).getJavascriptInterface("SMAndroid") as RemoteControlInterface

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        PrefsManager.setSetupDone(app, true)
    }

    @Test
    fun launchLoadsTheServerUrlWithTheBridge() {
        PrefsManager.setServerUrl(app, "https://example.org/")
        val activity = launch()
        assertEquals("https://example.org/", shadowOf(webViewOf(activity)).lastLoadedUrl)
        assertEquals("https://example.org/", bridgeOf(activity).getServerUrl())
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun menuOpensSettings() {
        val activity = launch()
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun remoteControlOffGivesThePageNoBridge() {
        PrefsManager.setRemoteControl(app, false)
        assertNull(shadowOf(webViewOf(launch())).getJavascriptInterface("SMAndroid"))
    }

    @Test
    fun launchBeforeSetupOpensSetup() {
        PrefsManager.setSetupDone(app, false)
        val activity = launch()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun watchdogReloadsOnlyAPageThatStoppedCallingKeepAlive() {
        val silent = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(0, shadowOf(webViewOf(silent)).reloadInvocations)

        bridgeOf(silent).keepAlive()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(webViewOf(silent)).reloadInvocations > 0)
    }

    @Test
    fun restartAppIsIgnoredWhileSettingsAreOpenAndRelaunchesOtherwise() {
        val activity = launch()
        PrefsManager.setSettingsOpen(app, true)
        bridgeOf(activity).restartApp()
        assertEquals("Ignored while settings or documentation is open.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        PrefsManager.setSettingsOpen(app, false)
        bridgeOf(activity).restartApp()
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /** Surefire runs this once as it is and once more with SU_STUB_EXIT=1. */
    @Test
    fun restartSystemAsksSuToReboot() {
        val su = System.getenv("PATH").split(':').map { File(it, "su") }.first { it.canExecute() }
        assertEquals("su on PATH must be the stand-in", File("stubs/bin/su").canonicalFile, su.canonicalFile)
        val log = File(System.getenv("SU_STUB_LOG")).apply { delete() }
        val exit = System.getenv("SU_STUB_EXIT") ?: "0"

        bridgeOf(launch()).restartSystem()
        repeat(100) {
            if (ShadowToast.getTextOfLatestToast() == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val expected = if (exit == "0") "System rebooting..." else "Root denied (exit $exit). Cannot reboot."
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("reboot", "exit"), log.readLines())
    }
}
