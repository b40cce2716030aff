/*
 * Keeps its own mutable list of recommended users for a RecyclerView, and each row holder is wired
 * to the shared UserItemCallBack. setData replaces the whole list and removeUser drops one entry
 * by id. Both trigger a full refresh rather than per-item notifications.
 */
package org.elvefen.reels.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.reels.view.holders.ReelsRecUsersViewHolder
import org.elvefen.request.models.Recommendations
import org.elvefen.users.callback.UserItemCallBack
import org.thoughtcrime.securesms.R

class ReelsRecUsersAdapter(
    private val callback: UserItemCallBack,
) : RecyclerView.Adapter<ReelsRecUsersViewHolder>() {

    private var users: MutableList<Recommendations> = mutableListOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ReelsRecUsersViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.reels_rec_users_item, parent, false)
        return ReelsRecUsersViewHolder(view, callback)
    }

    override fun onBindViewHolder(holder: ReelsRecUsersViewHolder, position: Int) {
        holder.bind(users[position])
    }

    override fun getItemCount(): Int = users.size

    fun setData(recommendedUsers: List<Recommendations>) {
        // The caller's entries are copied into the adapter's own list, so later changes to the
        // caller's list are not seen here.
        users.clear()
        users.addAll(recommendedUsers)
        notifyDataSetChanged()
    }

    fun removeUser(userId: Int) {
        // Only the first match is removed; an unknown id leaves both the list and the view
        // unchanged.
        val index = users.indexOfFirst { it.userId == userId }
        if (index != -1) {
            users.removeAt(index)
            notifyDataSetChanged()
        }
    }
}
