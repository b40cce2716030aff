package org.thoughtcrime.securesms.conversationlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.ThreadRecord
import org.thoughtcrime.securesms.main.Material3OnScrollHelperBinder
import org.thoughtcrime.securesms.recipients.Recipient

/**
 * The chats tab (stands in for the missing host screen): the threads, latest first, each opening
 * its conversation, and the search, which opens the user search of the chats graph. The tab's host
 * gets the list for the story tray above it.
 */
class ConversationListFragment : Fragment(R.layout.conversation_list_fragment) {

  /** The host of the chats tab, told by the user search when it opens and closes. */
  interface Callback {
    fun onSearchOpened()
    fun onSearchClosed()
  }

  private val adapter = ThreadAdapter()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val list = view.findViewById<RecyclerView>(R.id.conversation_list)
    list.layoutManager = LinearLayoutManager(requireContext())
    list.adapter = adapter
    (requireParentFragment().parentFragment as? Material3OnScrollHelperBinder)?.bindScrollHelper(list)
    view.findViewById<View>(R.id.conversation_list_search).setOnClickListener {
      findNavController().navigate(R.id.action_conversationList_to_searchFragment)
    }
  }

  override fun onResume() {
    super.onResume()
    viewLifecycleOwner.lifecycleScope.launch {
      adapter.submit(withContext(Dispatchers.IO) { SignalDatabase.threads().getThreads().filterNot { it.isArchived } })
    }
  }

  private inner class ThreadAdapter : RecyclerView.Adapter<ThreadViewHolder>() {
    private var threads: List<ThreadRecord> = emptyList()

    fun submit(items: List<ThreadRecord>) {
      threads = items
      notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder =
      ThreadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) = holder.bind(threads[position])

    override fun getItemCount(): Int = threads.size
  }

  private inner class ThreadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val name: TextView = view.findViewById(R.id.conversation_list_item_name)
    private val body: TextView = view.findViewById(R.id.conversation_list_item_body)
    private val unread: TextView = view.findViewById(R.id.conversation_list_item_unread)

    fun bind(thread: ThreadRecord) {
      val recipient = Recipient.resolved(thread.recipientId)
      name.text = recipient.e164.orElse(recipient.id.serialize())
      body.text = thread.body
      unread.visibility = if (thread.unreadCount > 0) View.VISIBLE else View.GONE
      unread.text = thread.unreadCount.toString()
      itemView.setOnClickListener {
        startActivity(ConversationIntents.createBuilder(requireContext(), thread.recipientId, thread.threadId).build())
      }
    }
  }
}
