/*
 * Shows one notification tab in a RecyclerView and pages through it using NotificationsViewModel.
 * The first load starts in onViewCreated after the view model's cursor is reset, and each further
 * page is requested when the user scrolls down to the last row. Pages arrive through the
 * notifications LiveData, where firstPage decides between replacing and appending, and isLoading
 * blocks new requests until a page or an error comes back. Row taps that leave the list come back
 * through NotificationsCallback.
 */
package org.elvefen.notifications.views.fragments

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.android.ext.android.getKoinScope
import org.elvefen.notifications.adapters.NotificationTabType
import org.elvefen.notifications.adapters.NotificationsAdapter
import org.elvefen.notifications.adapters.NotificationsCallback
import org.elvefen.notifications.viewmodels.NotificationsViewModel
import org.elvefen.openGuestsScreen
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentNotificationBinding
import org.thoughtcrime.securesms.util.setVisible

/**
 * One tab of the notifications screen: all notifications or the system ones. Unread system
 * notifications are marked read once shown.
 */
class NotificationFragment : Fragment(R.layout.fragment_notification), NotificationsCallback {

    private val viewModel: NotificationsViewModel = getKoinScope().get()
    private var binding: FragmentNotificationBinding? = null
    private var adapter: NotificationsAdapter? = null
    private var type = NotificationTabType.All
    private var isLoading = false
    private var firstPage = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tab type is stored in the arguments as its enum ordinal; a missing value gives
        // ordinal 0.
        type = NotificationTabType.entries[arguments?.getInt(KEY_TYPE, 0) ?: 0]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentNotificationBinding.bind(view)
        this.binding = binding
        val manager = LinearLayoutManager(requireContext())
        val adapter = NotificationsAdapter(this)
        this.adapter = adapter
        binding.items.layoutManager = manager
        binding.items.adapter = adapter
        binding.items.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count. A load starts once the last adapter row is visible;
                // for example, with 20 rows it starts when position 19 shows.
                if (dy > 0 && !isLoading && manager.findLastVisibleItemPosition() >= adapter.itemCount - 1) {
                    isLoading = true
                    viewModel.loadNotifications(type)
                }
            }
        })

        viewModel.notifications.observe(viewLifecycleOwner) { page ->
            val start = adapter.items.size
            // LiveData delivers its last value again to a new observer, so the first page after a
            // load replaces whatever rows are there. Later pages are appended with a range insert
            // that starts at the old size.
            if (firstPage) {
                adapter.items.clear()
                adapter.items.addAll(page)
                adapter.notifyDataSetChanged()
                firstPage = false
            } else {
                adapter.items.addAll(page)
                adapter.notifyItemRangeInserted(start, page.size)
            }
            // The empty state follows the total row count, not the page size, so an empty later
            // page keeps the list visible.
            binding.emptyState.setVisible(adapter.items.isEmpty())
            isLoading = false
            if (type == NotificationTabType.System) {
                // Only rows whose isRead is exactly false are sent; a null isRead and missing ids
                // are skipped, and an empty list makes no request.
                viewModel.setSystemNotificationsRead(page.filter { it.isRead == false }.mapNotNull { it.notificationId })
            }
        }
        viewModel.loading.observe(viewLifecycleOwner) { binding.progress.setVisible(it == true) }
        viewModel.error.observe(viewLifecycleOwner) {
            if (it != null) {
                // isLoading is cleared so that scrolling can request again. The error is then set
                // to null so it is not shown a second time when a view observes again.
                isLoading = false
                binding.root.showError(it)
                viewModel.error.value = null
            }
        }

        // The reset comes before the first load, so the request starts from the beginning rather
        // than from a cursor left by an earlier view.
        viewModel.reset()
        firstPage = true
        isLoading = true
        viewModel.loadNotifications(type)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both references are cleared because the fragment outlives its view; the observers are
        // tied to viewLifecycleOwner and stop with it.
        binding = null
        adapter = null
    }

    override fun openGuests(activityType: String?) {
        requireContext().openGuestsScreen(activityType)
    }

    companion object {
        private const val KEY_TYPE = "type"

        fun newFragment(type: NotificationTabType): NotificationFragment =
            NotificationFragment().apply { arguments = bundleOf(KEY_TYPE to type.ordinal) }
    }
}
