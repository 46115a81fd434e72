package management.screen.smandroid

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.After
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
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<MainService>? = null

    @Before
    fun setUp() {
        PrefsManager.setSetupDone(app, true)
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun start(action: String? = null) {
        service = Robolectric.buildService(MainService::class.java, Intent(app, MainService::class.java).setAction(action))
            .create().startCommand(0, 1)
    }

    /** Runs the main looper for [seconds] and counts the main screens started meanwhile. */
    private fun mainScreensStartedWithin(seconds: Long): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        var count = 0
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: return count
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            count++
        }
    }

    @Test
    fun exitGoesHomeAndStops() {
        start(MainService.ACTION_EXIT_APP)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertEquals(0, mainScreensStartedWithin(30))
    }

    @Test
    fun watchBringsTheMainScreenBackAFewTimesPerWindow() {
        start()
        assertEquals(3, mainScreensStartedWithin(40))
        assertTrue(mainScreensStartedWithin(60) > 0)
    }

    @Test
    fun watchLeavesOpenSettingsAndAnExitAlone() {
        PrefsManager.setSettingsOpen(app, true)
        start()
        assertEquals(0, mainScreensStartedWithin(20))
        PrefsManager.setSettingsOpen(app, false)
        PrefsManager.setAllowFocusRegain(app, false)
        assertEquals(0, mainScreensStartedWithin(20))
        PrefsManager.setMainInForeground(app, true)
        PrefsManager.setAllowFocusRegain(app, true)
        assertEquals(0, mainScreensStartedWithin(20))
    }

    @Test
    fun bootStartsTheServiceWithAGracePeriodOnlyWhenRunOnBootIsOn() {
        PrefsManager.setRunOnBoot(app, false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        PrefsManager.setRunOnBoot(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(PrefsManager.getBootGraceDeadlineElapsedMs(app) > SystemClock.elapsedRealtime())
    }

    @Test
    fun bootRecoveryRelaunchesDespiteAnExitUntilItsLimitOrDeadline() {
        PrefsManager.setRunOnBoot(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        PrefsManager.setAllowFocusRegain(app, false)
        start()
        assertEquals(5, mainScreensStartedWithin(60))
        assertEquals(0, mainScreensStartedWithin(120))
        assertEquals(0L, PrefsManager.getBootGraceDeadlineElapsedMs(app))
    }
}
