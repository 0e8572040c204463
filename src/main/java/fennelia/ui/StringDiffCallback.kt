/*
 * Treats two strings as the same item, with the same contents, only when they are equal by value.
 */
package fennelia.ui

import androidx.recyclerview.widget.DiffUtil

class StringDiffCallback: DiffUtil.ItemCallback<String>() {
    override fun areItemsTheSame( oldItem: String, newItem: String ): Boolean
    {
        return oldItem == newItem
    }

    override fun areContentsTheSame( oldItem: String, newItem: String ): Boolean
    {
        return oldItem == newItem
    }
}
