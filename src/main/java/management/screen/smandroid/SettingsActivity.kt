/*
 * Edits the server URL, run-on-boot and remote-control preferences held by PrefsManager, and opens
 * battery, home-launcher and documentation screens. onCreate binds the views, fills them from
 * PrefsManager and wires the buttons. Save normalises the URL, stores all three values, switches
 * the BootReceiver component on or off to match, then restarts the app in a fresh task. onResume
 * and onPause keep the settings-open flag in PrefsManager current. Back and Up both leave through
 * navigateHome, which asks MainService to exit the app.
 */
package management.screen.smandroid

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var etServerUrl: EditText
    private lateinit var swRunOnBoot: Switch
    private lateinit var swRemoteControl: Switch
    private lateinit var btnBattery: Button
    private lateinit var btnHomeLauncher: Button
    private lateinit var btnDocsFeatures: Button
    private lateinit var btnDocsBrowser: Button
    private lateinit var btnSave: Button
    private lateinit var btnResetUrl: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityOrientation.applyDefault(this)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        etServerUrl     = findViewById(R.id.et_server_url)
        swRunOnBoot     = findViewById(R.id.sw_run_on_boot)
        swRemoteControl = findViewById(R.id.sw_remote_control)
        btnBattery        = findViewById(R.id.btn_battery)
        btnHomeLauncher   = findViewById(R.id.btn_home_launcher)
        btnDocsFeatures   = findViewById(R.id.btn_docs_features)
        btnDocsBrowser    = findViewById(R.id.btn_docs_browser)
        btnSave           = findViewById(R.id.btn_save)
        btnResetUrl       = findViewById(R.id.btn_reset_url)

        // Runs only after every findViewById above, because loadCurrent reads lateinit views that
        // would throw if still unset.
        loadCurrent()

        btnResetUrl.setOnClickListener {
            // Only the text field changes here; nothing is stored until Save is pressed.
            etServerUrl.setText(PrefsManager.DEFAULT_URL)
        }

        btnBattery.setOnClickListener { openBatterySettings() }
        btnHomeLauncher.setOnClickListener { openHomeLauncherSettings() }
        btnDocsFeatures.setOnClickListener {
            openDocumentation("docs/features.md", getString(R.string.btn_docs_features))
        }
        btnDocsBrowser.setOnClickListener {
            openDocumentation("docs/local_browser_control.md", getString(R.string.btn_docs_browser))
        }
        btnSave.setOnClickListener { saveAndFinish() }
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateHome()
        return true
    }

    override fun onResume() {
        super.onResume()
        PrefsManager.setSettingsOpen(this, true)
        // onPause clears the settings flag again, but the main-in-foreground flag is left false.
        PrefsManager.setMainInForeground(this, false)
    }

    override fun onPause() {
        super.onPause()
        PrefsManager.setSettingsOpen(this, false)
    }

    /**
     * Back does not return to the previous activity; like Up, it exits through MainService.
     */
    override fun onBackPressed() {
        navigateHome()
    }

    private fun loadCurrent() {
        etServerUrl.setText(PrefsManager.getServerUrl(this))
        swRunOnBoot.isChecked = PrefsManager.getRunOnBoot(this)
        swRemoteControl.isChecked = PrefsManager.getRemoteControl(this)
    }

    private fun saveAndFinish() {
        var url = etServerUrl.text.toString().trim()
        if (url.isEmpty()) {
            url = PrefsManager.DEFAULT_URL
        }
        if (!url.startsWith("http")) url = "https://$url"
        if (!url.endsWith("/")) url = "$url/"

        PrefsManager.setServerUrl(this, url)

        val bootEnabled = swRunOnBoot.isChecked
        PrefsManager.setRunOnBoot(this, bootEnabled)
        // Disabling the component stops the system from delivering broadcasts to BootReceiver at
        // all, not just ignoring them.
        setBootReceiver(bootEnabled)

        PrefsManager.setRemoteControl(this, swRemoteControl.isChecked)

        Toast.makeText(this, getString(R.string.settings_saved_restart), Toast.LENGTH_SHORT).show()

        // Hard-Restart: alle Activities entfernen und App komplett neu starten.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
        // Settings are already saved at this point; without a launch intent, only this activity
        // closes and no restart happens.
        if (launchIntent != null) {
            startActivity(launchIntent)
            // Closes every activity of this task below this one, so only the freshly launched task
            // remains.
            finishAffinity()
        } else {
            finish()
        }
    }

    private fun setBootReceiver(enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, BootReceiver::class.java),
            state, PackageManager.DONT_KILL_APP
        )
    }

    private fun navigateHome() {
        PrefsManager.setAllowFocusRegain(this, false)
        val intent = Intent(this, MainService::class.java).apply {
            action = MainService.ACTION_EXIT_APP
        }
        // From API 26 on, background service starts are restricted, so a foreground start is used.
        // MainService must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        finish()
    }

    private fun openDocumentation(assetPath: String, title: String) {
        val intent = Intent(this, DocumentationActivity::class.java).apply {
            putExtra("doc_asset_path", assetPath)
            putExtra("doc_title", title)
        }
        startActivity(intent)
    }
}
