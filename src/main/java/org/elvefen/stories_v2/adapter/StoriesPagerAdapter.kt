package org.elvefen.stories_v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.bumptech.glide.RequestManager
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.stories_v2.view.StorySegmentItemView
import org.elvefen.stories_v2.view.components.StoryUploadPhase
import org.thoughtcrime.securesms.R

/**
 * Pager adapter for story navigation.
 * Each page is a [StorySegmentItemView] (story_item) showing one user's stories.
 *
 * Uses [ListAdapter] + [DiffUtil] to diff submitted story lists.
 */
class StoriesPagerAdapter(
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool,
    /** Returns the upload phase to show for a user story, or null when there is none. */
    private val uploadPhaseFor: (UserStory) -> StoryUploadPhase? = { null }
) : ListAdapter<UserStory, StoryUserViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryUserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.story_item,
            parent,
            false
        ) as StorySegmentItemView
        // The loader and player pool are set once per view at creation. Recycled views keep them,
        // and bind only swaps the story data.
        view.setRequestManager(requestManager)
        view.setPlayerPool(playerPool)
        return StoryUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoryUserViewHolder, position: Int) {
        val story = getItem(position)
        // The upload phase is looked up again on every bind, so each rebind shows the current
        // value.
        holder.bind(story, uploadPhaseFor(story))
    }

    /** Returns the user story at [position], or null when the position is out of range. */
    fun userAt(position: Int): UserStory? {
        // Out-of-range positions give null instead of reaching getItem, e.g. -1, or 0 on an empty
        // list.
        return if (position in 0 until itemCount) getItem(position) else null
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<UserStory>() {
            override fun areItemsTheSame(oldItem: UserStory, newItem: UserStory): Boolean {
                // Pages are matched by author id, so one author's updated stories rebind the same
                // page.
                return oldItem.author.id == newItem.author.id
            }

            override fun areContentsTheSame(oldItem: UserStory, newItem: UserStory): Boolean {
                // Uses UserStory's equals, and any difference rebinds the page.
                return oldItem == newItem
            }
        }
    }
}
