/*
 * RecyclerView adapter that shows configuration groups as tappable tiles. It highlights the group
 * whose name equals selectedItem and marks pro groups when the user is not pro. submitList copies
 * the given list and redraws every row. A tap first notifies the listener, then stores the tapped
 * name as selectedItem and redraws every row so the old highlight clears. Selection is matched by
 * name, so two groups with the same name would both be highlighted.
 */
package android.evnetix.com.gameboycamera.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.ConfigurationGroup
import app.viewbinding.FilterItemBinding
import com.bridetec.camboy.R

class FilterAdapter(val context:Context, val isProUser:Boolean, val filterClickListener: MainActivity.FilterClickListener): RecyclerView.Adapter<FilterAdapter.ViewHolder>() {

    var items: List<ConfigurationGroup> = ArrayList()
        private set

    /**
     * Empty means no tile is highlighted; it is public, so code outside the adapter can also set
     * it.
     */
    var selectedItem = ""

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data = items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemBinding = FilterItemBinding.inflate(inflater, parent, false)
        return ViewHolder(itemBinding, itemBinding.root)
    }

    fun submitList(newdata: List<ConfigurationGroup>) {
        // Copying into a new list means later changes to the caller's list do not reach items
        // without another submitList.
        val list = ArrayList<ConfigurationGroup>()
        list.addAll(newdata)
        items = list
        // Full refresh with no diffing; every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so it can read the adapter's context, selectedItem and isProUser.
     */
    inner class ViewHolder(
        private val binding: FilterItemBinding,
        private val containerView: View
    ) : RecyclerView.ViewHolder(containerView) {
        fun bind(data: ConfigurationGroup) {
            with(data) {
                binding.filterNameText.text = data.getName()
                // Accent colour when this group's name equals selectedItem, for example both
                // "Mono"; otherwise the dark primary colour.
                binding.layout.setBackgroundColor(ContextCompat.getColor(context, if(selectedItem == data.getName()) R.color.colorAccent else R.color.colorPrimaryDark))

                // The badge and add text appear only for pro groups, and only when isProUser is
                // false.
                val visibility = if(data.isPro() && !isProUser) View.VISIBLE else View.GONE
                binding.addText.visibility = visibility
                binding.badgeFrame.visibility = visibility

                // The thumbnail is a drawable resource id; -1 leaves the image untouched.
                if (data.getThumbnail() != -1) {
                    binding.filterThumbnail.setImageDrawable(context.getDrawable(data.getThumbnail()))
                }
                // The listener runs before selectedItem changes, so during the callback the
                // adapter still holds the previous selection.
                containerView.setOnClickListener {
                    filterClickListener.onFilterSelected(data)
                    selectedItem = data.getName()
                    // The whole list is refreshed because the previously highlighted row must be
                    // bound again to lose its accent.
                    notifyDataSetChanged()
                }
            }
        }
    }
}
