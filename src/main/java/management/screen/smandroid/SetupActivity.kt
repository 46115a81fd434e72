package management.screen.smandroid

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/** First-run setup: a few slides, then the main screen. */
class SetupActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var btnNext: Button

    private val pages = listOf(
        SetupPage(R.layout.setup_welcome),
        SetupPage(R.layout.setup_battery, onBind = { view ->
            view.findViewById<Button>(R.id.btn_setup_battery).setOnClickListener { openBatterySettings() }
        }),
        SetupPage(R.layout.setup_home_launcher, onBind = { view ->
            view.findViewById<Button>(R.id.btn_setup_home_launcher).setOnClickListener { openHomeLauncherSettings() }
        })
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityOrientation.applyDefault(this)
        setContentView(R.layout.activity_setup)

        pager = findViewById(R.id.pager)
        btnNext = findViewById(R.id.btn_next)
        pager.adapter = SetupPagerAdapter(pages, layoutInflater)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                btnNext.setText(if (position == pages.lastIndex) R.string.setup_finish else R.string.setup_next)
                // The slide's view exists only after the pager's next layout pass.
                pager.post { pageView(position)?.let(pages[position].onBind) }
            }
        })

        btnNext.setOnClickListener {
            val position = pager.currentItem
            pageView(position)?.let(pages[position].onLeave)
            if (position < pages.lastIndex) {
                pager.currentItem = position + 1
            } else {
                finishSetup()
            }
        }
    }

    override fun onBackPressed() {
        if (pager.currentItem > 0) {
            pager.currentItem = pager.currentItem - 1
        } else {
            super.onBackPressed()
        }
    }

    private fun pageView(position: Int): View? =
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)?.itemView

    private fun finishSetup() {
        PrefsManager.setSetupDone(this, true)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
