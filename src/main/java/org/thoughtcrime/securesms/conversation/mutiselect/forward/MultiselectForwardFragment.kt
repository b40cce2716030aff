/*
 * Shows a bottom sheet of chats to pick, then either returns the picks or writes the shared
 * messages into each picked thread. onCreate reads the MultiselectForwardFragmentArgs that
 * showBottomSheet stored in the arguments. onCreateView loads rows on a background task, either
 * from a host's ContactSearchConfiguration through MultiselectForwardRepository or from all
 * threads. It keeps each row's thread record in threads at the same index as the list row. send
 * maps the checked positions back through that index, then returns a fragment result or inserts
 * messages per thread. The host's Callback hears of finishing and of every dismissal.
 */
package org.thoughtcrime.securesms.conversation.mutiselect.forward

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager
import org.signal.core.util.concurrent.SimpleTask
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.ThreadRecord
import org.thoughtcrime.securesms.contacts.paged.ContactSearchConfiguration
import org.thoughtcrime.securesms.contacts.paged.ContactSearchKey
import org.thoughtcrime.securesms.contacts.paged.ContactSearchState
import org.thoughtcrime.securesms.recipients.Recipient
import androidx.core.os.bundleOf
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * The forward sheet (stands in for the missing host screen): lists the chats, the user ticks
 * some and sends; each picked chat gets the shared post, profile or messages of the
 * [MultiselectForwardFragmentArgs].
 */
class MultiselectForwardFragment : FixedRoundedCornerBottomSheetDialogFragment() {

  override val peekHeightPercentage: Float = 0.67f

  /**
   * Set in onCreate, where the !! throws if the arguments lack it.
   */
  private lateinit var args: MultiselectForwardFragmentArgs
  /**
   * Parallel to the adapter's rows: entry i belongs to list row i, and send relies on that.
   */
  private var threads: List<ThreadRecord> = emptyList()
  /**
   * Set by the first send that passes its checks and never cleared, so further taps do nothing
   * while the sheet closes.
   */
  private var sending = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The key is ARGS, the same key showBottomSheet writes under.
    args = BundleCompat.getParcelable(requireArguments(), ARGS, MultiselectForwardFragmentArgs::class.java)!!
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val context = requireContext()
    val padding = ViewUtil.dpToPx(context, 16)
    val title = TextView(context).apply {
      text = getString(R.string.MultiselectForwardFragment_forward_to_host)
      textSize = 18f
      setPadding(padding, padding, padding, padding)
    }
    val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, mutableListOf())
    val list = ListView(context).apply {
      choiceMode = ListView.CHOICE_MODE_MULTIPLE
      this.adapter = adapter
    }
    val send = Button(context).apply {
      text = getString(R.string.MultiselectForwardFragment_send_host)
      setOnClickListener { send(list) }
    }
    val configuration = findSearchConfiguration()
    val unknownName = getString(R.string.ConversationActivity_unknown_host)
    SimpleTask.run({
      // With a configuration, each row gets a thread, created if missing, so it can be written to.
      // Of the ThreadRecord built here, send reads only the thread id and recipient id.
      if (configuration != null) {
        return@run MultiselectForwardRepository().load(configuration).map { row ->
          val threadId = SignalDatabase.threads.getOrCreateThreadIdFor(Recipient.resolved(row.id))
          ThreadRecord(threadId, row.id, 0L, "", 0, true, false) to row.name
        }
      }
      // Without one, every thread is listed. Its name is the first non-blank of system name,
      // profile name, username and phone number, or else the unknown-name string.
      SignalDatabase.threads.getThreads().map { thread ->
        val record = SignalDatabase.recipients.getRecord(thread.recipientId)
        thread to (listOf(record.systemProfileName.toString(), record.profileName.toString(), record.username.orEmpty(), record.e164.orEmpty())
          .firstOrNull { it.isNotBlank() } ?: unknownName)
      }
    }) { rows ->
      threads = rows.map { it.first }
      // The names replace the rows in the same order as threads, which keeps the two aligned.
      adapter.clear()
      adapter.addAll(rows.map { it.second })
    }
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
      addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
      addView(send, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
  }

  private fun send(list: ListView) {
    val checked = list.checkedItemPositions
    // checkedItemPositions is keyed by list position, so with rows 0 and 2 checked this keeps
    // threads[0] and threads[2].
    val picked = threads.filterIndexed { index, _ -> checked[index] }
    // The tap does nothing when nothing is picked or a send is already under way.
    if (picked.isEmpty() || sending) return
    sending = true
    // Selection-only writes nothing to the database. The caller reads the picks from a fragment
    // result on the parent's FragmentManager.
    if (args.forceSelectionOnly) {
      val keys = ArrayList(picked.map { ContactSearchKey.ParcelableRecipientSearchKey(it.recipientId) })
      parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(RESULT_SELECTION to keys))
      findCallback()?.onFinishForwardAction()
      dismissAllowingStateLoss()
      return
    }
    // Both texts are resolved before the task starts. The profile text includes the shared
    // username.
    val contentBody = getString(R.string.MultiselectForwardFragment_shared_post_host)
    val profileBody = args.shareProfile?.let { getString(R.string.MultiselectForwardFragment_shared_profile_host, it.username) }
    SimpleTask.run({
      // One timestamp is shared by every message and snippet of this send.
      val now = System.currentTimeMillis()
      for (thread in picked) {
        // For each thread, the order is the shared post, then the profile, then each forwarded
        // text. Entries whose draft text is null are skipped.
        val bodies = buildList {
          args.shareContent?.let { content ->
            SignalDatabase.mms.insertShareContentMessage(thread.threadId, contentBody, content.contentId, content.authorName, content.authorAvatar, now)
            add(contentBody)
          }
          profileBody?.let {
            SignalDatabase.mms.insertMessage(thread.threadId, it, now)
            add(it)
          }
          args.multiShareArgs.mapNotNull { it.draftText }.forEach {
            SignalDatabase.mms.insertMessage(thread.threadId, it, now)
            add(it)
          }
        }
        // The last body written becomes the thread's snippet. A thread that got nothing keeps its
        // old snippet.
        bodies.lastOrNull()?.let { SignalDatabase.threads.updateSnippet(thread.threadId, it, null, now, 0L, true) }
      }
    }) {
      // Runs only after every picked thread is written. Dismissing then reaches onDismiss, so the
      // host hears both events.
      findCallback()?.onFinishForwardAction()
      dismissAllowingStateLoss()
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    findCallback()?.onDismissForwardSheet()
  }

  /** The lists the opening screen asks for, if it provides a [SearchConfigurationProvider]. */
  private fun findSearchConfiguration(): ContactSearchConfiguration? =
    ((parentFragment as? SearchConfigurationProvider) ?: (activity as? SearchConfigurationProvider))
      ?.getSearchConfiguration(parentFragmentManager, ContactSearchState())

  /**
   * The parent fragment is tried before the activity. When neither implements Callback, the result
   * is null and events go nowhere.
   */
  private fun findCallback(): MultiselectForwardBottomSheet.Callback? =
    (parentFragment as? MultiselectForwardBottomSheet.Callback) ?: (activity as? MultiselectForwardBottomSheet.Callback)

  companion object {
    private const val ARGS = "multiselect.forward.fragment.arg"

    /** Fragment result of a selection-only sheet: the picked recipients under [RESULT_SELECTION]. */
    const val RESULT_KEY = "result_key"
    const val RESULT_SELECTION = "result_selection_recipients"

    // Stores the args under ARGS and shows the sheet with the tag multiselect_forward.
    @JvmStatic
    fun showBottomSheet(supportFragmentManager: FragmentManager, multiselectForwardFragmentArgs: MultiselectForwardFragmentArgs) {
      MultiselectForwardFragment().apply {
        arguments = Bundle().apply { putParcelable(ARGS, multiselectForwardFragmentArgs) }
      }.show(supportFragmentManager, "multiselect_forward")
    }
  }
}
