/*
 * Shows the users who reacted to a post, one row each, and passes a tapped row's ReactorUi to
 * onUserClick. submit copies the new list into the adapter's own items and picks how to notify: a
 * range insert when the new list only adds rows after the old ones, otherwise a full refresh. Each
 * ReactorViewHolder looks up its four views once, and bind rewrites all of them for the row it now
 * shows.
 */
package org.elvefen.posts_v2.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.posts_v2.view_model.ReactorUi
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.components.emoji.EmojiImageView

class PostReactionsAdapter(
    private val onUserClick: (ReactorUi) -> Unit
) : RecyclerView.Adapter<PostReactionsAdapter.ReactorViewHolder>() {

    private val items = ArrayList<ReactorUi>()

    @SuppressLint
    fun submit(list: List<ReactorUi>) {
        val prevSize = items.size

        // True when the list did not shrink and every old row keeps its id at the same index.
        // Example: old ids [a, b] and new [a, b, c] give true and insert one row at 2, while new
        // [a, c] gives false. An empty old list always counts as an append.
        val isAppendAtEnd =
            list.size >= prevSize &&
                    (0 until prevSize).all { index ->
                        items[index].id == list[index].id
                    }

        // Cleared only after the check above, because that check reads the old rows.
        items.clear()
        items.addAll(list)

        if (isAppendAtEnd) {
            notifyItemRangeInserted(prevSize, list.size - prevSize)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReactorViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reaction_user, parent, false)
        return ReactorViewHolder(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ReactorViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ReactorViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val username: TextView = itemView.findViewById(R.id.username)
        private val emoji: EmojiImageView = itemView.findViewById(R.id.emoji)

        fun bind(item: ReactorUi) {

            name.text = item.name

            // Holders are recycled, so both branches set visibility; without the GONE case a
            // previous row's username or emoji would stay on screen.
            if (item.username.isNotEmpty()) {
                username.visibility = View.VISIBLE
                username.text = "@${item.username}"
            } else {
                username.visibility = View.GONE
            }

            if (!item.emoji.isNullOrEmpty()) {
                emoji.visibility = View.VISIBLE
                emoji.setImageEmoji(item.emoji)
            } else {
                emoji.visibility = View.GONE
            }

            avatar.displayProfileAvatarLink(item.name, item.id, item.avatarUrl)

            // Set again on each bind so a recycled row reports its current item.
            itemView.setOnClickListener {
                onUserClick(item)
            }
        }
    }
}
