/*
 * Shows one search-history row as a nested vertical list of users that lists the first five and
 * can be expanded to list them all. bind stores the UserWithFooter model. The expand toggle later
 * re-reads that model to re-slice the list, so the toggle only has data once a bind has run. The
 * holder is its own nested adapter's callback: presses go to the outer callback, and removals go
 * to it as a SearchHistoryCallback while the holder also trims its stored list.
 */
package org.elvefen.contacts.vh

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.contacts.SearchHistoryCallback
import org.elvefen.request.models.UserModel
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserSearchHistory
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.model.UserWithFooter
import org.elvefen.users.vh.UserViewHolder
import org.thoughtcrime.securesms.R

class SearchHistoryVh(itemView: View, private val callback: UserItemCallBack) : UserViewHolder(itemView),
    View.OnClickListener, SearchHistoryCallback {
    private val items: RecyclerView = itemView.findViewById(R.id.items)
    private var layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
    /**
     * Passing this routes nested taps and removals through this holder, not straight to the outer
     * callback.
     */
    private var adapter = UserAdapter(this)
    private val expand: TextView = itemView.findViewById(R.id.expand)

    /**
     * Never reset in bind, so a recycled holder keeps whichever expanded state it last had.
     */
    private var isExpanded = false
    private var model: UserWithFooter? = null

    init {
        items.adapter = adapter
        items.layoutManager = layoutManager
        items.itemAnimator = null // Disable animation

        expand.setOnClickListener(this)
    }

    override fun bind(data: UserViewItem, position: Int) {
        if (data is UserWithFooter) {
            model = data
            model?.let { footer ->
                footer.users?.let { searchUsers ->
                    adapter.setData(searchUsers.take(if (isExpanded) searchUsers.size else 5))
                }

                // The toggle only shows when trimming hides someone. With 7 users the collapsed
                // view lists 5 and shows the toggle; with exactly 5, take(5) already lists
                // everyone and the toggle is hidden.
                if (footer.users?.size!! > 5) {
                    expand.visibility = View.VISIBLE
                } else {
                    expand.visibility = View.GONE
                }
            }
        }
    }

    override fun onClick(p0: View?) {
        // Flipped first so the label, chevron and slice below all follow the new state: expanded
        // shows the collapse text with an up chevron.
        isExpanded = !isExpanded
        if (isExpanded) {
            expand.text = itemView.context.getString(R.string.collapse)
        } else {
            expand.text = itemView.context.getString(R.string.expand)
        }
        expand.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            if (isExpanded) R.drawable.ic_fluent_chevron_up_12_regular else R.drawable.ic_fluent_chevron_down_12_regular,
            0
        )

        model?.users?.let {
            // With 12 users, expanding lists all 12 and collapsing goes back to the first 5.
            adapter.setData(it.take(if (isExpanded) it.size else 5))
        }
    }

    /**
     * The nested list is always a prefix of the model's list, so the same index is removed from
     * the stored list after the outer callback is told. Later toggles and binds then slice a
     * matching list.
     */
    override fun removeUser(user: UserModel, position: Int) {
        (callback as SearchHistoryCallback).removeUser(user, position)
        (model?.users as ArrayList<UserSearchHistory>).removeAt(position)
    }

    override fun userItemPressed(user: UserModel) {
        callback.userItemPressed(user);
    }
}
