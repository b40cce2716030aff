/*
 * Not a RecyclerView holder: a helper that owns a search screen's views between onViewCreated and
 * onDestroyView. A history list and a results list take turns on screen. setHistoryData shows
 * history and hides results, and onData does the opposite. Keystrokes, back taps, user clicks,
 * story-avatar taps and reaching the last result all go to SearchUserFragmentCallBack. That
 * callback runs the search and paging and feeds results back through onData or clearData. View
 * fields are nullable and cleared on destroy, so calls made afterwards only touch the adapters.
 */
package org.elvefen.contacts.vh

import android.animation.ValueAnimator
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.elvefen.contacts.view.fragments.SearchUserFragmentCallBack
import org.elvefen.profile.adapters.SearchUserCallback
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.request.models.ProfileData
import org.elvefen.users.adapter.UserAdapter
import org.elvefen.users.callback.UserItemCallBack
import org.elvefen.users.model.UserViewItem
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.ViewUtil
import org.thoughtcrime.securesms.util.setVisible

class SearchUserFragmentViewHolder(
    private val callBack: SearchUserFragmentCallBack, itemCallback: UserItemCallBack
) : TextWatcher, View.OnClickListener, SearchUserCallback {

    private var progress: LinearProgressIndicator? = null
    private var editTxt: EditText? = null
    private var recyclerView: RecyclerView? = null
    private var historyRecycler: RecyclerView? = null
    /**
     * Survives onDestroyView, because only view references are dropped. Loaded results remain in
     * it and are attached again when onViewCreated runs.
     */
    private val adapter = UsersAdapter(UsersListType.Search, false, null, null, this)
    private val historyAdapter = UserAdapter(itemCallback)
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Paging trigger for the results list only; the history list has no scroll listener.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only downward scrolls are checked, so upward scrolls and passes with dy 0 never
            // request a page.
            if (dy > 0) {
                linearLayoutManager?.let {
                    val totalItemCount = it.itemCount
                    val lastVisibleItemPosition = it.findLastCompletelyVisibleItemPosition()
                    //If scrolled to bottom
                    if (lastVisibleItemPosition == (totalItemCount - 1)) {
                        callBack.onPagination()
                    }
                }
            }
        }
    }

    fun onViewCreated(view: View) {
        progress = view.findViewById(R.id.progress)
        editTxt = view.findViewById(R.id.search_view_edit_text)
        recyclerView = view.findViewById(R.id.users_recycler)
        historyRecycler = view.findViewById(R.id.history_recycler)
        // Stored in a field because the scroll listener reads its item count and last visible
        // position; the history list gets its own manager.
        linearLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = linearLayoutManager
        historyRecycler?.adapter = historyAdapter
        historyRecycler?.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        historyRecycler?.itemAnimator = null
        recyclerView?.addOnScrollListener(onScrollListener)
        // Focuses the search field and opens the keyboard as soon as the view exists.
        editTxt?.requestFocus()
        editTxt?.let {
            ViewUtil.focusAndShowKeyboard(it)
        }
        // Each text change forwards the whole current text to the callback; nothing is debounced
        // here.
        editTxt?.addTextChangedListener(this)
        view.findViewById<AppCompatImageView>(R.id.ic_back).setOnClickListener(this)
    }

    fun setHistoryData(data: List<UserViewItem>) {
        historyAdapter.setData(data)
        recyclerView?.visibility = View.GONE
        historyRecycler?.visibility = View.VISIBLE
    }

    fun removeUser() {
        // Re-binds only row 0 of the history list; the data change itself must already be in the
        // list.
        historyAdapter.notifyItemChanged(0)
    }

    fun onDestroyView() {
        // Adapters are detached and view fields nulled so nothing here keeps the destroyed view
        // hierarchy reachable.
        recyclerView?.adapter = null
        historyRecycler?.adapter = null
        historyRecycler = null
        recyclerView = null
        progress = null
        linearLayoutManager = null
        editTxt = null
    }

    fun onData(response: ArrayList<ProfileData>?, isNewSearch: Boolean = false) {
        recyclerView?.visibility = View.VISIBLE
        historyRecycler?.visibility = View.GONE

        response?.let {
            // A new search replaces the list and redraws everything. A further page is appended
            // with a range insert: 20 existing plus 10 new gives notifyItemRangeInserted(20, 10).
            // A null response only switches which list is visible.
            if (isNewSearch) {
                adapter.items.apply {
                    clear()
                    addAll(it)
                    adapter.notifyDataSetChanged()
                }
            } else {
                val start = adapter.items.size
                adapter.items.addAll(it)
                adapter.notifyItemRangeInserted(start, it.size)
            }
        }
    }

    /**
     * Empties the results but leaves list visibility unchanged.
     */
    fun clearData() {
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }

    fun onLoading(visible: Boolean) {
        progress?.setVisible(visible)
    }

    val searchTxt
        get() = editTxt?.text.toString()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(txt: CharSequence?, start: Int, before: Int, count: Int) {
        callBack.onSearchTextChange(txt.toString())
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ic_back -> {
                callBack.onBackBtnPressed()
            }
        }
    }
    /**
     * Collects leaf views only: each ViewGroup recurses into its children and is not added itself,
     * and an empty group adds nothing.
     */
    private fun findAllViews(view: View): List<View> {
        val views = mutableListOf<View>()
        when (view) {
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    views.addAll(findAllViews(child))
                }
            }
            else -> {
                views.add(view)
            }
        }
        return views
    }

    fun startShimmerAnimation(view: View) {
        val views = findAllViews(view)
        // Every leaf's alpha goes from 1 to 0.3 and back over 2.5 seconds and repeats
        // indefinitely. The animator is not kept, so this class cannot stop it.
        val animator = ValueAnimator.ofFloat(1f, 0.3f, 1f)
        animator.duration = 2500
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addUpdateListener {
            val alpha = it.animatedValue as Float
            views.forEach { child ->
                child.alpha = alpha
            }
        }
        animator.start()
    }

    /**
     * Result-row taps and story-avatar taps from UsersAdapter are passed through to the fragment
     * callback unchanged.
     */
    override fun onUserClick(user: ProfileData) {
        callBack.onUserItemClick(user)
    }

    override fun onStoryAvatarTap(user: ProfileData, avatarRect: Rect) {
        callBack.onStoryAvatarTap(user, avatarRect)
    }

    /**
     * Passes the id of the author whose story is loading, or null, to the results adapter to
     * redraw story rings.
     */
    fun refreshStoryRings(loadingAuthorId: String?) {
        adapter.refreshStoryRings(loadingAuthorId)
    }
}
