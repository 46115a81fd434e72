package management.screen.smandroid

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Shows one Markdown file from the app's assets as plain, scrollable text under its title. */
class DocumentationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityOrientation.applyDefault(this)
        title = intent.getStringExtra("doc_title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val text = TextView(this).apply {
            setPadding(32, 32, 32, 32)
            text = assets.open(intent.getStringExtra("doc_asset_path")!!)
                .bufferedReader().use { it.readText() }
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        PrefsManager.setSettingsOpen(this, true)
    }

    override fun onPause() {
        super.onPause()
        PrefsManager.setSettingsOpen(this, false)
    }
}
