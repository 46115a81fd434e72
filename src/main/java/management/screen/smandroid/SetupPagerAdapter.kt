/*
 * Supplies one inflated view per SetupPage to a pager. Because each position is its own view type,
 * a page's view is never rebound to another page's layout. onBindViewHolder does nothing, so the
 * pages' onBind and onLeave callbacks are not invoked here.
 */
package management.screen.smandroid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/** Erzeugt die Slides; jede Position hat ihren eigenen Viewtype. */
class SetupPagerAdapter(
    private val pages: List<SetupPage>,
    private val inflater: LayoutInflater
) : RecyclerView.Adapter<SetupPagerAdapter.PageHolder>() {

    class PageHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * onCreateViewHolder uses viewType as an index into pages, for example position 2 inflates
     * pages[2].layoutRes.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun getItemCount(): Int = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val view = inflater.inflate(pages[viewType].layoutRes, parent, false)
        return PageHolder(view)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // no-op
    }
}
