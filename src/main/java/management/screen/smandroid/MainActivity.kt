package management.screen.smandroid

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/** The main screen: the server's page full-screen, with the JavaScript bridge when allowed. */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var remoteControl: RemoteControlInterface? = null
    private val handler = Handler(Looper.getMainLooper())

    // Once the page has called keepAlive(), a page that stops calling it is reloaded.
    private val keepAliveWatchdog = object : Runnable {
        override fun run() {
            val bridge = remoteControl
            if (bridge != null && bridge.getKeepAliveGeneration() > 0 &&
                SystemClock.elapsedRealtime() - bridge.getLastKeepAliveMs() > KEEP_ALIVE_TIMEOUT_MS
            ) {
                webView.reload()
            }
            handler.postDelayed(this, KEEP_ALIVE_CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityOrientation.applyDefault(this)
        if (!PrefsManager.isSetupDone(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        MainService.start(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        if (PrefsManager.getRemoteControl(this)) {
            remoteControl = RemoteControlInterface(this).also {
                webView.addJavascriptInterface(it, "SMAndroid")
            }
        }
        setContentView(webView)
        webView.loadUrl(PrefsManager.getServerUrl(this))
        handler.postDelayed(keepAliveWatchdog, KEEP_ALIVE_CHECK_INTERVAL_MS)
    }

    override fun onResume() {
        super.onResume()
        PrefsManager.setMainInForeground(this, true)
        PrefsManager.setAllowFocusRegain(this, true)
    }

    override fun onPause() {
        super.onPause()
        PrefsManager.setMainInForeground(this, false)
    }

    override fun onDestroy() {
        handler.removeCallbacks(keepAliveWatchdog)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_SETTINGS) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }

    companion object {
        private const val MENU_SETTINGS = 1
        private const val KEEP_ALIVE_CHECK_INTERVAL_MS = 15_000L
        private const val KEEP_ALIVE_TIMEOUT_MS = 60_000L
    }
}
