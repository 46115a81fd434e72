package management.screen.smandroid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Starts the app after the device boots, unless run on boot is switched off. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!PrefsManager.getRunOnBoot(context)) return
        PrefsManager.setBootGraceDeadlineElapsedMs(context, SystemClock.elapsedRealtime() + BOOT_GRACE_MS)
        PrefsManager.setBootRelaunchCount(context, 0)
        MainService.start(context)
    }

    companion object {
        private const val BOOT_GRACE_MS = 120_000L
    }
}
