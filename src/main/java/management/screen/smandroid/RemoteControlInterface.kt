/*
 * Exposes a bridge object to page JavaScript in a WebView, letting the page send heartbeats,
 * restart the app or the device, control Kasa switches and query time consensus. Bridge methods
 * run off the UI thread, so the heartbeat fields are volatile and every user-facing action is
 * posted to the UI thread with runOnUiThread. Host code reads the heartbeat through
 * getLastKeepAliveMs and getKeepAliveGeneration. Both restart commands are refused while
 * PrefsManager reports settings as open. Switch and consensus calls delegate to their managers,
 * and list results are returned as JSON strings.
 */
package management.screen.smandroid

import android.app.Activity
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import java.io.DataOutputStream

import org.json.JSONArray
import org.json.JSONObject

class RemoteControlInterface(private val activity: Activity) {
    private val kasaSwitchManager = KasaSwitchManager(activity.applicationContext)
    /**
     * Obtains the shared manager instance through getInstance.
     */
    private val timeConsensusManager = TimeConsensusManager.getInstance(activity.applicationContext)
    /**
     * Volatile because keepAlive writes it on the bridge thread while other threads read it. It
     * starts at construction time rather than 0.
     */
    @Volatile
    private var lastKeepAliveMs: Long = SystemClock.elapsedRealtime()
    @Volatile
    private var keepAliveGeneration: Long = 0

    @JavascriptInterface
    fun keepAlive() {
        lastKeepAliveMs = SystemClock.elapsedRealtime()
        // A reader can compare this counter between two checks to tell whether any keepAlive
        // arrived in between.
        keepAliveGeneration++
        Log.d("SMAndroid/RemoteCtrl", "keepAlive received")
    }

    // ── Restart ScreenMite (kill + relaunch) ─────────────────────────────────
    @JavascriptInterface
    fun restartApp() {
        activity.runOnUiThread {
            // The settings-open flag is read from PrefsManager; while it is true, the command is
            // dropped with a toast.
            if (PrefsManager.isSettingsOpen(activity)) {
                toast("Ignored while settings or documentation is open.")
                return@runOnUiThread
            }
            toast("Restarting ScreenMite...")
            val pm = activity.packageManager
            val intent = pm.getLaunchIntentForPackage(activity.packageName)
            if (intent != null) {
                // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task,
                // and then the current process is killed. If the package has no launch intent,
                // only the toast is shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                Process.killProcess(Process.myPid())
            }
        }
    }

    // ── Restart the Android system via root su ────────────────────────────────
    @JavascriptInterface
    fun restartSystem() {
        activity.runOnUiThread {
            if (PrefsManager.isSettingsOpen(activity)) {
                toast("Ignored while settings or documentation is open.")
                return@runOnUiThread
            }
            // Runs on a separate thread because waitFor blocks until the su process exits.
            Thread {
                try {
                    // Explicitly open root shell and request reboot
                    val p = Runtime.getRuntime().exec("su")
                    val os = DataOutputStream(p.outputStream)
                    // The commands go to the su shell's standard input; a nonzero exit code is
                    // reported as denied root.
                    os.writeBytes("reboot\n")
                    os.flush()
                    os.writeBytes("exit\n")
                    os.flush()
                    val exitCode = p.waitFor()
                    if (exitCode != 0) {
                        activity.runOnUiThread { toast("Root denied (exit $exitCode). Cannot reboot.") }
                    } else {
                        activity.runOnUiThread { toast("System rebooting...") }
                    }
                } catch (e: Exception) {
                    // Reached when exec or the stream writes throw, for example when no su binary
                    // exists.
                    activity.runOnUiThread { toast("Root unavailable - cannot restart system.") }
                }
            }.start()
        }
    }

    // ── App version ─────────────────────────────────────────────────────────
    @JavascriptInterface
    fun getAppVersion(): String = "1.1"

    // ── Server URL ──────────────────────────────────────────────────────────
    @JavascriptInterface
    fun getServerUrl(): String = PrefsManager.getServerUrl(activity)

    // ── Kasa switch bridge ──────────────────────────────────────────────────
    @JavascriptInterface
    fun getSwitches(): String = JSONArray(kasaSwitchManager.getSwitchNames()).toString()

    /**
     * Each of these delegates directly to KasaSwitchManager and returns its result.
     */
    @JavascriptInterface
    fun getSwitchState(name: String): Boolean = kasaSwitchManager.isSwitchOn(name)

    @JavascriptInterface
    fun setSwitchState(name: String, on: Boolean): Boolean = kasaSwitchManager.setSwitchState(name, on)

    @JavascriptInterface
    fun requestTimeConsensusNow(): Boolean = timeConsensusManager.requestConsensusNow()

    @JavascriptInterface
    fun getConsensusOffsetMillis(): Long = timeConsensusManager.getConsensusOffsetMs()

    @JavascriptInterface
    fun getConsensusPeers(): String {
        // Builds one JSON object per peer with eight fields, so an empty peer list yields an empty
        // array string.
        val arr = JSONArray()
        timeConsensusManager.getConsensusPeers().forEach { peer ->
            arr.put(
                JSONObject()
                    .put("sourceId", peer.sourceId)
                    .put("sourceIp", peer.sourceIp)
                    .put("macAddress", peer.macAddress)
                    .put("reportedTimeMs", peer.reportedTimeMs)
                    .put("localReceiveTimeMs", peer.localReceiveTimeMs)
                    .put("offsetMs", peer.offsetMs)
                    .put("deltaFromConsensusMs", peer.deltaFromConsensusMs)
                    .put("isSelf", peer.isSelf)
            )
        }
        return arr.toString()
    }

    /**
     * Every caller invokes this inside runOnUiThread, because Toast must be shown from the UI
     * thread.
     */
    private fun toast(msg: String) =
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

    /**
     * Read by host code to judge how recent the last heartbeat from the page was.
     */
    fun getLastKeepAliveMs(): Long = lastKeepAliveMs

    fun getKeepAliveGeneration(): Long = keepAliveGeneration
}
