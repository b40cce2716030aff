/*
 * Shows a bottom-sheet list of actions for one post and sends each chosen action to a view model
 * shared with the host activity, or opens another sheet, dialog or activity for it. The post and
 * content type arrive through the fragment arguments built by newInstance and are read once in
 * onCreate. bindAdapter builds the rows from the post's flags: quick-action strip, share and
 * copy-link rows for every post, then moderation rows for other users' posts or owner rows for the
 * user's own posts. Each handler re-reads the stored post, returns early if it has been cleared,
 * and usually dismisses the sheet before or after starting its action.
 */
package org.elvefen.content_base.bottomsheet.more_actions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.block.fragments.BottomSheetBlockAndReport
import org.elvefen.components.ui.view.FixedRoundedCornerListBottomSheetDialogFragment
import org.elvefen.content_base.bottomsheet.edit.EditContentDescBottomSheet
import org.elvefen.content_base.bottomsheet.edit.EditContentSettingsBottomSheet
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.ShareAction
import org.elvefen.download.DownloadPermissionHelper
import org.elvefen.download.models.toDownloadMedia
import org.elvefen.openPremiumActivity
import org.elvefen.openStatisticsActivity
import org.elvefen.report.view.ComplaintBottomSheet
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

class ContentMoreActionsBottomSheet : FixedRoundedCornerListBottomSheetDialogFragment() {

    override val peekHeightPercentage: Float = 1f
    override val cornerRadiusDp: Int = 28
    override val themeResId: Int = R.style.Widget_Signal_FixedLargeRoundedCornersInverse

    /**
     * Scoped to the activity, so calls made just before dismiss() go to a view model that outlives
     * this sheet.
     */
    private val viewModel: ContentActionsViewModel by activityViewModel()

    /**
     * Set in onCreate from the arguments and cleared in onDestroyView; every action handler
     * returns without doing anything while it is null.
     */
    private var post: Post? = null
    private var contentType: ContentType = ContentType.POST
    /**
     * The user's own E.164 number, or null when it is absent; bindAdapter only tests its prefix to
     * decide whether to show the promotion rows.
     */
    private var myNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        post = BundleCompat.getParcelable(args, ARG_POST, Post::class.java)
        // Falls back to POST when no type was stored. valueOf would throw on an unknown name, but
        // newInstance always writes a real enum name.
        contentType = ContentType.valueOf(args.getString(ARG_CONTENT_TYPE, ContentType.POST.name))
        myNumber = Recipient.self().e164.orElse(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_content_more_actions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no post there is nothing to list, so the sheet closes and returns before the base
        // class's view setup runs. This also happens if the view is rebuilt after onDestroyView
        // cleared the post.
        if (post == null) { dismiss(); return }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun bindAdapter(adapter: MappingAdapter) {
        // Reads the field into a local non-null value so the row lambdas and flag checks below see
        // one post object.
        val post = this.post ?: return

        ContentActionsStripPreference.register(adapter)
        ContentActionsClickPreference.register(adapter)

        // True for POST, and for REELS that do not allow downloads. For example, REELS with
        // allowDownload = false gives true, so the separate QR row is left out. Any other content
        // type, or REELS that allow downloads, gives false and adds the row.
        val basicContent = this.contentType == ContentType.POST ||
            (this.contentType == ContentType.REELS && !post.allowDownload)

        // Resolved once and shared by the Report and Delete rows to tint their titles.
        val errorColor = ContextCompat.getColor(requireContext(), R.color.signal_alert_primary)

        adapter.submitList(
            configure {
                // ─── Quick action strip (Repost / Save / Download / QR) ───
                customPref(
                    ContentActionsStripPreference.Model(
                        state = ContentActionsStripPreference.State(
                            contentType = contentType,
                            saved = post.saved,
                            repostSaved = post.repostSaved,
                            allowDownload = post.allowDownload
                        ),
                        onRepostClick = { onRepost() },
                        onSaveClick = { onSave() },
                        onDownloadClick = { onDownload() },
                        onQrClick = { onShowQr() }
                    )
                )

                // ─── Share ───
                customPref(
                    ContentActionsClickPreference.Model(
                        title = DSLSettingsText.from(R.string.share),
                        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_share_24_filled),
                        onPreferenceClick = { onShare() }
                    )
                )

                // ─── Copy link ───
                customPref(
                    ContentActionsClickPreference.Model(
                        title = DSLSettingsText.from(R.string.fallback_menu_item_copy_link),
                        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_link_24_filled),
                        onPreferenceClick = { onCopyLink() }
                    )
                )

                // ─── Show QR (alohida; strip-da ham bor) ───
                if (!basicContent) {
                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.show_qr),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_qr_code_24_filled),
                            onPreferenceClick = { onShowQr() }
                        )
                    )
                }

                // Moderation rows appear only on other users' posts. Hide and Not interested also
                // require that the post has no target.
                if (!post.isSelf) {
                    // Hide / Not interested
                    if (post.target == null) {
                        customPref(
                            ContentActionsClickPreference.Model(
                                title = DSLSettingsText.from(R.string.hide_snackbar),
                                icon = DSLSettingsIcon.from(R.drawable.ic_visibility_off_24dp),
                                onPreferenceClick = { onHidePost() }
                            )
                        )
                        customPref(
                            ContentActionsClickPreference.Model(
                                title = DSLSettingsText.from(R.string.no_interesting),
                                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_dismiss_24_regular),
                                onPreferenceClick = { onNotInterested() }
                            )
                        )
                    }

                    // Unfollow (faqat obuna bo'lsa)
                    val user = post.user
                    // isSubscribed is compared with true, so a null value counts as not subscribed
                    // and the row is hidden.
                    if (user != null && user.isSubscribed == true) {
                        customPref(
                            ContentActionsClickPreference.Model(
                                title = DSLSettingsText.from(R.string.unfollow),
                                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_person_delete_24_filled),
                                onPreferenceClick = { onUnFollow() }
                            )
                        )
                    }

                    // Block
                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.block_user),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_person_prohibited_24_filled),
                            onPreferenceClick = { onBlock() }
                        )
                    )

                    // Report (alert accent)
                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.report),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_warning_24_filled),
                            titleTint = errorColor,
                            onPreferenceClick = { onReport() }
                        )
                    )
                }

                // ─── Self-owned items ───
                if (post.isSelf) {
                    val number = myNumber
                    // Promotion rows are offered only when the user's own number is present and
                    // starts with "+993". Otherwise only Edit, Privacy and Delete are added.
                    if (!number.isNullOrEmpty() && number.startsWith("+993")) {
                        val target = post.targetStatus
                        val promoteStatus = PromoteStatus.from(target?.status)

                        // Statistics needs both the status to allow it and a target id, because
                        // onOpenStatistics turns that id into a string and a null id would become
                        // the text "null".
                        if (promoteStatus.showStatistics && target?.id != null) {
                            customPref(
                                ContentActionsClickPreference.Model(
                                    title = DSLSettingsText.from(R.string.statistics),
                                    icon = DSLSettingsIcon.from(R.drawable.ic_statistics),
                                    onPreferenceClick = { onOpenStatistics() }
                                )
                            )
                        }
                        // Always added under the number check. Its label, optional tint and
                        // enabled state all come from the status that PromoteStatus.from derives
                        // from the target status, which may be null.
                        customPref(
                            ContentActionsClickPreference.Model(
                                title = DSLSettingsText.from(promoteStatus.labelRes),
                                icon = DSLSettingsIcon.from(R.drawable.ic_promote),
                                titleTint = promoteStatus.tintRes?.let { ContextCompat.getColor(requireContext(), it) },
                                isEnabled = promoteStatus.isClickable,
                                onPreferenceClick = { onPromote() }
                            )
                        )
                    }

                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.edit),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_edit_24_filled),
                            onPreferenceClick = { onEdit() }
                        )
                    )
                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.preferences__privacy),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_lock_closed_24_filled),
                            onPreferenceClick = { onEditPrivacy() }
                        )
                    )
                    // Delete does not act directly; onDelete first asks for confirmation.
                    customPref(
                        ContentActionsClickPreference.Model(
                            title = DSLSettingsText.from(R.string.ReviewCard__delete),
                            icon = DSLSettingsIcon.from(R.drawable.ic_fluent_delete_24_filled),
                            titleTint = errorColor,
                            onPreferenceClick = { onDelete() }
                        )
                    )
                }
            }.toMappingModelList()
        )
    }

    // ────────────────── Actions ──────────────────

    private fun onRepost() {
        val p = post ?: return
        // Passes the current repost flag, so the view model can decide which way to toggle.
        viewModel.toggleRepost(p.id, p.repostSaved)
        dismiss()
    }

    private fun onSave() {
        val p = post ?: return
        viewModel.toggleBookmark(p)
        dismiss()
    }

    private fun onDownload() {
        val p = post ?: return
        val act = activity ?: return
        val medias = p.medias
        // A post with no media just closes the sheet, so no empty download is queued.
        if (medias.isNullOrEmpty()) { dismiss(); return }

        // Only one content download may run at a time. While one is active the user sees a toast
        // and nothing is queued.
        if (org.elvefen.download.job.ContentDownloadJob.isActive()) {
            Toast.makeText(requireContext(), R.string.wait_for_anther_post, Toast.LENGTH_SHORT).show()
            dismiss(); return
        }

        // The sheet is dismissed before the permission request. The activity was captured above,
        // so the callback can still run after this fragment is gone.
        dismiss()
        DownloadPermissionHelper.requestIfNeeded(act) {
            // A missing user id is sent as 0. Every media item is converted to the download model
            // in its original order.
            org.elvefen.download.job.ContentDownloadJob.enqueue(
                p.id,
                p.userName(),
                p.user?.numericId ?: 0,
                medias.map { it.toDownloadMedia() }
            )
        }
    }

    private fun onShare() {
        // Share, copy link and QR differ only in the ShareAction they pass, and the view model
        // produces the result for each.
        val p = post ?: return
        dismiss()
        viewModel.generateShare(p, ShareAction.EXTERNAL)
    }

    private fun onCopyLink() {
        val p = post ?: return
        dismiss()
        viewModel.generateShare(p, ShareAction.COPY_LINK)
    }

    private fun onShowQr() {
        val p = post ?: return
        dismiss()
        viewModel.generateShare(p, ShareAction.QR)
    }

    private fun onUnFollow() {
        // Passes the current subscription state, which is true whenever this row was shown, so the
        // toggle unfollows.
        val u: Profile = post?.user ?: return
        val current = u.isSubscribed == true
        viewModel.toggleFollow(u, current)
        dismiss()
    }

    private fun onHidePost() {
        val p = post ?: return
        viewModel.hide(p.id)
        dismiss()
    }

    private fun onNotInterested() {
        val p = post ?: return
        viewModel.notInterested(p.id)
        dismiss()
    }

    private fun onBlock() {
        val p = post ?: return
        // The fragment manager is captured before dismiss() so the follow-up sheet can still be
        // shown from the same manager after this one closes.
        val fm = parentFragmentManager
        dismiss()
        val user = p.user
        // Uses the username when present, otherwise the profile name. Missing user fields are
        // passed as null.
        BottomSheetBlockAndReport.create(
            "block",
            user?.username ?: user?.profileName,
            user?.numericId,
            user?.uuid,
            null
        ).show(fm, "BlockAndReport")
    }

    private fun onReport() {
        val p = post ?: return
        val fm = parentFragmentManager
        dismiss()
        // The report sheet receives an empty bundle, the fixed code 1 and the post id.
        ComplaintBottomSheet.create(Bundle(), 1, p.id).show(fm, "Complaint")
    }

    private fun onEdit() {
        val p = post ?: return
        // The access check is asynchronous. The sheet is dismissed only in its callback, then the
        // editor opens if access is granted and the premium screen opens if it is not.
        viewModel.checkEditAccess { ok ->
            val fm = parentFragmentManager
            dismiss()
            if (ok) {
                EditContentDescBottomSheet.create(p.id, p.description).show(fm, "EditContentDesc")
            } else {
                requireContext().openPremiumActivity(1)
            }
        }
    }

    private fun onEditPrivacy() {
        val p = post ?: return
        // Uses the same access gate as onEdit and passes the post's current comment and download
        // settings into the settings sheet as starting values.
        viewModel.checkEditAccess { ok ->
            val fm = parentFragmentManager
            dismiss()
            if (ok) {
                EditContentSettingsBottomSheet
                    .create(p.id, p.commentAvailable, p.allowDownload)
                    .show(fm, "EditContentSettings")
            } else {
                requireContext().openPremiumActivity(1)
            }
        }
    }

    private fun onDelete() {
        val p = post ?: return
        // Deletion waits for confirmation. Cancel only closes the dialog, and the sheet stays
        // open.
        val dialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(getString(R.string.delete_post))
            setMessage(getString(R.string.delete_post_message))
            // On confirm, the delete request goes to the view model, then both the dialog and this
            // sheet close.
            setPositiveButton(getString(R.string.delete)) { d, _ ->
                viewModel.delete(p.id)
                d?.dismiss()
                dismiss()
            }
            setNegativeButton(getString(R.string.conversation_input_panel__cancel)) { d, _ ->
                d?.dismiss()
            }
        }
        dialog.show()
    }

    private fun onOpenStatistics() {
        val p = post ?: return
        dismiss()
        // The row is only built when the target id is non-null, so the string passed on here is a
        // real id.
        requireContext().openStatisticsActivity(p.targetStatus?.id.toString())
    }

    private fun onPromote() {
        val p = post ?: return
        // Without any media there is no thumbnail to show, so the handler returns without
        // dismissing the sheet.
        val media = p.medias?.firstOrNull() ?: return
        // An empty username is turned into null before it is passed on.
        val username = p.user?.username?.takeIf { it.isNotEmpty() }
        dismiss()
        startActivity(
            org.elvefen.targeting.view.TargetingActivity.newInstance(
                requireContext(), media.getThumbnailUrl(), username, p.id
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the post here makes any late click or callback a no-op, and makes a rebuilt
        // view dismiss itself in onViewCreated.
        post = null
    }

    companion object {
        private const val ARG_POST = "arg_post"
        private const val ARG_CONTENT_TYPE = "arg_content_type"
        /**
         * Class name used as the tag when this sheet is shown.
         */
        val TAG = ContentMoreActionsBottomSheet::class.java.name

        /**
         * Stores the post as a Parcelable and the content type by its enum name, which onCreate
         * reads back with valueOf.
         */
        fun newInstance(post: Post, contentType: ContentType = ContentType.POST) =
            ContentMoreActionsBottomSheet().apply {
                arguments = Bundle().also {
                    it.putParcelable(ARG_POST, post)
                    it.putString(ARG_CONTENT_TYPE, contentType.name)
                }
            }
    }
}
