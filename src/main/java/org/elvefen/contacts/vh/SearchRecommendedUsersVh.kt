/*
 * Shows recommended users as a nested vertical list inside one row. bind fills the nested adapter
 * from a UserRecommendedHistory. Unlike the history row, the outer callback is given directly to
 * the nested adapter, so taps reach it without passing through this holder.
 */
package org.elvefen.contacts.vh

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserRecommendedHistory
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.vh.UserViewHolder
import org.thoughtcrime.securesms.R

class SearchRecommendedUsersVh(itemView: View, private val callback: UserItemCallBack) :
    UserViewHolder(itemView) {
    private var items: RecyclerView = itemView.findViewById(R.id.items)
    private var layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
    private val adapter = UserAdapter(callback)

    private var model: UserRecommendedHistory? = null

    init {
        items.layoutManager = layoutManager
        items.adapter = adapter
    }

    override fun bind(data: UserViewItem, position: Int) {
        // Other item types are ignored, and the nested list keeps whatever it last held.
        if (data is UserRecommendedHistory) {
            model = data

            model?.let {
                adapter.setData(it.recommendedUsers)
            }
        }
    }
}
