/*
 * Feeds a RecyclerView with a mixed list of guest and activity rows, choosing a view holder and
 * layout for each item view type and handing each holder the shared callback and a remote-config
 * flag. The list is filled all at once by setData or extended by addData. setItemLoading then
 * swaps one user's row for a shimmer placeholder and remembers the original row. updateItem later
 * finds that row by user id, whether it is a shimmer or not, and puts back a copy built from the
 * fresh data. Updates are announced with the IS_BOUGHT payload, so the partial-bind overload calls
 * isBought instead of a full bind.
 */
package org.elvefen.guests.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.elvefen.guests.GuestsCallback
import org.elvefen.guests.adapters.viewHolders.ActivityUnfollowViewHolder
import org.elvefen.guests.adapters.viewHolders.AllActivitiesViewHolder
import org.elvefen.guests.adapters.viewHolders.DownloadViewHolder
import org.elvefen.guests.adapters.viewHolders.FavoriteViewHolder
import org.elvefen.guests.adapters.viewHolders.FollowsViewHolder
import org.elvefen.guests.adapters.viewHolders.GuestShimmerViewHolder
import org.elvefen.guests.adapters.viewHolders.GuestsViewHolder
import org.elvefen.guests.adapters.viewHolders.ScreenShotViewHolder
import org.elvefen.guests.adapters.viewHolders.ShareViewHolder
import org.elvefen.guests.adapters.viewHolders.models.AllActivitiesModel
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.guests.adapters.viewHolders.models.FavoriteModel
import org.elvefen.guests.adapters.viewHolders.models.FollowsModel
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.guests.adapters.viewHolders.models.ScreenShotModel
import org.elvefen.guests.adapters.viewHolders.models.SharesModel
import org.elvefen.guests.adapters.viewHolders.models.ShimmerModel
import org.elvefen.guests.adapters.viewHolders.models.UnfollowModel
import org.elvefen.request.models.ActivitiesModel
import org.thoughtcrime.securesms.databinding.LayoutActivitiesWithPostItemBinding
import org.thoughtcrime.securesms.databinding.LayoutGuestItemShimmerBinding
import org.thoughtcrime.securesms.databinding.LayoutGuestsItemBinding

class GuestsAdapter(private var callback: GuestsCallback? = null) :
    RecyclerView.Adapter<BaseGuestViewHolder>() {
    /**
     * Backing list for every position the adapter reports. getItemCount, getItemViewType and both
     * bind overloads index straight into it, so any change to it must be followed by a matching
     * notify call.
     */
    val items = arrayListOf<BaseGuestViewItem>()
    private var isLoading = true
    /**
     * Read from Remote Config once, when the adapter is constructed. Each holder created
     * afterwards receives this same value, so later config changes do not reach this adapter
     * instance.
     */
    private var singlePayment =
        FirebaseRemoteConfig.getInstance().getBoolean("SINGLE_PAYMENT")
    // state for item-level loading shimmer
    private var loadingIndex: Int = -1
    private var loadingUserId: Int? = null
    /**
     * Holds the row that each shimmer replaced, keyed by user id. updateItem removes the entry
     * when it restores the row. A second setItemLoading call for another row with the same user id
     * overwrites the earlier entry.
     */
    private val loadingOriginals = mutableMapOf<Int, BaseGuestViewItem>()

    companion object {
        // Payload tag passed by updateItem to notifyItemChanged. The three-argument
        // onBindViewHolder compares it by equality to choose isBought over bind.
        const val IS_BOUGHT = "is_bought"
    }

    @SuppressLint
    fun setData(newItems: List<BaseGuestViewItem>) {
        // The list is replaced wholesale and every row is redrawn. An empty newItems leaves the
        // adapter with zero rows.
        isLoading = false
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun addData(item: List<BaseGuestViewItem>) {
        // Appended rows start at the old size. For example, with 10 existing items and 5 new ones,
        // positions 10 to 14 are reported as inserted. An empty list reports a range of zero.
        val pos = items.size
        items.addAll(item)
        notifyItemRangeInserted(pos, item.size)
    }

    // mark a specific userId as loading: replace that item with ShimmerModel(userId)
    fun setItemLoading(userId: Int) {
        // Only the listed model types expose a user. Any other item, including a ShimmerModel that
        // is already in the list, yields null and never matches, so the first matching non-shimmer
        // row is the one chosen.
        val index = items.indexOfFirst { item ->
            val user = when (item) {
                is GuestModel -> item.item.user
                is AllActivitiesModel -> item.item.user
                is FavoriteModel -> item.item.user
                is FollowsModel -> item.item.user
                is UnfollowModel -> item.item.user
                is SharesModel -> item.item.user
                is DownloadModel -> item.item.user
                is ScreenShotModel -> item.item.user
                else -> null
            }
            user?.id == userId
        }
        // When no row carries this user id, nothing changes and no notification is sent.
        if (index != -1) {
            loadingUserId = userId
            loadingIndex = index
            loadingOriginals[userId] = items[index]
            // The row keeps its position and only its content becomes a shimmer, so neighbouring
            // rows do not move. The markers hold one item at a time; the originals are kept per
            // user, so several rows can load at once.
            items[index] = ShimmerModel(userId)
            notifyItemChanged(index)
        }
    }

    // when an update arrives for a given user id, replace the matching item (or its shimmer)
    // in place, keeping the order of the items
    fun updateItem(updated: ActivitiesModel) {
        // An update without a user cannot be matched to any row, so it is ignored.
        val updatedUser = updated.user ?: return
        val updatedUserId = updatedUser.id

        // find the item (shimmer or normal) that matches this user id
        val index = items.indexOfFirst { item ->
            when (item) {
                is ShimmerModel -> item.loadingUserId == updatedUserId
                is GuestModel -> item.item.user?.id == updatedUserId
                is AllActivitiesModel -> item.item.user?.id == updatedUserId
                is FavoriteModel -> item.item.user?.id == updatedUserId
                is FollowsModel -> item.item.user?.id == updatedUserId
                is UnfollowModel -> item.item.user?.id == updatedUserId
                is SharesModel -> item.item.user?.id == updatedUserId
                is DownloadModel -> item.item.user?.id == updatedUserId
                is ScreenShotModel -> item.item.user?.id == updatedUserId
                else -> false
            }
        }

        if (index != -1) {
            val current = items[index]
            // For a shimmer, the stored original is taken out of the map so it is used only once.
            // If no original was stored, base is null and the else branch below returns, leaving
            // the shimmer in place.
            val base = if (current is ShimmerModel) loadingOriginals.remove(current.loadingUserId) else current

            // The copy keeps the concrete model type of the original row, which keeps the same
            // view type as before loading began.
            val updatedItem = when (base) {
                is GuestModel -> base.copy(updated)
                is AllActivitiesModel -> base.copy(updated)
                is FavoriteModel -> base.copy(updated)
                is FollowsModel -> base.copy(updated)
                is UnfollowModel -> base.copy(updated)
                is SharesModel -> base.copy(updated)
                is DownloadModel -> base.copy(updated)
                is ScreenShotModel -> base.copy(updated)
                else -> return
            }

            // replace the matching item (or shimmer) with the updated copy
            items[index] = updatedItem
            // clear loading markers
            if (current is ShimmerModel) {
                loadingUserId = null
                loadingIndex = -1
            }
            // The payload lets the bind overload refresh the bought state rather than rebinding
            // the whole row.
            notifyItemChanged(index, IS_BOUGHT)
        }
    }

    /**
     * Guest, unfollow and follows rows share the guests item layout, while share, download,
     * favorite, all-activities and screenshot rows share the layout with a post. The shimmer
     * holder is the only one created without the callback and the flag.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): BaseGuestViewHolder = when (viewType) {
        // guests
        BaseGuestViewItem.GUEST_TYPE -> {
            GuestsViewHolder(
                LayoutGuestsItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // loading shimmer
        BaseGuestViewItem.SHIMMER_TYPE -> {
            GuestShimmerViewHolder(
                LayoutGuestItemShimmerBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        }

        // unfollows
        BaseGuestViewItem.UNFOLLOW_TYPE -> {
            ActivityUnfollowViewHolder(
                LayoutGuestsItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // shares
        BaseGuestViewItem.SHARE_TYPE -> {
            ShareViewHolder(
                LayoutActivitiesWithPostItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // downloads
        BaseGuestViewItem.DOWNLOAD_TYPE -> {
            DownloadViewHolder(
                LayoutActivitiesWithPostItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // favorites
        BaseGuestViewItem.FAVORITE_TYPE -> {
            FavoriteViewHolder(
                LayoutActivitiesWithPostItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // all activities
        BaseGuestViewItem.ALL_ACTIVITIES_TYPE -> {
            AllActivitiesViewHolder(
                LayoutActivitiesWithPostItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        // screenshots
        BaseGuestViewItem.SCREENSHOTS_TYPE -> ScreenShotViewHolder(
            LayoutActivitiesWithPostItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ), callback, singlePayment
        )

        // follows
        BaseGuestViewItem.FOLLOWS_TYPE -> {
            FollowsViewHolder(
                LayoutGuestsItemBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                ), callback, singlePayment
            )
        }

        else -> throw IllegalArgumentException("invalid view type [$viewType]")
    }

    /**
     * Full bind used when RecyclerView supplies no payloads.
     */
    override fun onBindViewHolder(holder: BaseGuestViewHolder, position: Int) =
        holder.bind(items[position], position)

    override fun onBindViewHolder(
        holder: BaseGuestViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        // Only the first payload is inspected. Any other first payload falls back to a full bind,
        // and an empty payload list also means a full bind.
        if (payloads.isNotEmpty()) {
            if (payloads[0] == IS_BOUGHT) {
                holder.isBought(items[position], position)
            } else {
                holder.bind(items[position], position)
            }
        } else {
            holder.bind(items[position], position)
        }
    }

    /**
     * Each item reports its own view type, and onCreateViewHolder maps that value to a holder. A
     * type it does not list throws IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int = items[position].getViewType()

    override fun getItemCount(): Int = items.size
}
