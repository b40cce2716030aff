/*
 * Binds a section row that shows a title above a nested list of users, fed by an inner UserAdapter
 * that shares this holder's callback. bind stores the model, passes its users to the adapter, and
 * reconfigures the nested RecyclerView only when the first user's view type differs from the one
 * last applied, so a recycled holder switches layout when reused for another kind of section.
 * Tapping the title sends the section's category id (0 when absent) and title to a
 * MainUserItemCallBack; other callback kinds ignore the tap.
 */
package org.elvefen.users.vh

import android.view.View
import android.view.View.OnClickListener
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.billing.adapters.GiftItemDecoration
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.MainUserItemCallBack
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.MainUserModel
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R

class MainUserViewHolder(
    itemView: View,
    private val itemCallback: UserItemCallBack
) : UserViewHolder(itemView), OnClickListener {

    private val recyclerView: RecyclerView = itemView.findViewById(R.id.items)
    private val adapter = UserAdapter(itemCallback)
    private val title: TextView = itemView.findViewById(R.id.title)
    private var model: MainUserModel? = null
    /**
     * The flag is needed because configuredViewType starts at 0, which would otherwise look like a
     * layout already applied for type 0.
     */
    private var isRecyclerViewConfigured = false
    private var configuredViewType = 0

    init {
        title.setOnClickListener(this)
        recyclerView.adapter = adapter
    }

    override fun bind(data: UserViewItem, position: Int) {
        // Any other item type leaves the previous model and list contents in place.
        if (data !is MainUserModel) return

        model = data

        model?.let {
            title.text = it.title
            adapter.setData(it.users)

            // An empty list still clears the adapter but keeps the current layout. Bound with type
            // A it configures; rebound with A it skips; rebound with B it reconfigures.
            if (it.users.isNotEmpty() && (!isRecyclerViewConfigured || it.users[0].viewType != configuredViewType)) {
                val firstUserViewType = it.users[0].viewType
                configureRecycler(firstUserViewType)
                isRecyclerViewConfigured = true
                configuredViewType = firstUserViewType
            }
        }
    }

    // View type 0 is listed vertically, all others horizontally; type 2 also gets the gift spacing.
    private fun configureRecycler(viewType: Int) {
        // Clearing every decoration first keeps repeated configuration from stacking spacing on
        // top of earlier spacing.
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        if (viewType == UserViewItem.POPULAR_USER) {
            val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)

            recyclerView.layoutManager = layoutManager
        } else {
            recyclerView.layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        }
        if (viewType == UserViewItem.USER_BY_CATEGORY) {
            recyclerView.addItemDecoration(GiftItemDecoration(itemView.context))
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.title -> {
                if (itemCallback is MainUserItemCallBack) {
                    model?.let {
                        itemCallback.userAllPressed((it.categoryId ?: 0), it.title)
                    }
                }
            }
        }
    }
}
