/*
 * Shows a list of products in a RecyclerView, one row per product with its name and destination
 * text. setItems swaps the whole list, and each row is inflated with the parent only for layout
 * params, because RecyclerView attaches rows itself.
 */
package adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hablacuba.ui.R
import com.veltaria.model.Product

/** The rows of the fast recharge list: the product's name and its destination. */
class FastRechargeAdapter(private val activity: Activity) : RecyclerView.Adapter<FastRechargeAdapter.Row>() {
    private var items: List<Product> = emptyList()

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.fast_recharge_name)
        val destination: TextView = view.findViewById(R.id.fast_recharge_destination)
    }

    fun setItems(list: List<Product>) {
        items = list
        // Redraws every row, because the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(activity.layoutInflater.inflate(R.layout.item_fast_recharge, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.name.text = items[position].name
        holder.destination.text = items[position].destination
    }
}
