/*
 * register ties Model to the strip layout. Model carries a State of flags plus four click lambdas.
 * On each bind the ViewHolder picks the labels, the save icon and the download visibility from
 * State, then rewires the buttons.
 */
package org.elvefen.content_base.bottomsheet.more_actions

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import org.elvefen.domain.model.ContentType
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.adapter.mapping.LayoutFactory
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.adapter.mapping.MappingModel
import org.thoughtcrime.securesms.util.adapter.mapping.MappingViewHolder

/**
 * The quick-action strip at the top of the content "more" sheet: Repost, Save, Download and QR.
 * Repost and Save show whether they are on; Download shows only when the post allows downloads.
 */
object ContentActionsStripPreference {

  fun register(adapter: MappingAdapter) {
    adapter.registerFactory(Model::class.java, LayoutFactory(::ViewHolder, R.layout.content_actions_strip_pref_feeds))
  }

  /**
   * Data-class equality over all four fields is what areContentsTheSame compares.
   */
  data class State(
    val contentType: ContentType,
    val saved: Boolean,
    val repostSaved: Boolean,
    val allowDownload: Boolean
  )

  class Model(
    val state: State,
    val onRepostClick: () -> Unit,
    val onSaveClick: () -> Unit,
    val onDownloadClick: () -> Unit,
    val onQrClick: () -> Unit
  ) : MappingModel<Model> {
    /**
     * Any two Models are the same item, so a new Model updates the existing strip row instead of
     * adding another one.
     */
    override fun areItemsTheSame(newItem: Model): Boolean = true

    /**
     * Only State is compared; a Model with new lambdas but an equal State counts as unchanged.
     */
    override fun areContentsTheSame(newItem: Model): Boolean = state == newItem.state
  }

  private class ViewHolder(itemView: View) : MappingViewHolder<Model>(itemView) {
    private val repost: View = itemView.findViewById(R.id.repost)
    private val repostLabel: TextView = itemView.findViewById(R.id.repost_label)
    private val save: View = itemView.findViewById(R.id.save)
    private val saveIcon: ImageView = itemView.findViewById(R.id.save_icon)
    private val saveLabel: TextView = itemView.findViewById(R.id.save_label)
    private val download: View = itemView.findViewById(R.id.download)
    private val qr: View = itemView.findViewById(R.id.qr)

    override fun bind(model: Model) {
      val state = model.state
      repostLabel.setText(if (state.repostSaved) R.string.reposted_feeds else R.string.repost_feeds)
      // With saved true the bookmarked icon and the "saved" label show; with false, the plain icon
      // and the "save" label.
      saveIcon.setImageResource(if (state.saved) R.drawable.ic_post_bookmarked_feeds else R.drawable.ic_post_bookmark_feeds)
      saveLabel.setText(if (state.saved) R.string.saved_post_feeds else R.string.save_post_feeds)
      // isVisible false makes the Download button GONE, not just invisible.
      download.isVisible = state.allowDownload

      // Listeners are set on every bind and replace the previous ones, so taps call the lambdas of
      // the model bound last.
      repost.setOnClickListener { model.onRepostClick() }
      save.setOnClickListener { model.onSaveClick() }
      download.setOnClickListener { model.onDownloadClick() }
      qr.setOnClickListener { model.onQrClick() }
    }
  }
}
