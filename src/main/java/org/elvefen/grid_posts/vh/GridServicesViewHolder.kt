/*
 * Binds the services header row of the post grid: four shortcut buttons and a see-all link report
 * taps to an optional GridServicesCallback, and a horizontal UserAdapter list shows recommended
 * users. bind reads only the recommendation list and ignores the post and the position.
 */
package org.elvefen.grid_posts.vh

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.elvefen.billing.adapters.GiftItemDecoration
import org.elvefen.domain.model.Post
import org.elvefen.grid_posts.GridServicesCallback
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R

class GridServicesViewHolder(
        itemView: View,
        private val callback: GridServicesCallback?,
        itemCallBack: UserItemCallBack
) : GridBaseViewHolder(itemView), View.OnClickListener {

    /**
     * Owned by this holder; removeRecommendedUser edits it directly, without going through bind.
     */
    private val adapter: UserAdapter = UserAdapter(itemCallBack)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_recommendation)
    private val recommendationsLayout: LinearLayout = itemView.findViewById(R.id.recommendations_layout)


    init {
        itemView.findViewById<LinearLayout>(R.id.business_accounts_btn).setOnClickListener(this)
        itemView.findViewById<LinearLayout>(R.id.contacts_btn).setOnClickListener(this)
        itemView.findViewById<LinearLayout>(R.id.stickers_btn).setOnClickListener(this)
        itemView.findViewById<LinearLayout>(R.id.hayrat_btn).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.see_all_btn).setOnClickListener(this)
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
        recyclerView.addItemDecoration(GiftItemDecoration(itemView.context))
        recyclerView.adapter = adapter
    }

    override fun bind(post: Post?, userRecommendation: List<UserViewItem>?, position: Int) {
        // A null list leaves the current visibility and contents as they are, so a rebind without
        // users keeps the last ones shown; an empty list hides both the list and its header
        // layout.
        if (userRecommendation != null) {
            if (userRecommendation.isNotEmpty()) {
                recyclerView.visibility = View.VISIBLE
                recommendationsLayout.visibility = View.VISIBLE
                // The adapter is refilled only for a non-empty list; hiding the list does not
                // clear its old items.
                adapter.setData(userRecommendation)
            } else {
                recyclerView.visibility = View.GONE
                recommendationsLayout.visibility = View.GONE
            }
        }
    }

    fun removeRecommendedUser(userId: Int) {
        adapter.removeUser(userId)
    }

    override fun onClick(v: View?) {
        // With no callback, every tap does nothing.
        when (v?.id) {
            R.id.business_accounts_btn -> callback?.onBusinessListPressed()
            R.id.contacts_btn -> callback?.onContactsBtnPressed()
            R.id.stickers_btn -> callback?.onStickersBtnPressed()
            R.id.hayrat_btn -> callback?.onMarketBtnBtnPressed()
            R.id.see_all_btn -> callback?.onSeeAllRecommendationBtnBtnPressed()
        }
    }
}
