/*
 * Robolectric tests that walk the setup activity's pager. Each test builds a fresh activity and
 * presses the next button through a helper that then drains the main looper. They check the page,
 * the button text, the stored setup flag and the intent the activity started.
 */
package management.screen.smandroid

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its views exist when a test
     * looks them up.
     */
    private fun open() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun next(activity: SetupActivity) {
        activity.findViewById<Button>(R.id.btn_next).performClick()
        // Draining the main looper lets work posted by the click, such as the page change, run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nextThroughAllSlidesAndFinishCompletesSetup() {
        val activity = open()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        next(activity)
        // Back on the second slide returns the pager to the first instead of closing the activity.
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        next(activity)
        next(activity)
        assertEquals(activity.getString(R.string.setup_finish), activity.findViewById<Button>(R.id.btn_next).text)
        next(activity)

        assertTrue(PrefsManager.isSetupDone(app))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun batterySlideAsksToIgnoreBatteryOptimisation() {
        val activity = open()
        // One press reaches the slide that holds the battery button.
        next(activity)
        activity.findViewById<Button>(R.id.btn_setup_battery).performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals(Uri.parse("package:${app.packageName}"), request.data)
    }
}
