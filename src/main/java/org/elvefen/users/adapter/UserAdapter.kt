/*
 * Shows a mixed list of UserViewItem entries in a RecyclerView, choosing a layout and holder from
 * each item's own viewType. getItemViewType reads that value, onCreateViewHolder maps it to one of
 * eight holders, and onBindViewHolder passes the item and its position to the holder's bind.
 * setData, setNewData, clearData and removeUser change the list, and each sends the matching
 * notify call so the view stays in step. The grid flag is read only when a recommendation holder
 * is built, so setGridRecommendation must run before those holders are created.
 */
package org.elvefen.users.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.contacts.vh.SearchHistoryVh
import org.elvefen.contacts.vh.SearchRecommendedUserVh
import org.elvefen.contacts.vh.SearchRecommendedUsersVh
import org.elvefen.contacts.vh.SearchUserHistoryItemViewHolder
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.RecommendationUser
import org.elvefen.users.model.UserViewItem
import org.elvefen.users.vh.MainUserViewHolder
import org.elvefen.users.vh.PopularUserVH
import org.elvefen.users.vh.RecommendationUserVH
import org.elvefen.users.vh.UserByCategoryVH
import org.elvefen.users.vh.UserViewHolder
import org.thoughtcrime.securesms.R

class UserAdapter(private val callback: UserItemCallBack) :
    RecyclerView.Adapter<UserViewHolder>() {

    /**
     * Replaced by setData, and appended to or shrunk in place by the other mutators.
     */
    private var users = mutableListOf<UserViewItem>()
    /**
     * Passed by value to each RecommendationUserVH when it is created, so holders that already
     * exist keep the value they were built with.
     */
    private var isGridUserRecommendations = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            UserViewItem.POPULAR_USER -> {
                val view = inflater.inflate(
                    R.layout.layout_popular_business_accounts_item,
                    parent,
                    false
                )
                PopularUserVH(view, callback)
            }

            UserViewItem.RECOMMENDATION_USER -> {
                val view = inflater.inflate(
                    R.layout.item_grid_recom_user,
                    parent,
                    false
                )
                RecommendationUserVH(view, callback, isGridUserRecommendations)
            }

            UserViewItem.USER_BY_CATEGORY -> {
                val view = inflater.inflate(
                    R.layout.layout_business_categories_item,
                    parent,
                    false
                )
                UserByCategoryVH(view, callback)
            }

            UserViewItem.MAIN_USER -> {
                val view = inflater.inflate(
                    R.layout.layout_business_category_item,
                    parent,
                    false
                )
                MainUserViewHolder(view, callback)
            }

            UserViewItem.USER_WITH_FOOTER -> {
                val view = inflater.inflate(R.layout.item_history_users_with_footer, parent, false)
                SearchHistoryVh(view, callback)
            }

            UserViewItem.USER_WITH_HEADER -> {
                val view = inflater.inflate(R.layout.item_search_reoommended_users, parent, false)
                SearchRecommendedUsersVh(view, callback)
            }

            UserViewItem.SEARCH_HISTORY_USER -> {
                val view = inflater.inflate(R.layout.item_search_user_history, parent, false)
                SearchUserHistoryItemViewHolder(view, callback)
            }

            UserViewItem.SEARCH_RECOMMENDED_HISTORY -> {
                val view = inflater.inflate(R.layout.item_search_recommended_user, parent, false)
                SearchRecommendedUserVh(view, callback)
            }

            else -> {
                // Any item whose viewType matches none of the eight constants crashes here when
                // its holder is first created.
                throw IllegalArgumentException("Invalid view type")
            }
        }

    }

    override fun getItemViewType(position: Int): Int {
        return users[position].viewType
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(users[position], position)
    }

    fun setData(newUsers: List<UserViewItem>) {
        // toMutableList makes a fresh copy, so later changes to the caller's list do not reach the
        // adapter unnoticed.
        users = newUsers.toMutableList()
        notifyDataSetChanged()
    }

    fun setNewData(newUsers: List<UserViewItem>) {
        // Taken before addAll so the inserted range starts at the old end. With 5 items and 3 new
        // ones, this notifies the range starting at 5 with a count of 3.
        val startPos = users.size
        users.addAll(newUsers)

        notifyItemRangeInserted(startPos, newUsers.size)
    }

    /**
     * Returns the adapter's own list rather than a copy, only typed as read-only.
     */
    fun getData(): List<UserViewItem> = users

    fun clearData() {
        users.clear()
        notifyDataSetChanged()
    }

    /**
     * Only RecommendationUser items can match, because for other types the safe cast gives null
     * and null never equals userId. Only the first match is removed, and nothing happens when
     * there is no match.
     */
    fun removeUser(userId: Int) {
        val position = users.indexOfFirst { item ->
            (item as? RecommendationUser)?.recommended?.userId == userId
        }

        if (position != -1) {
            users.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun setGridRecommendation(route: Boolean?){
        // A null route counts as false.
        isGridUserRecommendations = route ?: false
    }
}
