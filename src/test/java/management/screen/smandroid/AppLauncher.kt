package management.screen.smandroid

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android would, with Robolectric as its host: the package's launch intent,
 * then every activity that the one in front hands on to as it finishes. Asserts nothing.
 * Run: mvn -B test -Dtest=AppLauncher [-Dsmandroid.runSeconds=10]
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var front: Activity? = null
        while (intent != null && (front == null || front.isFinishing)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            front = Robolectric.buildActivity(type, intent).setup().get()
            intent = shadowOf(front).nextStartedActivity
        }
        repeat(System.getProperty("smandroid.runSeconds", "10").toInt() * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val content = front?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
        println("Activity in front: ${front?.javaClass?.name}")
        println("WebView loaded: ${(content as? WebView)?.let { shadowOf(it).lastLoadedUrl }}")
    }
}
