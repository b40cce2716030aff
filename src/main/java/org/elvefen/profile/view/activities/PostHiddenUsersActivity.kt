/*
 * Shows the blocked-users list from the Koin-provided ProfileViewModel in a RecyclerView, with the
 * progress bar and error messages driven by the same view model. Observers are attached in
 * onCreate, and loadBlockedUsers is called after the blockedUsers observer, so each list it emits
 * replaces the adapter contents. A tap inside an item's action button asks for confirmation, then
 * opens the unblock bottom sheet and drops the row locally; a tap anywhere else opens that user's
 * profile. On destroy, the list held by blockedUsers is emptied in place.
 */
package org.elvefen.profile.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.android.ext.android.getKoinScope
import org.elvefen.block.fragments.BottomSheetBlockAndReport
import org.elvefen.openProfile
import org.elvefen.profile.adapters.UsersAdapter
import org.elvefen.profile.adapters.UsersListType
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ActivityPostHiddenUsersBinding
import org.thoughtcrime.securesms.util.Android16SystemBarsUtil
import org.thoughtcrime.securesms.util.setVisible

class PostHiddenUsersActivity : AppCompatActivity() {

    var count: Int = 0
    /**
     * Resolved from the Koin scope when the activity object is constructed, before onCreate runs.
     */
    var viewModel = getKoinScope().get<ProfileViewModel>()
    private var usersAdapter: UsersAdapter? = null
    var type = UsersListType.BlockedUsers
    private var binding: ActivityPostHiddenUsersBinding? = null
    var isLoading = false

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, PostHiddenUsersActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPostHiddenUsersBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        Android16SystemBarsUtil.configureSystemBarsFull(window, findViewById(android.R.id.content))
        supportActionBar?.hide()
        binding?.toolbar?.setNavigationOnClickListener { onBackPressed() }


        binding?.items?.layoutManager = LinearLayoutManager(this)
        usersAdapter = UsersAdapter(type, false)
        binding?.items?.adapter = usersAdapter
        // Each emission replaces all items, so a full notifyDataSetChanged is used rather than
        // per-item updates.
        viewModel.blockedUsers.observe(this) {
            usersAdapter?.items?.clear()
            usersAdapter?.items?.addAll(it)
            usersAdapter?.notifyDataSetChanged()
        }
        viewModel.loadBlockedUsers()

        viewModel.loading.observe(this) {
            binding?.progress?.setVisible(it)
        }
        viewModel.error.observe(this) {
            if (it != null) {
                binding?.root?.showError(it)
                // Resetting to null stops LiveData from redelivering the same error when the
                // screen observes again; the null check above skips that reset emission.
                viewModel.error.postValue(null)
            }
        }

        binding?.items?.setOnItemClickListener { view, position, x, y ->
            val data = usersAdapter?.items?.get(position)
            val action = view.findViewById<MaterialButton>(R.id.action)
            // A tap on the action button unblocks; a tap elsewhere opens the profile
            if (action.left < x && ((action.measuredWidth + action.left) > x) &&
                (action.top < y) && ((action.measuredHeight + action.top) > y)
            ) {
                if (data != null) {
                    showYesNoDialog {
                        BottomSheetBlockAndReport.create(
                            "unblock",
                            data.username,
                            data.id,
                            data.chatData?.uuid,
                            null
                        )
                            .show(supportFragmentManager, "BOTTOM")

                        // Removal runs later on the view's queue, so the position is checked again
                        // in case the list was replaced meanwhile: a stale position 2 against a
                        // refreshed list of 2 items is skipped.
                        binding?.items?.post {
                            val currentList = usersAdapter?.items
                            if (currentList != null && position >= 0 && position < currentList.size) {
                                currentList.removeAt(position)
                                usersAdapter?.notifyItemRemoved(position)
                            }
                        }
                    }
                }
            } else {
                openProfile(data!!.id)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Only the positive button runs the callback; the negative button just closes the dialog.
     */
    private fun showYesNoDialog(onUnsubscribed: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.unblock_title))
        builder.setPositiveButton(R.string.yes) { _, _ ->

            onUnsubscribed()

        }
        builder.setNegativeButton(R.string.no) { _, _ ->
        }
        builder.setMessage(getString(R.string.unblock_message))
        val dialog = builder.create()
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Mutating the list directly emits nothing, so no observer is notified of the clear.
        viewModel.blockedUsers.value?.clear()
    }
}
