/*
 * Shows a paginated list of the users who reacted to a post. The post id arrives as an intent
 * extra. The view model's reactors, loading and error LiveData drive the RecyclerView, the spinner
 * and the error display. A scroll listener asks the view model for more pages, and tapping a
 * reactor opens that user's profile.
 */
package org.elvefen.posts_v2

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.openProfile
import org.elvefen.posts_v2.adapter.PostReactionsAdapter
import org.elvefen.posts_v2.view_model.PostLikesViewModel
import org.elvefen.posts_v2.view_model.ReactorUi
import org.elvefen.showError
import org.thoughtcrime.securesms.databinding.ActivityPostLikesBinding
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil

class PostLikesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPostLikesBinding
    private val viewModel: PostLikesViewModel by viewModel()

    /**
     * The pagination listener also reads visible positions and the item count from this same
     * layout manager.
     */
    private val layoutManager = LinearLayoutManager(this)
    private val reactionsAdapter = PostReactionsAdapter(::onUserClick)

    private var postId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostLikesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Android16SystemBarsUtil.configureSystemBarsFull(
            window,
            findViewById(android.R.id.content)
        )
        supportActionBar?.hide()
        binding.toolbar.setNavigationOnClickListener { finish() }

        // A missing extra gives 0L, which counts as no post, so no first page is requested below.
        postId = intent.getLongExtra(EXTRA_POST_ID, 0L)

        binding.users.layoutManager = layoutManager
        binding.users.adapter = reactionsAdapter
        binding.users.addOnScrollListener(paginationListener)

        viewModel.reactors.observe(this) { reactionsAdapter.submit(it) }
        viewModel.loading.observe(this) { loading ->
            binding.loading.visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.error.observe(this) { message ->
            if (message != null) {
                binding.root.showError(message)
                // LiveData hands its last value to each new observer, so clearing the error keeps
                // the same message from showing again.
                viewModel.error.value = null
            }
        }

        if (postId != 0L) viewModel.ensureFirstPage(postId)
    }

    // Loads the next page once the user scrolls down near the end of the list.
    private val paginationListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Upward scrolls and calls with no vertical movement (dy <= 0) are ignored, so only
            // scrolling down asks for more items.
            if (dy <= 0) return
            val last = layoutManager.findLastVisibleItemPosition()
            // For example, with 20 items and a threshold of 3, a request fires once position 17 or
            // later is visible, and again on every later downward scroll event.
            if (last >= layoutManager.itemCount - PREFETCH_THRESHOLD) {
                viewModel.loadNext(postId)
            }
        }
    }

    private fun onUserClick(reactor: ReactorUi) {
        // Reactors with an empty username open nothing.
        if (reactor.username.isNotEmpty()) openProfile(username = reactor.username)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(updateBaseContextLocale(newBase))
    }

    // Ignores the system font size setting.
    private fun updateBaseContextLocale(context: Context): Context {
        // The configuration is copied, so the incoming context's own configuration stays
        // unchanged.
        val config = Configuration(context.resources.configuration)
        config.fontScale = 1.0f
        return context.createConfigurationContext(config)
    }

    // Intentionally saves no instance state.
    override fun onSaveInstanceState(outState: Bundle) {}

    companion object {
        private const val EXTRA_POST_ID = "post_id"
        private const val PREFETCH_THRESHOLD = 3

        /**
         * EXTRA_POST_ID is private, so callers pass the post id through this builder.
         */
        fun newIntent(context: Context, postId: Long): Intent =
            Intent(context, PostLikesActivity::class.java)
                .putExtra(EXTRA_POST_ID, postId)
    }
}
