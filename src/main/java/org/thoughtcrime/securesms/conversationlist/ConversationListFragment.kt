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
import org.elvefen.guests.repository.GuestsThreadRepository
import org.elvefen.guests.viewmodels.ActivitiesStateHolder
import org.elvefen.openGuestsScreen
import org.koin.android.ext.android.inject
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.AvatarImageView
import org.thoughtcrime.securesms.conversation.ConversationIntents
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.ThreadRecord
import org.thoughtcrime.securesms.main.Material3OnScrollHelperBinder
import org.thoughtcrime.securesms.recipients.Recipient

/**
 * The chats tab (stands in for the missing host screen): the threads, latest first, each with its
 * recipient's name and avatar and opening its conversation, and the search, which opens the user
 * search of the chats graph. Each time the tab shows, the Guests thread takes the count of new
 * guests and activities; it opens the guests screen. The tab's host gets the list for the story
 * tray above it.
 */
class ConversationListFragment : Fragment(R.layout.conversation_list_fragment) {

  /** The host of the chats tab, told by the user search when it opens and closes. */
  interface Callback {
    fun onSearchOpened()
    fun onSearchClosed()
  }

  private val adapter = ThreadAdapter()
  private val activitiesStateHolder: ActivitiesStateHolder by inject()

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
    val context = requireContext().applicationContext
    viewLifecycleOwner.lifecycleScope.launch {
      adapter.submit(withContext(Dispatchers.IO) { threads() })
      adapter.submit(withContext(Dispatchers.IO) {
        GuestsThreadRepository.updateGuestsThread(context, activitiesStateHolder.fetchAndGetTotal())
        threads()
      })
    }
  }

  /** The threads that are not archived, each with its recipient. */
  private fun threads(): List<Pair<ThreadRecord, Recipient>> =
    SignalDatabase.threads().getThreads().filterNot { it.isArchived }.map { it to Recipient.resolved(it.recipientId) }

  private inner class ThreadAdapter : RecyclerView.Adapter<ThreadViewHolder>() {
    private var threads: List<Pair<ThreadRecord, Recipient>> = emptyList()

    fun submit(items: List<Pair<ThreadRecord, Recipient>>) {
      threads = items
      notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreadViewHolder =
      ThreadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.conversation_list_item, parent, false))

    override fun onBindViewHolder(holder: ThreadViewHolder, position: Int) = holder.bind(threads[position].first, threads[position].second)

    override fun getItemCount(): Int = threads.size
  }

  private inner class ThreadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val name: TextView = view.findViewById(R.id.conversation_list_item_name)
    private val body: TextView = view.findViewById(R.id.conversation_list_item_body)
    private val unread: TextView = view.findViewById(R.id.conversation_list_item_unread)
    private val avatar: AvatarImageView = view.findViewById(R.id.conversation_list_item_avatar)

    fun bind(thread: ThreadRecord, recipient: Recipient) {
      name.text = recipient.getDisplayName(requireContext())
      avatar.setImageAvatarWithPlaceHolder(requireContext(), name.text.toString(), recipient.id.serialize(), recipient.profileAvatar)
      body.text = thread.body
      unread.visibility = if (thread.unreadCount > 0) View.VISIBLE else View.GONE
      unread.text = thread.unreadCount.toString()
      val isGuests = recipient.serviceId.orElse(null)?.rawUuid == GuestsThreadRepository.GUESTS_UUID
      itemView.setOnClickListener {
        if (isGuests) requireContext().openGuestsScreen()
        else startActivity(ConversationIntents.createBuilder(requireContext(), thread.recipientId, thread.threadId).build())
      }
    }
  }
}
