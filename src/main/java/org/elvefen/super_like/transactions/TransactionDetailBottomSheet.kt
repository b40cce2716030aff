/*
 * Shows one Super Like transaction in a bottom sheet drawn with Compose. newInstance packs the
 * transaction into the fragment arguments, and the lazy property reads it back on first use, so
 * the sheet has to be created through newInstance. onCreateView returns an empty ComposeView, and
 * onViewCreated fills it with TransactionDetailContent and wires each action to a callback.
 * Deletion goes through a view model scoped to the host activity.
 */
package org.elvefen.super_like.transactions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.elvefen.domain.model.ContentSource
import org.elvefen.domain.model.SuperLikeTransaction
import org.elvefen.openPostActivity
import org.elvefen.openProfile
import org.elvefen.super_like.about.SuperLikeAboutActivity
import org.elvefen.super_like.about.compose.rememberAboutPalette
import org.elvefen.super_like.transactions.compose.TransactionDetailContent
import org.elvefen.super_like.transactions.view_model.SuperLikeTransactionsViewModel
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment

/**
 * Detail sheet for a single [SuperLikeTransaction].
 *
 * Actions (each one dismisses the sheet):
 *  - Open the counterparty's profile.
 *  - Open the transaction's post, if it has one.
 *  - Open the About page.
 *  - Delete the transaction.
 */
class TransactionDetailBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

  override val peekHeightPercentage: Float = 0.9F

  /**
   * Scoped to the activity, so the sheet and the activity get the same view model instance for the
   * delete call.
   */
  private val viewModel: SuperLikeTransactionsViewModel by activityViewModel()

  private val transaction: SuperLikeTransaction by lazy {
    // Throws if the fragment has no arguments or the transaction is missing, so a sheet built
    // without newInstance crashes on first access.
    BundleCompat.getParcelable(requireArguments(), ARG_TX, SuperLikeTransaction::class.java)!!
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return ComposeView(requireContext()).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
      // Disposes the composition when the fragment's view lifecycle is destroyed, not when the
      // view is detached from the window.
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    (view as ComposeView).setContent {
      val palette = rememberAboutPalette()
      val onOpenProfile: () -> Unit = {
        requireContext().openProfile(username = transaction.peerUsername)
        dismiss()
      }

      // When postId is null, nothing opens and the sheet only dismisses.
      val onOpenPost: () -> Unit = {
        transaction.postId?.let {
          requireContext().openPostActivity(ContentSource.Single(postId = it.toLong()))
        }
        dismiss()
      }

      val onOpenAbout: () -> Unit = {
        startActivity(SuperLikeAboutActivity.newIntent(requireContext()))
        dismiss()
      }

      val onDelete: () -> Unit = {
        viewModel.delete(transaction.id)
        dismiss()
      }

      // ::dismiss is passed as a plain close action with no other effect.
      TransactionDetailContent(
        transaction,
        palette,
        onOpenProfile,
        onOpenPost,
        onOpenAbout,
        onDelete,
        ::dismiss
      )
    }
  }

  companion object {
    private const val ARG_TX = "arg_tx"
    val TAG: String = TransactionDetailBottomSheet::class.java.name

    fun newInstance(transaction: SuperLikeTransaction): TransactionDetailBottomSheet {
      return TransactionDetailBottomSheet().apply {
        arguments = bundleOf(ARG_TX to transaction)
      }
    }
  }
}
