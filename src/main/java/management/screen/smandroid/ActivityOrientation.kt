package management.screen.smandroid

import android.app.Activity
import android.content.pm.ActivityInfo

/** Every activity of the app calls this first in onCreate, so all screens share one orientation. */
object ActivityOrientation {
    private const val DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    fun applyDefault(activity: Activity) {
        activity.requestedOrientation = DEFAULT_ORIENTATION
    }
}
