/*
 * Shows the comments of one post in a bottom-sheet dialog, where the user can post text,
 * quick-emoji or sticker comments, reply to a comment, delete or report comments, and load more by
 * scrolling. create() packs the post id, user id, author flag and an optional recommendation
 * context into arguments. onViewCreated reads them, dismisses when either id is zero, then wires
 * the click handlers, the text watcher and the CommentsViewModel LiveData observers that drive the
 * adapter, title, avatar, reply bar and input state. User actions go to the view model, whose
 * callbacks insert rows into the adapter and scroll to them. A global-layout listener resizes the
 * sheet around the keyboard, and onDestroyView removes it and the sheet callback and nulls the
 * binding, so every deferred callback checks _binding before touching views.
 */
package org.elvefen.comments.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.comments.v2.adapter.BaseCommentInterface
import org.elvefen.comments.v2.adapter.CommentsAdapter
import org.elvefen.comments.viewmodel.CommentsViewModel
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.ShimmerAdapter
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.RecommendationContext
import org.elvefen.getHeightForBottomSheet
import org.elvefen.openPremiumActivity
import org.elvefen.openProfile
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.UserModel
import org.elvefen.showCommentComplaintView
import org.elvefen.showError
import org.elvefen.showKeyboard
import org.elvefen.sticker_store.StickerBottomSheet
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.LayoutCommentsBottomSheetBinding
import org.thoughtcrime.securesms.keyboard.KeyboardPage
import org.thoughtcrime.securesms.keyboard.KeyboardPagerViewModel
import org.thoughtcrime.securesms.keyboard.sticker.StickerKeyboardPageFragment
import org.thoughtcrime.securesms.keyboard.sticker.StickerSearchDialogFragment
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.stickers.StickerEventListener

/**
 * Serves as its own adapter callback (BaseCommentInterface), as the single click listener for the
 * input-bar views, and as the sticker keyboard and sticker event listener.
 */
class CommentsBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(),
    BaseCommentInterface, View.OnClickListener, StickerEventListener,
    StickerKeyboardPageFragment.Callback {

    /**
     * Koin-provided view model; onViewCreated writes postId, userId and isPostAuthor into it
     * before any request is made.
     */
    private val viewModel by viewModel<CommentsViewModel>()
    /**
     * Receives the latest comment count keyed by post id whenever commentCount emits.
     */
    private val stateStore by inject<ContentStateStore>()
    /**
     * Built on first use from arguments and null when there are none; the page position is read
     * only when its key exists, because create() omits it when absent and getInt would otherwise
     * return 0. The lazy has no synchronization.
     */
    private val recommendationContext: RecommendationContext? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.let { args ->
            RecommendationContext.from(
                args.getString(REQUEST_ID),
                if (args.containsKey(PAGE_POSITION)) args.getInt(PAGE_POSITION) else null
            )
        }
    }
    override val peekHeightPercentage: Float
        get() = 1f

    /**
     * Kept so onDestroyView can unregister the callback from the same behavior it was added to.
     */
    private var behaviorCallback: BottomSheetBehavior.BottomSheetCallback? = null
    private var behavior: BottomSheetBehavior<View>? = null
    /**
     * Scoped to the activity rather than this fragment, so it is the instance the sticker keyboard
     * pages obtain from the activity.
     */
    private val keyboardPagerViewModel: KeyboardPagerViewModel by viewModels({ requireActivity() })
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * The root the layout listener was added to, stored so onDestroyView can remove the listener
     * from that same view tree observer.
     */
    private var keyboardLayoutRoot: View? = null
    private var _binding: LayoutCommentsBottomSheetBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so code that can run late reads _binding and
     * returns on null instead.
     */
    private val binding get() = _binding!!
    /**
     * Created only after the bottom-sheet container is found and cleared in onDestroyView, so
     * every use goes through a safe call.
     */
    private var commentsAdapter: CommentsAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached to the container; the dialog framework adds the returned root itself.
        _binding = LayoutCommentsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This same layoutParams object is later handed to the keyboard listener, which rewrites
        // its height.
        val layoutParams = binding.root.layoutParams
        layoutParams.height = requireActivity().getHeightForBottomSheet(0.6f)
        binding.root.layoutParams = layoutParams
        // A missing argument falls back to 0, and a zero post or user id closes the sheet before
        // anything is wired.
        viewModel.postId = arguments?.getLong(POST_ID) ?: 0L
        viewModel.userId = arguments?.getInt(USER_ID) ?: 0
        if (viewModel.postId == 0L || viewModel.userId == 0) {
            dismiss()
        } else {
            viewModel.isPostAuthor = arguments?.getBoolean(IS_SELF) ?: false
            // Deferred until after the first layout so the root and list are measured; the view
            // may already be destroyed when the runnable runs, hence the binding check.
            view.post {
                if (_binding == null) return@post
                setupRecyclerViewScrollListener()
                setupKeyboardListener(view, layoutParams)
            }

            // When the Material bottom-sheet container is not found, none of the setup below runs
            // and the sheet is dismissed instead.
            dialog?.findViewById<View>(MaterialR.id.design_bottom_sheet)?.let { bottomSheet ->
                behavior = BottomSheetBehavior.from(bottomSheet)

                // Whenever the sheet starts moving, settles, collapses or hides, the open input is
                // closed: the sticker drawer when it is the current input, the soft keyboard
                // otherwise.
                val callback = object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        val currentBinding = _binding ?: return
                        when (newState) {
                            BottomSheetBehavior.STATE_DRAGGING,
                            BottomSheetBehavior.STATE_SETTLING,
                            BottomSheetBehavior.STATE_COLLAPSED,
                            BottomSheetBehavior.STATE_HIDDEN -> {
                                if (currentBinding.inputAwareLayout.currentInput == currentBinding.stickerDrawer) {
                                    currentBinding.inputAwareLayout.hideAttachedInput(true)
                                } else {
                                    currentBinding.inputAwareLayout.hideSoftkey(currentBinding.commentInput, null)
                                }
                            }

                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }
                }
                // The callback is stored so onDestroyView can remove it; without that the behavior
                // would keep calling into a destroyed view.
                behavior?.addBottomSheetCallback(callback)
                behaviorCallback = callback
                // All five views share onClick, which dispatches on the clicked view's id.
                binding.removeReplayInput.setOnClickListener(this)
                binding.replyUsername.setOnClickListener(this)
                binding.emojiToggle.setOnClickListener(this)
                binding.send.setOnClickListener(this)
                binding.close.setOnClickListener(this)

                // The adapter calls back into this fragment for profile, reply, delete, complaint
                // and reply-loading actions.
                commentsAdapter =
                    CommentsAdapter(this, GlideApp.with(requireContext()), TGSLoader.with(requireContext()))
                binding.commentInput.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Send is shown for any non-empty text, including whitespace only;
                        // handleSendComment drops blank text itself.
                        binding.send.isVisible = s != null && s.isNotEmpty()
                        // Every edit resets the input to its normal background, so an error border
                        // lasts only until the next change.
                        hideCommentError()
                    }
                })

                // If the keyboard appears while the sticker drawer is current, the toggle logic
                // closes the drawer, reopens the keyboard and makes the sheet draggable again, so
                // both are never open together.
                binding.inputAwareLayout.addOnKeyboardShownListener {
                    if (binding.inputAwareLayout.currentInput == binding.stickerDrawer) {
                        onEmojiToggleClicked()
                    }
                }

                // Show error border when the input reports invalid text
                binding.commentInput.setOnInputErrorListener {
                    showCommentError()
                }

                // Each quick-emoji view appends its own text to the end of the input, ignoring the
                // cursor position, and then moves the cursor to the end; for example "Nice" plus a
                // tapped "X" becomes "NiceX" with the cursor after X.
                listOf(
                    binding.emoji1,
                    binding.emoji2,
                    binding.emoji3,
                    binding.emoji4,
                    binding.emoji5,
                    binding.emoji6,
                    binding.emoji7,
                    binding.emoji8
                ).forEach { emojiTextView ->
                    emojiTextView.setOnClickListener {
                        val text = binding.commentInput.text.toString()
                        val newText = emojiTextView.text.toString()
                        val resultText = if (text.isNotEmpty()) {
                            text + newText
                        } else {
                            newText
                        }
                        binding.commentInput.setText(resultText)
                        binding.commentInput.setSelection(
                            binding.commentInput.text?.length ?: 0
                        )
                    }
                }

                // While loading, a ShimmerAdapter with 10 placeholder rows is shown under a
                // NonScrollableLinearLayoutManager; afterwards the real adapter comes back with a
                // new LinearLayoutManager, which the pagination listener and scrollToPosition rely
                // on.
                viewModel.showShimmer.observe(viewLifecycleOwner) {
                    if (it) {
                        val shimmerAdapter = ShimmerAdapter(
                            10,
                            R.layout.layout_comment_item_shimmer
                        )
                        binding.comments.layoutManager = NonScrollableLinearLayoutManager(requireContext())
                        binding.comments.adapter = shimmerAdapter
                    } else {
                        binding.comments.layoutManager = LinearLayoutManager(requireContext())
                        binding.comments.adapter = commentsAdapter
                    }
                }

                // A null list is not submitted, but the empty state is recomputed either way.
                viewModel.commentList.observe(viewLifecycleOwner) {
                    it?.let { commentsAdapter?.submitData(it) }
                    updateEmptyState()
                }

                // The count is stored for the post, and the title becomes the count plus the
                // lowercased comments label, with the link style spanning only the digits: for 12
                // the text is "12 " plus the label, styled over characters 0 to 2.
                viewModel.commentCount.observe(viewLifecycleOwner) {
                    it?.let {
                        stateStore.setCommentCount(viewModel.postId, it)
                        val commentLabel = context?.getString(R.string.comments)?.lowercase(Locale.ROOT)
                        val countText = "$it $commentLabel"
                        val text = SpannableString(countText)
                        text.setSpan(
                            TextAppearanceSpan(requireContext(), R.style.Link_Text_LabelMedium),
                            0, it.toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        binding.title.text = text
                    }
                }
                // Uses the small avatar URL when present and non-empty, otherwise falls back to
                // the plain avatar field.
                viewModel.myProfile.observe(viewLifecycleOwner) {
                    val avatarLink =
                        if (it.avatars?.small?.url.isNullOrEmpty()) it.avatar else it.avatars?.small?.url
                    binding.avatar.displayProfileAvatarLink(
                        it.username,
                        it.id.toString(),
                        avatarLink
                    )
                }

                // Null messages are ignored, so clearing the error shows nothing.
                viewModel.errorMessage.observe(viewLifecycleOwner) {
                    if (it != null) {
                        binding.root.showError(it)
                    }
                }



                // A selected user enters reply mode: the reply bar shows "@username", the emoji
                // toggle hides and the keyboard opens on the input. Null leaves reply mode, clears
                // the adapter's highlighted row and hides the keyboard.
                viewModel.selectedUserForReply.observe(viewLifecycleOwner) { user ->
                    if (user != null) {
                        binding.replyUsername.isVisible = true
                        binding.removeReplayInput.isVisible = true
                        binding.replyUsername.text = "@${user.username}"
                        binding.commentInput.requestFocus()
                        binding.emojiToggle.isVisible = false
                        requireContext().showKeyboard(view, binding.commentInput)
                    } else {
                        binding.replyUsername.isVisible = false
                        binding.removeReplayInput.isVisible = false
                        binding.emojiToggle.isVisible = true
                        commentsAdapter?.clearSelect()
                        binding.commentInput.clearFocus()
                        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(binding.commentInput.windowToken, 0)
                    }
                }

                // Input and send button stay disabled while a send is in flight, so the same text
                // cannot be sent twice.
                viewModel.sending.observe(viewLifecycleOwner) {
                    if (it) {
                        binding.commentInput.isEnabled = false
                        binding.send.isEnabled = false
                    } else {
                        binding.commentInput.isEnabled = true
                        binding.send.isEnabled = true
                    }
                }

                // The first page is requested only when the view model has no list yet, so a
                // recreated view reuses loaded comments instead of fetching again.
                if (viewModel.commentList.value == null) {
                    viewModel.getComments()
                }
            } ?: dismiss()
        }
    }

    /**
     * The sticker drawer is initialised on first use only: the keyboard pager is limited to the
     * sticker page and the toggle and drawer are connected. The method then switches between
     * drawer and keyboard, with the sheet draggable only while the keyboard side is active.
     */
    private fun onEmojiToggleClicked() {
        if (!binding.stickerDrawer.isInitialised) {
            keyboardPagerViewModel.setOnlyPage(KeyboardPage.STICKER)
            binding.emojiToggle.attach(binding.stickerDrawer)
            binding.stickerDrawer.setFragmentManager(childFragmentManager)
        }

        if (binding.inputAwareLayout.currentInput == binding.stickerDrawer) {
            binding.inputAwareLayout.hideAttachedInput(true)
            binding.inputAwareLayout.showSoftkey(binding.commentInput)
            behavior?.isDraggable = true
        } else {
            // The drawer is shown only after the keyboard finishes hiding, and one frame later via
            // post, so the two inputs never occupy the space at once.
            binding.inputAwareLayout.hideSoftkey(binding.commentInput) {
                binding.inputAwareLayout.post {
                    binding.inputAwareLayout.show(binding.commentInput, binding.stickerDrawer)
                    behavior?.isDraggable = false
                }
            }
        }
    }

    private fun scrollToPosition(position: Int) {
        // -1 means not found, and nothing scrolls. Once the list has laid out the new row, a row
        // fully in view blinks at once; otherwise the one-shot listener blinks the row once
        // scrolling goes idle and then removes itself.
        if (position != -1) {
            val list = binding.comments
            list.doOnPreDraw {
                // When the list has any other layout manager the visibility test is skipped and
                // the list always scrolls.
                val manager = list.layoutManager as? LinearLayoutManager
                if (manager != null &&
                    position >= manager.findFirstCompletelyVisibleItemPosition() &&
                    position <= manager.findLastCompletelyVisibleItemPosition()
                ) {
                    commentsAdapter?.startBlinkAnimation(position)
                    return@doOnPreDraw
                }
                list.smoothScrollToPosition(position)
                list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            recyclerView.removeOnScrollListener(this)
                            commentsAdapter?.startBlinkAnimation(position)
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends the emoji argument when given, otherwise the input text; blank content returns without
     * a request. Reply mode is captured before sending, which picks replyComment or addComment
     * with the same arguments.
     */
    private fun handleSendComment(emoji: String? = null) {
        var text = if (emoji.isNullOrEmpty()) {
            binding.commentInput.text?.toString().orEmpty()
        } else {
            emoji
        }
        if (text.isBlank()) {
            return
        }
        val isReplying = viewModel.selectedUserForReply.value != null
        val sendOperation = if (isReplying) viewModel::replyComment else viewModel::addComment
        // The callback can arrive after the view is gone, so it works on _binding only when that
        // is still set.
        sendOperation(text, 1, null, recommendationContext) { commentItem ->
            val currentBinding = _binding
            if (currentBinding != null) {
                // The adapter returns the inserted row's position; with no adapter the scroll
                // below falls back to row 0.
                var newPosition: Int? = commentsAdapter?.addComment(commentItem)
                currentBinding.commentInput.text?.clear()
                updateEmptyState()
                if (isReplying) {
                    // Leaving reply mode through the view model lets the reply observer hide the
                    // bar and the keyboard.
                    viewModel.selectUserForReply(null, "")
                }
                scrollToPosition(newPosition ?: 0)
            }
        }
    }

    /**
     * Pages in more comments while scrolling down once the last visible row is within three of the
     * end, no load is running and a cursor is present. With 20 rows, reaching row 17 triggers a
     * load, since 17 >= 20 - 3.
     */
    private fun setupRecyclerViewScrollListener() {
        binding.comments.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!viewModel.commentLoading && viewModel.cursor != null && totalItemCount > 0) {
                    if (lastVisibleItem >= totalItemCount - 3) {
                        viewModel.getComments()
                    }
                }
            }
        })
    }

    /**
     * Own profile opens without an id; otherwise a null id does nothing. Both paths are skipped
     * when the fragment has no context.
     */
    override fun openProfile(profileId: Int?, isSelf: Boolean?) {
        if (isSelf == true) {
            context?.let { ctx ->
                ctx.openProfile(isSelf = true)
            }
        } else {
            profileId?.let { id ->
                context?.let { it.openProfile(id) }
            }
        }
    }

    /**
     * The view model records the user and comment id, and the selectedUserForReply observer then
     * switches the input into reply mode.
     */
    override fun onReplySelected(
        user: UserModel,
        commentId: String
    ) = viewModel.selectUserForReply(user, commentId)

    /**
     * The row is removed from the adapter only through the view model callback, using the value it
     * passes back.
     */
    override fun onDeleteComment(commentId: String) =
        viewModel.deleteComment(commentId) { commentsAdapter?.deleteComment(it) }

    /**
     * Lets the adapter mark which comment is being replied to.
     */
    override val selectedCommentIdForReply: String? get() = viewModel.selectedCommentIdForReply

    override val isPostAuthor: Boolean get() = viewModel.isPostAuthor

    /**
     * Reports the USER_ID argument as the post author's id.
     */
    override val postAuthorId: Int get() = viewModel.userId

    /**
     * The id must parse as a number; toLong throws NumberFormatException otherwise.
     */
    override fun onComplaintSelected(commentId: String) {
        requireContext().showCommentComplaintView(parentFragmentManager,
            commentId.toLong()
        )
    }

    /**
     * The current adapter data goes to the view model, and the loaded replies come back with
     * startIndex, passed to the adapter as repliesCount.
     */
    override fun onSeeRepliesBtnPressed(commentId: String) {
        viewModel.getReplies(
            commentId = commentId,
            data = commentsAdapter?.getData(),
            callback = { loadedResponse, startIndex ->
                commentsAdapter?.setReplyData(
                    replies = loadedResponse,
                    repliesCount = startIndex,
                    commentId = commentId
                )
            }
        )
    }

    /**
     * Only the view model is told here; the adapter is not changed directly by this method.
     */
    override fun onHideRepliesBtnPressed(commentId: String) {
        viewModel.clearReplies(commentId)
    }

    override fun onStickerClicked(packName: String) {
        StickerBottomSheet.create(packName).show(childFragmentManager, null)
    }

    /**
     * Tapping the reply username scrolls to the replied comment; an unknown id gives -1, which
     * scrollToPosition ignores, and a missing adapter gives 0.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            binding.removeReplayInput.id -> {
                viewModel.selectUserForReply(null, "")
            }

            binding.replyUsername.id -> {
                val position = commentsAdapter?.getPositionById(viewModel.selectedCommentIdForReply) ?: 0
                scrollToPosition(position)
            }

            binding.emojiToggle.id -> onEmojiToggleClicked()
            binding.send.id -> {
                handleSendComment()
            }
            binding.close.id -> dismiss()
        }
    }

    /**
     * A locked pack opens the premium screen instead of sending. Otherwise the sticker is always
     * posted through addComment, even in reply mode, and the typed text is left untouched.
     */
    override fun onStickerSelected(sticker: StickerItem, isLockedPack: Boolean) {
        if (isLockedPack) {
            requireContext().openPremiumActivity(1)
        } else {
            viewModel.addComment(
                content = null,
                type = 2,
                stickerInfo = sticker,
                recommendationContext = recommendationContext
            ) { commentItem ->
                val currentBinding = _binding
                if (currentBinding != null) {
                    var newPosition: Int? = commentsAdapter?.addComment(commentItem)
                    scrollToPosition(newPosition ?: 0)
                    updateEmptyState()
                }
            }
        }
    }

    override fun onStickerManagementClicked() {
        StickerBottomSheet.create().show(childFragmentManager, null)
    }

    override fun openStickerSearch() {
        StickerSearchDialogFragment.show(childFragmentManager)
    }

    /**
     * Only an adapter count of exactly 0 shows the empty views; a null count, when the adapter is
     * gone, keeps the list visible.
     */
    private fun updateEmptyState() {
        val adapterItemCount = commentsAdapter?.itemCount
        if (adapterItemCount == 0) {
            with(binding) {
                comments.isVisible = false
                emptyCommentsTitle.isVisible = true
                emptyCommentsDescription.isVisible = true
            }
        } else {
            with(binding) {
                comments.isVisible = true
                emptyCommentsTitle.isVisible = false
                emptyCommentsDescription.isVisible = false
            }
        }
    }

    /**
     * Keyboard height is the root height minus the visible frame's bottom. When it exceeds 15% of
     * the root, or an attached input is open, the sheet becomes root height minus keyboard minus
     * 96dp; otherwise its height stays as it was. Example: root 2000px, visible bottom 1200 gives
     * keyboard 800, over 300, so at density 3 the sheet becomes 2000 - 800 - 288 = 912px.
     */
    private fun setupKeyboardListener(view: View, layoutParams: ViewGroup.LayoutParams) {
        val rootView = view.rootView
        keyboardLayoutRoot = rootView
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val currentBinding = _binding ?: return@OnGlobalLayoutListener
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val screenHeight = rootView.height
            val keypadHeight = screenHeight - rect.bottom
            if (keypadHeight > screenHeight * 0.15 || currentBinding.inputAwareLayout.isInputOpen) {
                val newHeight = screenHeight - keypadHeight - AndroidUtilities.newDp(
                    requireContext(),
                    96F
                )
                layoutParams.height = newHeight
                currentBinding.root.layoutParams = layoutParams
            }
        }
        keyboardLayoutListener = listener
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * The layout listener is removed only while its observer is alive, since a dead observer
     * rejects calls. The sheet callback is removed and binding and adapter are nulled before
     * super, so pending posts and callbacks see null and return.
     */
    override fun onDestroyView() {
        keyboardLayoutListener?.let { listener ->
            keyboardLayoutRoot?.viewTreeObserver
                ?.takeIf { it.isAlive }
                ?.removeOnGlobalLayoutListener(listener)
        }
        keyboardLayoutListener = null
        keyboardLayoutRoot = null
        behaviorCallback?.also { callback ->
            behavior?.removeBottomSheetCallback(callback)
        }
        behaviorCallback = null
        behavior = null
        commentsAdapter = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Shows the error background on the comment input.
     */
    private fun showCommentError() {
        // The tint is cleared so the error drawable keeps its own colors instead of being
        // recolored by the normal input tint.
        binding.commentInputLayout.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.comment_rounded_background_error
        )
        binding.commentInputLayout.backgroundTintList = null
    }

    /**
     * Restores the default background and tint on the comment input.
     */
    private fun hideCommentError() {
        binding.commentInputLayout.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.comment_rounded_background
        )
        // The normal tint is restored because showCommentError removed it.
        binding.commentInputLayout.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), R.color.comment_input_color)
        )
    }

    /**
     * Argument keys; the two recommendation keys are written only when their values are non-null,
     * which is why reading them checks for their presence.
     */
    companion object {
        private const val POST_ID = "post_id"
        private const val USER_ID = "user_id"
        private const val IS_SELF = "is_self"
        private const val REQUEST_ID = "recommendation_request_id"
        private const val PAGE_POSITION = "recommendation_page_position"

        /** Creates a comments sheet with optional recommendation attribution. */
        fun create(
            postId: Long,
            userId: Int,
            isSelf: Boolean,
            recommendationContext: RecommendationContext? = null
        ): BottomSheetDialogFragment {
            // Each sheet carries its ids in arguments rather than constructor parameters, so they
            // are available again when the system recreates the fragment.
            val bottomSheet = CommentsBottomSheet()
            val args = Bundle().apply {
                putLong(POST_ID, postId)
                putInt(USER_ID, userId)
                putBoolean(IS_SELF, isSelf)
                recommendationContext?.requestId?.let { putString(REQUEST_ID, it) }
                recommendationContext?.pagePosition?.let { putInt(PAGE_POSITION, it) }
            }
            bottomSheet.arguments = args
            return bottomSheet
        }
    }
}
