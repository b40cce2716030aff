/*
 * Shows a paged list of business accounts for one category, whose id and name come in as intent
 * extras built by newIntent. onCreate registers the observers before the first request (null
 * cursor), so the first page is not missed. Each page is appended to the adapter, and its
 * nextCursor is stored. Scrolling, the underfill check and swipe refresh use that cursor to ask
 * the view model for more. isLoading stops a second paged request while one is running, and it is
 * cleared when a non-null page or a view model error arrives.
 */
package org.elvefen.business.similarBusinessAccounts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.business.similarBusinessAccounts.adapters.SimilarBusinessAccountsAdapter
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.ShimmerAdapter
import org.elvefen.openProfile
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivitySimilarBusinessAccountsBinding
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil

class SimilarBusinessAccountsActivity : AppCompatActivity(), KoinComponent {

    private val viewModel: BusinessViewModel = get()
    private val myProfileViewModel: MyProfileViewModel = get()
    /**
     * Stays 0 when the extra is missing, and is sent to the view model as its string form, for
     * example "0".
     */
    private var categoryId = 0
    private var categoryName = ""

    /**
     * Holds the nextCursor of the last page, and is null before any page arrives; a null or empty
     * cursor stops all further paging.
     */
    private var cursor: String? = null

    lateinit var binding: ActivitySimilarBusinessAccountsBinding
    lateinit var adapter: SimilarBusinessAccountsAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Set only by the scroll listener and the underfill check, not by the first or refresh
     * requests.
     */
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimilarBusinessAccountsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Android16SystemBarsUtil.configureSystemBarsFull(window, findViewById(android.R.id.content))

        supportActionBar?.hide()
        adapter = SimilarBusinessAccountsAdapter(myProfileViewModel)
        layoutManager = LinearLayoutManager(this)

        // Arguments must be read before the first request, which uses categoryId.
        getArguments()
        observeViewModels()
        setupAdapter()
        setupUi()
        handleErrors()
        viewModel.getSimilarBusinessAccounts(null, categoryId.toString())
    }

    private fun getArguments() {
        categoryName = intent?.getStringExtra(KEY_CATEGORY_NAME) ?: ""
        categoryId = intent?.getIntExtra(KEY_CATEGORY_ID, 0) ?: 0
        binding.title.setText(categoryName)
    }

    private fun observeViewModels() {
        viewModel.similarBusinessAccounts.observe(this) { page ->
            binding.swipeRefresh.isRefreshing = false
            // A null page appends nothing, but the empty-state toggle below still runs.
            page?.let {
                cursor = it.nextCursor
                // The old count is read before addAll so the inserted range starts at the old end:
                // with 20 items and a page of 10, positions 20 to 29 are notified.
                val itemsCount = adapter.itemCount
                adapter.items.addAll(it.accounts)
                adapter.notifyItemRangeInserted(itemsCount, it.accounts.size)
                isLoading = false
                // If after adding a page the list is still not scrollable
                // (i.e., the RecyclerView cannot scroll down) automatically
                // request the next page.
                binding.items.post {
                    // Posting waits until the new rows are laid out, so canScrollVertically
                    // reflects them.
                    loadNextPageIfUnderfilled()
                }
            }

            // Decided by the total item count, so the empty view shows only when no page has added
            // any accounts.
            if (adapter.itemCount == 0) {
                binding.swipeRefresh.visibility = View.GONE
                binding.emptyBusinessAccounts.visibility = View.VISIBLE
            } else {
                binding.swipeRefresh.visibility = View.VISIBLE
                binding.emptyBusinessAccounts.visibility = View.GONE
            }
        }
    }

    private fun setupAdapter() {
        binding.items.adapter = adapter
        viewModel.showShimmer.observe(this) { showShimmer ->
            if (showShimmer) {
                // Ten placeholder rows; this local adapter shadows the field, which the else
                // branch restores explicitly.
                val adapter = ShimmerAdapter(10, R.layout.layout_similar_business_accounts_shimmer)
                binding.items.layoutManager = NonScrollableLinearLayoutManager(this)
                binding.items.adapter = adapter
            } else {
                // The same instance the scroll listener reads, so its counts match the real list
                // again.
                binding.items.layoutManager = layoutManager
                binding.items.adapter = this@SimilarBusinessAccountsActivity.adapter
            }
        }
    }

    private fun setupUi() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.link_color_background)
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        binding.items.setOnItemClickListener { view, position ->
            val item = adapter.items[position]
            val profile = item.profile

            this.openProfile(
                profileId = profile.numericId,
                username = profile.username,
                isSelf = profile.isSelf,
                forawradedUUID = profile.uuid
            )
        }
        binding.items.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger the next page.
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // With 30 items, the last visible position 29 and a non-empty cursor, the next
                    // page is requested.
                    if (!isLoading && lastVisibleItem == totalItemCount - 1 && !cursor.isNullOrEmpty()) {
                        isLoading = true
                        viewModel.getSimilarBusinessAccounts(cursor = cursor, categoryId = categoryId.toString())
                    }
                }
            }
        })
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = true
            viewModel.getSimilarBusinessAccounts(null, categoryId.toString())
            // Clear adapter to avoid duplicate items when refreshing
            val size = adapter.items.size
            // Clearing right after the request is made, before the page is delivered to the
            // observer, means the refreshed first page lands in an empty list instead of after the
            // old rows.
            adapter.items.clear()
            adapter.notifyItemRangeRemoved(0, size)
        }
    }

    /**
     * Keeps requesting pages one after another until the list fills enough to scroll or the cursor
     * runs out.
     */
    private fun loadNextPageIfUnderfilled() {
        // If we don't have a cursor or the list is scrollable, nothing to do
        val nextCursor = cursor?.takeIf { it.isNotEmpty() } ?: return
        // canScrollVertically(1) is false when no content lies below the viewport.
        if (!isLoading && !binding.items.canScrollVertically(1)) {
            isLoading = true
            viewModel.getSimilarBusinessAccounts(cursor = nextCursor, categoryId = categoryId.toString())
        }
    }

    private fun handleErrors() {
        viewModel.error.observe(this) {
            if (it != null) {
                // Clearing isLoading lets the next scroll or underfill check try the page again.
                isLoading = false
                binding.swipeRefresh.isRefreshing = false
                binding.root.showError(it)
                // Resetting to null consumes the error, so LiveData does not show it again when it
                // replays its last value to a new observer.
                viewModel.error.postValue(null)
            }
        }
        // Profile errors leave isLoading unchanged, since they do not come from paging.
        myProfileViewModel.error.observe(this) {
            if (it != null) {
                binding.swipeRefresh.isRefreshing = false
                binding.root.showError(it)
                myProfileViewModel.error.postValue(null)
            }
        }
    }

    /**
     * The empty body skips super.onSaveInstanceState, so nothing is written to outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }

    companion object {

        private const val KEY_CATEGORY_ID = "categoryId"
        private const val KEY_CATEGORY_NAME = "categoryName"

        /**
         * Both arguments may be null; when read back, the id then falls back to 0 and the name to
         * "".
         */
        fun newIntent(
            context: Context,
            categoryId: Int?,
            categoryName: String?
        ): Intent {
            val intent = Intent(context, SimilarBusinessAccountsActivity::class.java)
            intent.putExtra(KEY_CATEGORY_ID, categoryId)
            intent.putExtra(KEY_CATEGORY_NAME, categoryName)
            return intent
        }
    }
}
