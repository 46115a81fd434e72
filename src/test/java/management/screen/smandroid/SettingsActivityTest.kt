package management.screen.smandroid

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun bootReceiverState() =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, BootReceiver::class.java))

    @Test
    fun saveStoresTheSettingsAndRestartsTheApp() {
        val activity = open()
        activity.findViewById<EditText>(R.id.et_server_url).setText("example.org ")
        activity.findViewById<Switch>(R.id.sw_run_on_boot).isChecked = false
        activity.findViewById<Switch>(R.id.sw_remote_control).isChecked = false
        activity.findViewById<Button>(R.id.btn_save).performClick()

        assertEquals("https://example.org/", PrefsManager.getServerUrl(app))
        assertFalse(PrefsManager.getRunOnBoot(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState())
        assertFalse(PrefsManager.getRemoteControl(app))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)

        val again = open()
        again.findViewById<Switch>(R.id.sw_run_on_boot).isChecked = true
        again.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState())
    }

    @Test
    fun emptyUrlAndResetGiveTheDefault() {
        val activity = open()
        val url = activity.findViewById<EditText>(R.id.et_server_url)
        url.setText("")
        activity.findViewById<Button>(R.id.btn_save).performClick()
        assertEquals(PrefsManager.DEFAULT_URL, PrefsManager.getServerUrl(app))

        url.setText("https://other.example/")
        activity.findViewById<Button>(R.id.btn_reset_url).performClick()
        assertEquals(PrefsManager.DEFAULT_URL, url.text.toString())
    }

    @Test
    fun backAndUpExitThroughTheService() {
        for (leave in listOf<(SettingsActivity) -> Unit>({ it.onBackPressed() }, { it.onSupportNavigateUp() })) {
            PrefsManager.setAllowFocusRegain(app, true)
            val activity = open()
            leave(activity)
            assertFalse(PrefsManager.getAllowFocusRegain(app))
            val exit = shadowOf(app).nextStartedService
            assertEquals(MainService::class.java.name, exit.component!!.className)
            assertEquals(MainService.ACTION_EXIT_APP, exit.action)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun featuresButtonOpensThatDocument() {
        val settings = open()
        settings.findViewById<Button>(R.id.btn_docs_features).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        val docs = Robolectric.buildActivity(DocumentationActivity::class.java, intent).setup().get()

        assertEquals(settings.getString(R.string.btn_docs_features), docs.title)
        val page = docs.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        val text = page.getChildAt(0) as TextView
        assertEquals(app.assets.open("docs/features.md").bufferedReader().readText(), text.text.toString())
        assertTrue(PrefsManager.isSettingsOpen(app))
    }
}
