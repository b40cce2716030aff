/*
 * Shows a bottom sheet that blocks, unblocks or reports another user, with the flow chosen by the
 * type argument. onViewCreated dismisses at once when neither a nonzero user id nor a uuid was
 * given, may start a uuid lookup, then inflates a navigation graph whose start screen matches the
 * type. A destination listener rewires the shared primary and secondary buttons for each screen. A
 * primary click builds a request for ProfileBlockUtil, and its callback drives handleResult.
 * Failure dismisses at once; success shows a check, may post a fragment result to the parent about
 * one second later, then dismisses.
 */
package org.elvefen.block.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.getKoinScope
import org.koin.core.component.KoinComponent
import org.elvefen.block.BlockEventLogger
import org.elvefen.block.ProfileBlockUtil
import org.elvefen.block.viewModel.UserReportViewModel
import org.elvefen.request.models.BlockUserParams
import org.elvefen.request.models.ReportUserRequest
import org.elvefen.request.models.UnblockUserRequest
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.BottomsheetBlockAndReportBinding
import org.thoughtcrime.securesms.util.ThemeUtil
import org.thoughtcrime.securesms.util.navigation.SafeNavigation

class BottomSheetBlockAndReport : BottomSheetDialogFragment(), KoinComponent {

    private var _b: BottomsheetBlockAndReportBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because both leave _b null.
     */
    private val b get() = _b!!

    private var uuid: String? = null
    /**
     * True while the uuid lookup for a bare user id is running. Block and unblock clicks are
     * ignored during that time.
     */
    private var uuidPending = false
    /**
     * Set only by a successful BLOCK result. onDismiss reads it to decide whether to log a cancel.
     */
    private var blockSucceeded = false
    /**
     * getInt defaults to 0, so a missing key gives 0 rather than null; null comes only from null
     * arguments. The code treats 0 as meaning no id.
     */
    private val userId: Int? by lazy { arguments?.getInt(USER_ID, 0) }
    private val type: String? by lazy { arguments?.getString(TYPE) }
    private val username: String? by lazy { arguments?.getString(USERNAME) }
    private val messages: ArrayList<String>? by lazy { arguments?.getStringArrayList(MESSAGES) }
    private lateinit var navController: NavController

    private val viewModel: UserReportViewModel = getKoinScope().get()

    /**
     * Built on first access with whatever uuid holds at that moment, or an empty string. A uuid
     * found later reaches it through updateUuid.
     */
    private val blockUtil: ProfileBlockUtil by lazy {
        ProfileBlockUtil(requireContext(), uuid ?: "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = BottomsheetBlockAndReportBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle runs before super.onCreate so the chosen dark or light rounded theme applies to
        // the dialog made later in onCreateDialog.
        setStyle(
            STYLE_NORMAL,
            if (ThemeUtil.isDarkTheme(requireContext())) R.style.Theme_Signal_RoundedBottomSheet
            else R.style.Theme_Signal_RoundedBottomSheet_Light
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog overrides cancel to swallow an IllegalStateException from the base cancel, so
        // such a cancel leaves the sheet open without crashing.
        return object : BottomSheetDialog(requireContext(), theme) {
            override fun cancel() {
                try {
                    super.cancel()
                } catch (_: IllegalStateException) {
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read here rather than lazily, because the uuid lookup below can replace it.
        uuid = arguments?.getString(UUID)
        // Example: create(BLOCK) with no ids leaves userId 0 and uuid null, so the sheet closes
        // before any screen is set up.
        if ((userId == null || userId == 0) && uuid.isNullOrEmpty()) {
            dismiss()
            return
        }

        // Expands the sheet fully on show and skips the collapsed state, so it never rests half
        // open.
        dialog?.setOnShowListener { dialog ->
            val bottomSheet = (dialog as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }

        // This only holds for a non-REPORT type with no uuid and a nonzero user id. Example: BLOCK
        // with userId 42 and no uuid starts a lookup; REPORT with the same input sends userId
        // alone.
        if (type != REPORT && uuid.isNullOrEmpty() && (userId == null || userId != 0) && userId != null) {

            // The primary button is dimmed and unclickable until a uuid arrives. Later screen
            // setup may make it clickable again, but the uuidPending guard still blocks the click.
            b.primaryBtn.isClickable = false
            b.primaryBtn.alpha = 0.5f
            uuidPending = true

            viewModel.getUUid(userId!!)

            // Acts only when the response carries a uuid. A null response keeps uuidPending true
            // and the button dimmed.
            viewModel.uuid.observe(viewLifecycleOwner) { response ->
                response?.uuid?.let { id ->
                    uuid = id
                    blockUtil.updateUuid(id)
                    uuidPending = false
                    b.primaryBtn.isClickable = true
                    b.primaryBtn.alpha = 1.0f
                }
            }
        }

        val navHostFragment = childFragmentManager.findFragmentById(b.navHostFragment.id) as NavHostFragment
        navController = navHostFragment.navController

        val inflater = navController.navInflater
        val graph = inflater.inflate(R.navigation.block_and_report_navigation)

        // Any type other than REPORT or BLOCK, including UNBLOCK or null, starts at the unblock
        // screen.
        when (type) {
            REPORT -> graph.setStartDestination(R.id.report)
            BLOCK -> graph.setStartDestination(R.id.block_user)
            else -> graph.setStartDestination(R.id.unblock)
        }
        // The fragment's own arguments become the start destination's arguments, so screens see
        // the same keys.
        navController.setGraph(graph, arguments)

        // Runs on every destination change, including a return through popBackStack, so each
        // screen resets the button texts and click listeners.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.block_user -> setupBlockUserScreen(blockUtil)
                R.id.bottom_sheet_block -> {
                    setupSendBtn()
                    setupBlockWithReportScreen(blockUtil)
                }
                R.id.report -> {
                    setupSendBtn()
                    setupReportScreen(blockUtil)
                }
                R.id.unblock -> setupUnblockScreen(blockUtil)
            }
        }
    }

    private fun setupBlockUserScreen(blockUtil: ProfileBlockUtil) {
        // Drops the reportId observer added by setupSendBtn on other screens, so a report
        // selection no longer toggles the primary button here.
        viewModel.reportId.removeObservers(viewLifecycleOwner)
        b.primaryBtn.visibility = View.VISIBLE
        b.secondaryBtn.visibility = View.VISIBLE
        b.primaryBtn.text = getString(R.string.BlockedUsersActivity__block)
        b.secondaryBtn.text = getString(R.string.block_and_report)

        b.primaryBtn.isEnabled = true
        b.primaryBtn.isClickable = true
        b.primaryBtn.alpha = if (uuidPending) 0.5f else 1f

        blockUser(blockUtil, false)

        b.secondaryBtn.setOnClickListener {
            // A sheet opened as BLOCK moves forward to the block-with-report screen and passes the
            // username. When reached from another start, this pops back instead.
            var isBlockFragment = type == BLOCK
            if (isBlockFragment) {
                SafeNavigation.safeNavigate(
                    navController,
                    R.id.action_block_user_to_bottom_sheet_block,
                    bundleOf(USERNAME to username)
                )
            } else
                navController.popBackStack()
        }
    }

    private fun setupBlockWithReportScreen(blockUtil: ProfileBlockUtil) {
        b.primaryBtn.visibility = View.VISIBLE
        b.secondaryBtn.visibility = View.VISIBLE
        b.primaryBtn.text = getString(R.string.BlockedUsersActivity__block)
        b.secondaryBtn.text = getString(R.string.PaymentsRecoveryPhraseFragment__previous)
        b.secondaryBtn.setOnClickListener { navController.popBackStack() }
        blockUser(blockUtil, true)
    }

    private fun setupReportScreen(blockUtil: ProfileBlockUtil) {
        b.primaryBtn.visibility = View.VISIBLE
        // The report screen has a single button, and setupSendBtn controls whether it is enabled.
        b.secondaryBtn.visibility = View.GONE
        b.primaryBtn.text = getString(R.string.continue_button)
        reportUser(blockUtil)
    }

    private fun setupUnblockScreen(blockUtil: ProfileBlockUtil) {
        b.primaryBtn.visibility = View.VISIBLE
        b.secondaryBtn.visibility = View.VISIBLE
        b.primaryBtn.text = getString(R.string.BlockedUsersActivity__unblock)
        b.secondaryBtn.text = getString(R.string.PaymentsRecoveryPhraseFragment__previous)
        // On the unblock screen the secondary button closes the whole sheet instead of navigating
        // back.
        b.secondaryBtn.setOnClickListener { dismissAllowingStateLoss() }
        unBlock(blockUtil)
    }

    private fun blockUser(blockUtil: ProfileBlockUtil, isReport: Boolean) {
        b.primaryBtn.setOnClickListener {
            if (uuidPending) return@setOnClickListener
            // Stops the user from dismissing the sheet mid-request; handleResult closes it later.
            isCancelable = false
            showLoading()

            // Maps 0 and an empty string to null so the request carries only identifiers that are
            // actually present.
            val userIdValue = if (userId == 0) null else userId
            val uuidValue = if (uuid.isNullOrEmpty()) null else uuid

            val blockParams = BlockUserParams(
                uuid = uuidValue,
                userId = userIdValue,
                extraComment = null,
                report = viewModel.getSelectedReportId()?.let {
                    ReportUserRequest(
                        userId = if (userId == 0) null else userId,
                        uuid = if (uuid.isNullOrEmpty()) null else uuid,
                        categoryId = it,
                        extraComment = viewModel.getExtraCommentValue().takeIf { !it.isNullOrEmpty() },
                        messages = messages.takeIf { !it.isNullOrEmpty() },
                        blockUser = true
                    )
                },
                type = "block"
            )

            // Checks isAdded in the callback, because the sheet may already be gone when the
            // request finishes.
            blockUtil.block(blockParams) { success ->
                if (!isAdded) return@block
                handleResult(
                    success = success,
                    successMessage = if (viewModel.getSelectedReportId() != null) {
                        getString(R.string.report_and_block_sended)
                    } else {
                        getString(R.string.block_sended)
                    },
                    resultType = BLOCK
                )
            }
        }
    }

    /**
     * No uuidPending guard is needed for a sheet opened as REPORT, because the uuid lookup is
     * skipped for that type.
     */
    private fun reportUser(blockUtil: ProfileBlockUtil) {
        b.primaryBtn.setOnClickListener {
            isCancelable = false
            showLoading()

            val userIdValue = if (userId == 0) null else userId
            val uuidValue = if (uuid.isNullOrEmpty()) null else uuid

            val blockParams = BlockUserParams(
                uuid = uuidValue,
                userId = userIdValue,
                report = viewModel.getSelectedReportId()?.let {
                    ReportUserRequest(
                        userId = if (userId == 0) null else userId,
                        uuid = if (uuid.isNullOrEmpty()) null else uuid,
                        categoryId = it,
                        extraComment = viewModel.getExtraCommentValue().takeIf { !it.isNullOrEmpty() },
                        messages = messages.takeIf { !it.isNullOrEmpty() },
                        blockUser = viewModel.isCheckedValue() == true
                    )
                },
                extraComment = viewModel.getExtraCommentValue().takeIf { !it.isNullOrEmpty() },
                type = if (viewModel.isCheckedValue() == true) BLOCK else REPORT
            )

            blockUtil.block(blockParams) { success ->
                if (!isAdded) return@block
                handleResult(
                    success = success,
                    successMessage = if (viewModel.isCheckedValue() == true) {
                        getString(R.string.report_and_block_sended)
                    } else {
                        getString(R.string.report_sended)
                    },
                    resultType = if (viewModel.isCheckedValue() == true) BLOCK else null
                )
            }
        }
    }

    private fun unBlock(blockUtil: ProfileBlockUtil) {
        b.primaryBtn.setOnClickListener {
            if (uuidPending) return@setOnClickListener
            isCancelable = false
            showLoading()
            val unblockUserId = if (userId == 0) null else userId
            val unblockUuid = if (uuid.isNullOrEmpty()) null else uuid

            blockUtil.unBlock(UnblockUserRequest(unblockUserId, unblockUuid)) { success ->
                if (!isAdded) return@unBlock
                // Passes the raw userId, which may be 0, so the parent's result bundle names the
                // unblocked user. No message is given, so only the check appears.
                handleResult(success, resultType = UNBLOCK, userId = userId)
            }
        }
    }

    /**
     * Hides the screen content and buttons and shows the progress bar. blockStatus is made
     * INVISIBLE rather than GONE, so it keeps its space for the message later.
     */
    private fun showLoading() {
        b.fragmentContainer.visibility = View.GONE
        b.btnContainer.visibility = View.GONE
        b.llLoading.visibility = View.VISIBLE
        b.progressBar.visibility = View.VISIBLE
        b.successCheck.visibility = View.GONE
        b.blockStatus.visibility = View.INVISIBLE
    }

    private fun handleResult(success: Boolean, successMessage: String? = null, resultType: String? = null, userId: Int? = null) {
        // Failure closes the sheet with no message and no fragment result.
        if (!success) {
            dismissSafely()
            return
        }
        if(resultType == BLOCK) {
            blockSucceeded = true
            BlockEventLogger.sendEvent("user_blocked")
        }else if(resultType == UNBLOCK) {
            BlockEventLogger.sendEvent("user_unblocked")
        }
        b.progressBar.visibility = View.GONE
        b.successCheck.visibility = View.VISIBLE
        if (successMessage != null) {
            b.blockStatus.visibility = View.VISIBLE
            b.blockStatus.text = successMessage
        }
        // Waits 1000 ms so the check and message stay visible, then posts the result and
        // dismisses. If the view is already null, nothing is scheduled.
        view?.postDelayed({
            if (!isAdded) return@postDelayed
            resultType?.let { sendResult(it, userId) }
            dismissAllowingStateLoss()
        }, 1000)
    }

    private fun dismissSafely() {
        if (isAdded) dismissAllowingStateLoss()
    }

    private fun setupSendBtn() {
        // The primary button is enabled only while a report id is selected. Example: clearing the
        // selection dims it to 0.5 and disables it.
        viewModel.reportId.observe(viewLifecycleOwner){
            val reportId = it
            val isEnable = reportId != null
            b.primaryBtn.apply {
                isEnabled = isEnable
                isClickable = isEnable
                alpha = if (isEnable) 1.0f else 0.5f
            }
        }
    }

    private fun sendResult(result: String, userId: Int? = null) {
        if (isAdded) {
            // The bundle holds the result type ("block" or "unblock") and the user id. The id is
            // null for block results, since blockUser and reportUser do not pass one.
            parentFragmentManager.setFragmentResult(RESULT, bundleOf(
                TYPE to result,
                USER_ID to userId
            ))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _b = null
        // Resets the view model's report selection when the view is torn down.
        viewModel.clearSelected()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This fires on every dismissal of a BLOCK sheet, except one after a successful block.
        if (type == BLOCK && !blockSucceeded) {
            BlockEventLogger.sendEvent("block_action_canceled")
        }
    }

    companion object {
        /**
         * The key constants serve both as argument keys and as result bundle keys. REPORT, BLOCK
         * and UNBLOCK are the accepted type values.
         */
        const val TYPE = "type"
        const val REPORT = "report"
        const val BLOCK = "block"
        const val UNBLOCK = "unblock"
        const val USERNAME = "username"
        const val USER_ID = "user_id"
        const val UUID = "uuid"
        const val MESSAGES = "messages"
        const val RESULT = "result"

        fun create(
            type: String,
            username: String? = null,
            userId: Int? = null,
            uuid: String? = null,
            messages: List<String>? = null
        ): BottomSheetBlockAndReport {
            return BottomSheetBlockAndReport().apply {
                arguments = Bundle().apply {
                    putString(TYPE, type)
                    putString(USERNAME, username)
                    // userId and uuid are stored only when non-null, so a missing userId reads
                    // back as 0.
                    userId?.let { putInt(USER_ID, it) }
                    uuid?.let { putString(UUID, it) }
                    // Copies the list into an ArrayList, because Bundle stores string lists only
                    // as ArrayList. A null list is stored as null.
                    putStringArrayList(MESSAGES, messages?.let { ArrayList(it) })
                }
            }
        }
    }
}
