/*
 * Shows the details of one guest or activity entry in a bottom sheet and lets the user pay to
 * reveal it. When the view is created, the sheet fills the avatar, the blurred name, the expiry
 * text, the relative time, the relationship label and the activity label from the parent's
 * selected guest. It picks the buy-button text from a remote-config flag and from whether the
 * user's own number starts with +993. A buy click opens a single-unlock PaymentBottomSheet, asks
 * PaymentViewModel for premium subscriptions (which uiState then turns into a premium sheet), or
 * launches BuyPremiumActivity. Payment sheets reply through child fragment results; on success the
 * sheet shows a spinner and asks ActivitiesViewModel for the unlocked item, whose LiveData redraws
 * the sheet without blur.
 */
package org.elvefen.guests.views

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.LAYER_TYPE_NONE
import android.view.View.LAYER_TYPE_SOFTWARE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Locale
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.guests.viewmodels.ActivitiesViewModel
import org.elvefen.loadGuestAvatar
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentState
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.GuestRelationType
import org.elvefen.utils.DateParser
import org.elvefen.utils.PostUtil
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.BottomSheetGuestInfoBinding
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.DateUtils

/**
 * The guest shown comes from the parent fragment, not from arguments, so the sheet must be shown
 * as a child of a fragment that implements GuestProvider.
 */
class GuestInfoBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(), OnClickListener,
    KoinComponent {
    /**
     * Injected through Koin; its uiState flow drives how the buy button looks and when the premium
     * payment sheet opens.
     */
    private val paymentViewModel: PaymentViewModel by inject()

    private var binding: BottomSheetGuestInfoBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; the flow collector and the
     * LiveData observer are bound to viewLifecycleOwner, so they stop before binding is cleared.
     */
    private val b get() = binding!!
    override val peekHeightPercentage: Float = 1f
    private var userId: Int? = null
    /**
     * Set only by the BuyPremiumActivity result and read in onDismiss, so the caller learns of the
     * purchase once the sheet has closed.
     */
    private var isPremium = false
    /**
     * Receives "guestPurchased" or "activityPurchased" from the single-payment result listener.
     */
    var onResult: ((String) -> Unit)? = null

    /**
     * Called with true from handlePremiumPurchased and from onDismiss when isPremium was set.
     */
    var onPremiumPurchased: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started; both onClick paths that open BuyPremiumActivity launch
     * through it.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing result Intent or a missing extra counts as not premium, so the sheet stays
            // open.
            val premium = result.data?.getBooleanExtra("premium", false) ?: false
            if (premium) {
                isPremium = true
                // Dismissing triggers onDismiss, which reports the purchase through
                // onPremiumPurchased because isPremium is now true.
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Returns null when the parent is missing or does not implement GuestProvider; every
     * guest-dependent step below is then skipped and the layout keeps its defaults.
     */
    private fun getGuest(): ActivitiesModel? {
        return (parentFragment as? GuestProvider)?.selectedGuest
    }

    /**
     * Replaces the lock and the buy button with a spinner while the purchased item loads; the
     * purchasedItem observer hides the spinner again.
     */
    private fun updateIsPremium() {
        b.lock.visibility = INVISIBLE
        b.loading.visibility = VISIBLE
        b.buyBtn.visibility = GONE
    }

    private val viewModel: ActivitiesViewModel by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = BottomSheetGuestInfoBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Payment sheets are shown with childFragmentManager, so their results arrive on that
        // manager; the listener is tied to the view lifecycle and is dropped with the view.
        childFragmentManager.setFragmentResultListener(
            PREMIUM_PAYMENT_RESULT_KEY, viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.getString("paymentResult") == "premiumPurchased") {
                handlePremiumPurchased()
            }
        }

        // Single-unlock sheets reply under this separate key, and the reply says whether a whole
        // guest or one activity was bought.
        childFragmentManager.setFragmentResultListener(
            SINGLE_PAYMENT_RESULT_KEY, viewLifecycleOwner
        ) { _, bundle ->
            when (bundle.getString("paymentResult")) {
                "guestPurchased" -> {
                    onResult?.invoke("guestPurchased")
                    updateIsPremium()
                    getGuest()?.let {
                        // A guest purchase is reloaded by the user's id, while an activity
                        // purchase below is reloaded by the entry's own id.
                        it.user?.id?.let { id ->
                            viewModel.loadPurchasedGuest(id)
                        }
                    }
                }

                "activityPurchased" -> {
                    onResult?.invoke("activityPurchased")
                    updateIsPremium()
                    getGuest()?.let {
                        // When the entry has no id, this returns from the whole listener, so no
                        // reload starts although onResult has fired and the spinner is already
                        // showing.
                        val id = it.id ?: return@setFragmentResultListener
                        viewModel.loadPurchasedActivity(id)
                    }
                }
            }
        }

        // The drawables are fetched once here for the activity-type branches further down.
        val downloadIcon = ContextCompat.getDrawable(
            b.root.context, R.drawable.ic_fluent_arrow_download_12_regular
        )
        val unfollowIcon = ContextCompat.getDrawable(b.root.context, R.drawable.user_minus_alt_12)
        val bookmarkIcon = ContextCompat.getDrawable(
            b.root.context, R.drawable.ic_fluent_bookmark_12_regular
        )
        ContextCompat.getDrawable(
            b.root.context, R.drawable.ic_fluent_user_plus_12_regular
        )
        val cameraIcon = ContextCompat.getDrawable(
            b.root.context, R.drawable.ic_fluent_camera_regular_12
        )
        val sendIcon = ContextCompat.getDrawable(
            b.root.context, R.drawable.ic_fluent_send_12_regular
        )


        b.hideMyActivityBtn.setOnClickListener(this)
        b.buyBtn.setOnClickListener(this)
        b.ivClose.setOnClickListener(this)

        // Collects for as long as the view lives; each state reshapes the buy button, and nothing
        // is drawn for states other than these three.
        viewLifecycleOwner.lifecycleScope.launch {
            paymentViewModel.uiState.collect { state ->
                when (state) {
                    is PaymentState.Loading -> {
                        // While loading, the button is dimmed, emptied of text and icon, and made
                        // unclickable so the request cannot be sent twice.
                        b.buyBtn.alpha = 0.5f
                        b.buyBtn.text = ""
                        b.buyBtn.icon = null
                        b.progress.visibility = VISIBLE
                        b.buyBtn.isClickable = false
                    }

                    is PaymentState.Error -> {

                        // On error the button and its text are restored, and the state is handed
                        // back to the view model through resetState.
                        b.buyBtn.alpha = 1f
                        b.progress.visibility = INVISIBLE
                        restoreBuyButtonText()
                        paymentViewModel.resetState()
                    }

                    is PaymentState.GetSubscriptions -> {

                        b.buyBtn.alpha = 1f
                        b.progress.visibility = INVISIBLE
                        // Only the first offer is used; if the subscriptions, their offers or the
                        // first offer are missing, no sheet opens but the button is still
                        // restored.
                        val subscriptions = paymentViewModel.subscriptions.value
                        subscriptions?.offers?.getOrNull(0)?.let {

                            // This sheet replies under PREMIUM_PAYMENT_RESULT_KEY, so a successful
                            // purchase ends in handlePremiumPurchased.
                            PaymentBottomSheet.create(
                                badge = R.drawable.ic_gold_67,
                                title = subscriptions.title,
                                desc = subscriptions.description,
                                price = it.totalPrice?.priceText,
                                imagePath = "",
                                paymentType = PaymentViewModel.PaymentType.Buy,
                                productId = it.id,
                                resultRequestKey = PREMIUM_PAYMENT_RESULT_KEY,
                                subscriptionKind = "premium"
                            ).show(childFragmentManager, "BOTTOM")
                        }
                        paymentViewModel.resetState()
                        restoreBuyButtonText()
                    }

                    else -> { /* Handle other states or ignore */
                    }
                }
            }
        }

        // Fires after loadPurchasedGuest or loadPurchasedActivity and redraws the sheet with the
        // unlocked data: the name is unblurred and the purchase controls are hidden.
        viewModel.purchasedItem.observe(viewLifecycleOwner) { model ->
            model?.let {
                // The name falls back in this order: contact name, then profile name, then
                // username, then the "unknown" string.
                val userName = model.contactName ?: model.user?.profileName ?: model.user?.username
                ?: getString(R.string.unknown)
                loadAvatar(model, userName)
                clearBlurEffectFromText(b.username)
                b.username.text = userName
                b.point.visibility = GONE
                b.removeTime.visibility = GONE
                b.loading.visibility = GONE
                b.lock.visibility = GONE
                // INVISIBLE rather than GONE keeps the space of the buttons, so the layout does
                // not shift after unlocking.
                b.buyBtn.visibility = INVISIBLE
                b.hideMyActivityBtn.visibility = INVISIBLE
            }
        }
        // Initial fill from the parent's selected guest; userId keeps the guest's user id.
        getGuest()?.let {
            userId = it.user?.id
            val userName =
                it.contactName ?: it.user?.profileName
                ?: it.user?.username ?: getString(R.string.unknown)
            loadAvatar(it, userName)
            // The name stays blurred until purchasedItem delivers the unlocked entry.
            applyBlurEffectToText(b.username)
            b.username.text = userName

            // Example: 30 hours gives the days plural with 30 / 24 = 1; exactly 24 hours is not
            // above 24 and shows "24" hours; 0 hours and 40 minutes shows 40 minutes; nothing left
            // shows the abbreviated zero-minutes string.
            val minutes = it.getRemainingTimeInMinutes()
            val hours = it.getRemainingTimeInHours()
            val timeText = when {
                hours > 24 -> requireContext().resources.getQuantityString(
                    R.plurals.GuestFragment_dissapear_time_days,
                    (hours / 24).toInt(), (hours / 24).toInt()
                )

                hours >= 1 -> requireContext().resources.getQuantityString(
                    R.plurals.GuestFragment_dissapear_time, hours.toInt(), hours.toInt()
                )

                minutes > 0 -> requireContext().resources.getQuantityString(
                    R.plurals.expiration_minutes, minutes.toInt(), minutes.toInt()
                )

                else -> requireContext().getString(R.string.expiration_minutes_abbreviated, 0)
            }

            b.removeTime.text = timeText


            // Activity entries are dated by createdAt, while plain profile visits (no
            // activityType) are dated by viewedAt.
            val createdAtStr = if (!it.activityType.isNullOrEmpty()) {
                it.createdAt
            } else {
                it.viewedAt
            }
            // An empty string gives empty text; a string DateParser cannot turn into milliseconds
            // gives null, and TextView shows null as empty text.
            val timeAgo = if (!createdAtStr.isNullOrEmpty() && createdAtStr.isNotEmpty()) {
                val timeInMilliSeconds = DateParser().getDateTimeInMilliseconds(createdAtStr)
                timeInMilliSeconds?.let { time ->
                    DateUtils.getBriefRelativeTimeSpanString(
                        requireContext(), Locale.getDefault(), time.toLong()
                    )
                }
            } else ""
            b.seenTime.text = timeAgo

            // Picks the relationship label and icon; see setRelationShip for which relation wins.
            setRelationShip(it.relationTypes)
            // The same three-way choice from this flag and the phone prefix is repeated in onClick
            // and restoreBuyButtonText, and all three must match so the text fits what a click
            // does.
            val premiumEnabled =
                FirebaseRemoteConfig.getInstance().getBoolean("SINGLE_PAYMENT")
            // e164 is an Optional; when it is absent the number is an empty string, which never
            // matches the prefix.
            val phoneNumberOptional = Recipient.self().e164
            val phoneNumber =
                if (phoneNumberOptional.isPresent) phoneNumberOptional.get() else ""
            val isTurkmenistanNumber =
                phoneNumberOptional.isPresent && phoneNumber.isNotEmpty() && phoneNumber.startsWith(
                    "+993"
                )

            when {
                premiumEnabled && isTurkmenistanNumber -> {
                    // Flag on and prefix matched: the text offers a single unlock at the entry's
                    // unlockPrice.
                    b.buyBtn.text = getString(R.string.open_single_guest, it.unlockPrice?.priceText)
                }

                isTurkmenistanNumber -> {
                    b.buyBtn.text = getString(R.string.open_all_for_tmt)
                }

                else -> {
                    b.buyBtn.text = getString(R.string.open_all)
                }
            }

            // activityType picks the label and icon; "all" keeps the layout defaults, and null or
            // any other value is treated as a profile visit with a visit-count badge.
            when (it.activityType) {
                "downloads" -> {
                    b.profileVisited.text =
                        getString(R.string.downloaded_your_content_1).capitalize(Locale.ROOT)
                    b.viewTypeImg.visibility = VISIBLE
                    b.viewTypeImg.setImageDrawable(downloadIcon)
                }

                "unfollowers" -> {
                    b.profileVisited.text =
                        getString(R.string.unfollowed_you_1).capitalize(Locale.ROOT)
                    b.viewTypeImg.visibility = VISIBLE
                    b.viewTypeImg.setImageDrawable(unfollowIcon)
                }

                "favorites" -> {
                    b.profileVisited.text =
                        getString(R.string.added_to_favorites_1).capitalize(Locale.ROOT)
                    b.viewTypeImg.visibility = VISIBLE
                    b.viewTypeImg.setImageDrawable(bookmarkIcon)
                }

                "shares" -> {
                    // Shares and screenshots are labelled as being about a profile only when
                    // targetType is exactly "profile"; any other target is labelled as a post.
                    if (it.targetType == "profile") {
                        b.profileVisited.text =
                            getString(R.string.shared_profile).capitalize(Locale.ROOT)
                    } else {
                        b.profileVisited.text = getString(R.string.shared_post)
                            .capitalize(Locale.ROOT)
                    }
                    b.viewTypeImg.visibility = VISIBLE
                    b.viewTypeImg.setImageDrawable(sendIcon)
                }

                "screenshots" -> {
                    if (it.targetType == "profile") {
                        b.profileVisited.text =
                            getString(R.string.screenshot_profile).capitalize(Locale.ROOT)
                    } else {
                        b.profileVisited.text =
                            getString(R.string.screenshot_post).capitalize(Locale.ROOT)
                    }
                    b.viewTypeImg.visibility = VISIBLE
                    b.viewTypeImg.setImageDrawable(cameraIcon)
                }

                "all" -> {}

                else -> {
                    b.profileVisited.text = getString(R.string.profile_visited)

                    // A non-zero count replaces the type icon with a badge formatted by
                    // PostUtil.moreHundredCount; a zero count hides the badge and leaves the icon
                    // as the layout sets it.
                    if (it.visitCount != 0) {
                        b.viewTypeImg.visibility = GONE
                        b.visitCount.visibility = VISIBLE
                        b.visitCount.text = PostUtil.moreHundredCount(it.visitCount)
                        b.visitCount.backgroundTintList = AppCompatResources.getColorStateList(
                            requireContext(), R.color.signal_colorPrimary
                        )
                    } else {
                        b.visitCount.visibility = GONE
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the view id for the three buttons registered in onViewCreated.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            // This button always opens BuyPremiumActivity, whatever the region or the flag.
            b.hideMyActivityBtn.id -> {
                val intent = Intent(requireContext(), BuyPremiumActivity::class.java).apply {
                    putExtra("purchaseSource", "guests")
                }
                activityResultLauncher.launch(intent)
            }

            // Takes the same route that set the button text: a single unlock, the premium
            // subscription sheet, or BuyPremiumActivity.
            b.buyBtn.id -> {
                val premiumEnabled =
                    FirebaseRemoteConfig.getInstance().getBoolean("SINGLE_PAYMENT")
                val phoneNumberOptional = Recipient.self().e164
                val phoneNumber =
                    if (phoneNumberOptional.isPresent) phoneNumberOptional.get() else ""
                val isTurkmenistanNumber =
                    phoneNumberOptional.isPresent && phoneNumber.isNotEmpty() && phoneNumber.startsWith(
                        "+993"
                    )

                if (premiumEnabled && isTurkmenistanNumber) {
                    getGuest()?.let { openPaymentBottomSheet(it) }
                } else if (isTurkmenistanNumber) {
                    // The subscriptions arrive through uiState, where the GetSubscriptions branch
                    // opens the premium sheet.
                    paymentViewModel.fetchSubscriptions("premium")
                } else {
                    val intent = Intent(requireContext(), BuyPremiumActivity::class.java).apply {
                        putExtra("purchaseSource", "guests")
                    }
                    activityResultLauncher.launch(intent)
                }
            }

            b.ivClose.id -> {
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Maps each known activity type to UnlockActivity with the entry id, and anything else
     * (including null) to OpenSingleGuest with the user id. A missing id returns before any sheet
     * is built, so the click does nothing. Every sheet replies under SINGLE_PAYMENT_RESULT_KEY.
     */
    private fun openPaymentBottomSheet(data: ActivitiesModel) {
        val drawableId = R.drawable.ic_guest_new_67
        val title = getString(R.string.profile_activity)
        val description = getString(R.string.profile_activity_summary)
        // The shown price is the entry's unlockPrice text placed into the single_pay string.
        val price = getString(R.string.single_pay, data.unlockPrice?.priceText)
        // Passed as imagePath; it is null in every branch here.
        val period: String? = null
        val type: PaymentViewModel.PaymentType
        val bottomSheet: PaymentBottomSheet

        when (data.activityType) {
            "favorites" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("favorites", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            "shares" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("shares", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            "screenshots" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("screenshots", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY,
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            "all" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("all", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY,
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            "unfollowers" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("unfollowers", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY,
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            "downloads" -> {
                type = PaymentViewModel.PaymentType.UnlockActivity("downloads", data.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY,
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }

            else -> {
                // A plain profile visit unlocks the whole guest, so the guest's user id is used
                // instead of the entry id.
                type = PaymentViewModel.PaymentType.OpenSingleGuest(data.user?.id ?: return)
                bottomSheet = PaymentBottomSheet.create(
                    badge = drawableId,
                    title = title,
                    desc = description,
                    price = price,
                    imagePath = period,
                    null,
                    paymentType = type,
                    resultRequestKey = SINGLE_PAYMENT_RESULT_KEY,
                )
                bottomSheet.show(childFragmentManager, "BOTTOM")
            }
        }
    }

    /**
     * Undoes the Loading look: the button becomes clickable again, gets its eye icon back, and
     * takes the same text choice made in onViewCreated.
     */
    private fun restoreBuyButtonText() {
        val premiumEnabled = FirebaseRemoteConfig.getInstance()
            .getBoolean("SINGLE_PAYMENT")
        val phoneNumberOptional = Recipient.self().e164
        val phoneNumber = if (phoneNumberOptional.isPresent) phoneNumberOptional.get() else ""
        val isTurkmenistanNumber = phoneNumberOptional.isPresent &&
                phoneNumber.isNotEmpty() && phoneNumber.startsWith("+993")
        b.buyBtn.isClickable = true
        b.buyBtn.icon = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.ic_guest_eye
        )

        when {
            premiumEnabled && isTurkmenistanNumber -> {
                // The price is read again from the parent's current guest; if there is none, the
                // price argument is null.
                b.buyBtn.text = getString(
                    R.string.open_single_guest,
                    getGuest()?.unlockPrice?.priceText
                )
            }

            isTurkmenistanNumber -> {
                b.buyBtn.text = getString(R.string.open_all_for_tmt)
            }

            else -> {
                b.buyBtn.text = getString(R.string.open_all)
            }
        }
    }

    /**
     * Both trailing flags get the negation of isUnlocked, so a locked entry passes true for both.
     */
    private fun loadAvatar(model: ActivitiesModel, userName: String) {
        b.avatar.loadGuestAvatar(
            model, userName, requireContext(), !model.isUnlocked, !model.isUnlocked
        )
    }

    /**
     * Reverses applyBlurEffectToText by removing the mask filter and dropping the software layer,
     * then redraws.
     */
    private fun clearBlurEffectFromText(textView: TextView) {
        textView.paint.maskFilter = null
        textView.setLayerType(LAYER_TYPE_NONE, null)
        textView.invalidate()
    }

    /**
     * The first matching check wins, so the order sets priority. Example: a list with
     * FROM_CONTACTS and MY_FOLLOWER shows "follows you". An empty or null list, or one with only
     * other values, shows "interested in you".
     */
    private fun setRelationShip(activityType: List<GuestRelationType>?) {
        val type = activityType ?: emptyList()
        when {
            type.isEmpty() -> {
                b.labelType.text = requireContext().getString(R.string.interested_in_you)
                setDrawable(b.labelType, R.drawable.ic_fluent_person_question_12_filled)
            }

            type.contains(GuestRelationType.MY_FOLLOWER) -> {
                b.labelType.text = requireContext().getString(R.string.follows_you)
                setDrawable(b.labelType, R.drawable.ic_fluent_person_checkmark_12_filled)
                b.labelType.visibility = VISIBLE
            }

            type.contains(GuestRelationType.MY_FOLLOWING) -> {
                b.labelType.text = requireContext().getString(R.string.following_you)
                setDrawable(b.labelType, R.drawable.ic_fluent_person_available_12_filled)
                b.labelType.visibility = VISIBLE
            }

            type.contains(GuestRelationType.FRIEND_FRIENDS) -> {
                b.labelType.text = requireContext().getString(R.string.mutual_friend)
                setDrawable(b.labelType, R.drawable.ic_fluent_people_12_filled)
                b.labelType.visibility = VISIBLE
            }

            type.contains(GuestRelationType.FROM_CONTACTS) -> {
                b.labelType.text = requireContext().getString(R.string.from_your_contacts)
                setDrawable(b.labelType, R.drawable.ic_fluent_person_12_filled)
                b.labelType.visibility = VISIBLE
            }

            type.contains(GuestRelationType.FROM_MY_REGION) -> {
                b.labelType.text = requireContext().getString(R.string.from_your_region)
                setDrawable(b.labelType, R.drawable.ic_fluent_location_12_filled)
                b.labelType.visibility = VISIBLE
            }

            else -> {
                b.labelType.text = requireContext().getString(R.string.interested_in_you)
                setDrawable(b.labelType, R.drawable.ic_fluent_person_question_12_filled)
            }
        }


    }

    /**
     * Puts the icon at the start (left) side of the text at its intrinsic size and clears the
     * other three sides.
     */
    private fun setDrawable(textView: AppCompatTextView, @DrawableRes drawableId: Int) {
        val drawable = AppCompatResources.getDrawable(requireContext(), drawableId)
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * Shared by the premium payment reply: it tells the caller, shows the spinner, then reloads
     * the entry. An empty activityType means a profile visit reloaded by user id; otherwise the
     * activity is reloaded by entry id.
     */
    private fun handlePremiumPurchased() {
        onPremiumPurchased?.invoke(true)
        updateIsPremium()
        getGuest()?.let {
            if (it.activityType.isNullOrEmpty()) {
                it.user?.id?.let { id ->
                    viewModel.loadPurchasedGuest(id)
                }
            } else {
                it.id?.let { id ->
                    viewModel.loadPurchasedActivity(id)
                }
            }
        }
    }


    /**
     * BlurMaskFilter is not drawn on hardware-accelerated layers, so the view is switched to a
     * software layer first; 15f is the blur radius in pixels.
     */
    private fun applyBlurEffectToText(textView: TextView) {
        textView.setLayerType(LAYER_TYPE_SOFTWARE, null)
        textView.paint.maskFilter = BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL)
        textView.invalidate()
    }

    /**
     * The binding is dropped so the sheet holds no views between onDestroyView and a later
     * onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This is true only after BuyPremiumActivity returned premium, so closing the sheet in any
        // other way reports nothing.
        if (isPremium) {
            onPremiumPurchased?.invoke(true)
        }
    }

    companion object {
        /**
         * Two keys let the listeners tell the premium sheet's reply from the single-unlock sheet's
         * reply.
         */
        private const val PREMIUM_PAYMENT_RESULT_KEY = "guestPremiumPaymentResult"
        private const val SINGLE_PAYMENT_RESULT_KEY = "guestSinglePaymentResult"

        /**
         * The callbacks are assigned as plain fields, not passed through fragment arguments; the
         * guest itself is read later from the parent fragment.
         */
        @JvmStatic
        fun instance(
            onResult: ((String) -> Unit)? = null, onPremium: ((Boolean) -> Unit)? = null
        ) = GuestInfoBottomSheet().apply {
            this.onResult = onResult
            onPremiumPurchased = onPremium
        }
    }
}
