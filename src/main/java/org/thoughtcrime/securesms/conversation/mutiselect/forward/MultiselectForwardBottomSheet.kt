package org.thoughtcrime.securesms.conversation.mutiselect.forward

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.paged.ContactSearchConfiguration
import org.thoughtcrime.securesms.contacts.paged.ContactSearchKey
import org.thoughtcrime.securesms.contacts.paged.ContactSearchState
import org.thoughtcrime.securesms.recipients.RecipientId

/**
 * Picks chats to forward to. With [MultiselectForwardFragmentArgs.forceSelectionOnly] the picked
 * recipients go back to the caller as the fragment result [MultiselectForwardFragment.RESULT_KEY];
 * otherwise the args' shares are sent into the picked chats. The host fragment or activity may
 * implement [Callback] and [SearchConfigurationProvider].
 */
class MultiselectForwardBottomSheet : BottomSheetDialogFragment() {

  interface Callback {
    fun onFinishForwardAction()
    fun onDismissForwardSheet()
  }

  private val repository = MultiselectForwardRepository()

  private val args: MultiselectForwardFragmentArgs by lazy {
    requireNotNull(BundleCompat.getParcelable(requireArguments(), ARG_ARGS, MultiselectForwardFragmentArgs::class.java))
  }

  private fun callback(): Callback? = (parentFragment as? Callback) ?: (activity as? Callback)

  private fun configuration(query: String): ContactSearchConfiguration {
    val provider = (parentFragment as? SearchConfigurationProvider) ?: (activity as? SearchConfigurationProvider)
    return provider?.getSearchConfiguration(parentFragmentManager, ContactSearchState(query))
      ?: ContactSearchConfiguration.build {
        this.query = query
        addSection(ContactSearchConfiguration.Section.Recents())
        addSection(
          ContactSearchConfiguration.Section.Individuals(
            includeSelf = false,
            transportType = if (args.canSendToNonPush) ContactSearchConfiguration.TransportType.ALL else ContactSearchConfiguration.TransportType.PUSH,
            includeHeader = true
          )
        )
      }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    ComposeView(requireContext()).apply {
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      setContent { MaterialTheme { ForwardContent() } }
    }

  @Composable
  private fun ForwardContent() {
    var query by remember { mutableStateOf("") }
    var rows by remember { mutableStateOf<List<MultiselectForwardRepository.Row>?>(null) }
    val selected = remember { mutableStateListOf<RecipientId>() }
    LaunchedEffect(query) {
      val configuration = configuration(query)
      rows = withContext(Dispatchers.IO) { repository.load(configuration) }
    }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
      Text(stringResource(R.string.multiselect_forward_title), style = MaterialTheme.typography.titleLarge)
      Spacer(Modifier.height(12.dp))
      OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        singleLine = true,
        placeholder = { Text(stringResource(R.string.multiselect_forward_search_hint)) },
        modifier = Modifier.fillMaxWidth()
      )
      Spacer(Modifier.height(8.dp))
      val list = rows
      if (list != null && list.isEmpty()) {
        Text(
          stringResource(R.string.multiselect_forward_empty),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(vertical = 24.dp)
        )
      }
      LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        items(list.orEmpty(), key = { it.id.toLong() }) { row ->
          val checked = row.id in selected
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .clickable { if (checked) selected.remove(row.id) else selected.add(row.id) }
              .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
          ) {
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(12.dp))
            Text(row.name, modifier = Modifier.weight(1f))
          }
        }
      }
      Spacer(Modifier.height(12.dp))
      Button(
        onClick = { finish(selected.toList()) },
        enabled = selected.isNotEmpty(),
        modifier = Modifier.fillMaxWidth()
      ) {
        Text(stringResource(R.string.multiselect_forward_send))
      }
    }
  }

  private fun finish(recipients: List<RecipientId>) {
    if (args.forceSelectionOnly) {
      parentFragmentManager.setFragmentResult(
        MultiselectForwardFragment.RESULT_KEY,
        bundleOf(MultiselectForwardFragment.RESULT_SELECTION to ArrayList(recipients.map { ContactSearchKey.ParcelableRecipientSearchKey(it) }))
      )
      callback()?.onFinishForwardAction()
      dismissAllowingStateLoss()
      return
    }
    val appContext = requireContext().applicationContext
    viewLifecycleOwner.lifecycleScope.launch {
      withContext(Dispatchers.IO) { repository.send(args.shares, recipients) }
      callback()?.onFinishForwardAction()
      android.widget.Toast.makeText(appContext, R.string.multiselect_forward_sent, android.widget.Toast.LENGTH_SHORT).show()
      dismissAllowingStateLoss()
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    callback()?.onDismissForwardSheet()
  }

  companion object {
    const val TAG = "MultiselectForwardBottomSheet"
    private const val ARG_ARGS = "args"

    fun create(args: MultiselectForwardFragmentArgs): MultiselectForwardBottomSheet =
      MultiselectForwardBottomSheet().apply { arguments = bundleOf(ARG_ARGS to args) }
  }
}
