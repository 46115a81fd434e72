package management.screen.smandroid

import android.view.View

import androidx.annotation.LayoutRes

/** Eine Setup-Slide mit Layout und Callbacks. */
data class SetupPage(
    @LayoutRes val layoutRes: Int,
    val onLeave: (View) -> Unit = {},
    val onBind: (View) -> Unit = {}
)
