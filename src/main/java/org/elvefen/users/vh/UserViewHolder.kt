package org.elvefen.users.vh

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.users.model.UserViewItem

/**
 * Base of every UserAdapter row. position is the adapter position at bind time.
 */
abstract class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(data: UserViewItem, position: Int)
}
