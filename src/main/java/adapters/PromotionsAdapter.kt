/*
 * Binds each promotion to a page of a RecyclerView-backed pager: every page shows the same flag,
 * chosen by the current iso code, above that promotion's title and description. setItems and
 * setCountry can come in either order. Each one redraws all pages, so the flag always follows the
 * latest code.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.hablacuba.ui.R
import com.veltaria.model.PromotionClass

/** The pages of the promotions slider: the country's flag, then the promotion's title and text. */
class PromotionsAdapter(private val fragment: Fragment) : RecyclerView.Adapter<PromotionsAdapter.Page>() {
    private var items: List<PromotionClass> = emptyList()
    private var country = ""

    class Page(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.promotion_flag)
        val title: TextView = view.findViewById(R.id.promotion_title)
        val description: TextView = view.findViewById(R.id.promotion_description)
    }

    fun setItems(list: List<PromotionClass>) {
        items = list
        notifyDataSetChanged()
    }

    /** The iso code whose flag the pages show. */
    fun setCountry(isoCode: String) {
        country = isoCode
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Page(LayoutInflater.from(parent.context).inflate(R.layout.item_promotion, parent, false))

    override fun onBindViewHolder(holder: Page, position: Int) {
        // requireContext throws if the fragment is no longer attached when a page binds.
        val context = fragment.requireContext()
        // The drawable is found by name at bind time, so iso code mx looks up drawable x_mx.
        // getIdentifier returns 0 when no drawable has that name.
        holder.flag.setImageResource(context.resources.getIdentifier("x_$country", "drawable", context.packageName))
        holder.title.text = items[position].title
        holder.description.text = items[position].description
    }
}
