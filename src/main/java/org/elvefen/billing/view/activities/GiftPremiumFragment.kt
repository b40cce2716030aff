/*
 * Builds the screen for gifting premium to another user: a fixed list of benefit rows, a
 * horizontal strip of payment offers, and the recipient's avatar and name. Data flows in one
 * chain: onViewCreated gets the recipient's ProfileData, either from the arguments or by loading
 * it by uuid. setUserAvatar then draws the avatar, bolds the name, stores the data and asks
 * paymentViewModel for offers. Those offers come back through the subscriptions observer into the
 * adapter. Tapping an offer sends the offer, the stored recipient and the gift source on to the
 * description screen.
 */
package org.elvefen.billing.view.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.billing.adapters.GiftItemDecoration
import org.elvefen.billing.adapters.GiftPremiumAdapter
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.view.BaseListFragment
import org.elvefen.getUserAvatar
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.profile.viewmodel.ProfileViewModel
import org.elvefen.request.models.PaymentOffer
import org.elvefen.request.models.ProfileData
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.avatar.view.AvatarView
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.databinding.FragmentGiftPremiumBinding
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.navigation.SafeNavigation
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

/**
 * The layoutManager lambda goes to BaseListFragment for the benefit list. The offer strip sets its
 * own horizontal LinearLayoutManager in onViewCreated.
 */
@SuppressLint("NotifyDataSetChanged")
class GiftPremiumFragment(
    override var layoutManager: (Context) -> RecyclerView.LayoutManager = { context: Context ->
        NonScrollableLinearLayoutManager(context)
    },
) :
    BaseListFragment(layoutManager), KoinComponent, GiftPremiumAdapter.GiftPremiumItemCallBack {
    // Both view models are resolved through Koin's get() when the fragment is constructed, not
    // when its view is created.
    private val paymentViewModel: PaymentViewModel = get()
    private val profileViewModel: ProfileViewModel = get()
    // Passes this fragment as the click callback, so a tapped offer arrives in onGiftItemClicked.
    // The adapter is a field, so its items outlive a destroyed view.
    private val adapter = GiftPremiumAdapter(this)
    // Progress dialog shown only while no offers are known. It is dismissed when offers arrive,
    // when the fetch callback runs, and in onDestroyView.
    private var loading: AlertDialog? = null
    // Set by setUserAvatar and read by onGiftItemClicked. An offer tapped before any profile is
    // shown passes null as "user_data".
    private var userData : ProfileData? = null

    companion object {
        // Keys
        const val USER_PROFILE = "user_profile"
        const val USER_UUID = "user_uuid"
        const val PROFILE_DATA = "profile_data"
        const val GIFT_SOURCE = "gift_source"

        // Values
        const val CHAT = "chat"
        const val CONVERSATION_LIST = "dialog_list"
        const val SETTINGS = "settings"
        const val OTHER = "other"
    }

    // Lives from onCreateView to onDestroyView. The fetch callback checks it, so no error is drawn
    // on a view that is gone.
    private var binding: FragmentGiftPremiumBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentGiftPremiumBinding.inflate(inflater, container, false)
        return binding?.root
    }


    @SuppressLint("StringFormatInvalid")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the view is recreated while the adapter still holds offers, no dialog is shown,
        // because that data is already on screen.
        if (adapter.itemCount == 0) loading = SimpleProgressDialog.show(view.context)

        // A second binding over the same inflated view. Its views are the same objects as those in
        // binding.
        val giftBinding = FragmentGiftPremiumBinding.bind(view)
        with(giftBinding) {
            giftRecycler.adapter = adapter
            giftRecycler.layoutManager =
                LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            giftRecycler.addItemDecoration(GiftItemDecoration(view.context))

            icBack.setOnClickListener {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
        // A null result reaches the adapter as null offers. The dialog is dismissed before the
        // adapter is updated.
        paymentViewModel.subscriptions.observe(viewLifecycleOwner) {
            // Dismissal is skipped once the fragment is detached or the activity is finishing.
            if (isAdded && activity != null && !requireActivity().isFinishing) loading?.dismiss()
            adapter.update(it?.offers)
        }

        val arguments = arguments
        // Without arguments, neither the recipient nor the offers are requested.
        arguments?.let { b ->
            val userData: ProfileData? = b.getParcelable<ProfileData>(PROFILE_DATA)
            val uuid = b.getString(USER_UUID)
            // Parcelled data is used directly. Otherwise the observer is registered before
            // loadProfile, so the loaded profile is delivered to it.
            if (userData != null) {
                setUserAvatar(userData, giftBinding.avatarView, giftBinding.more)
            } else {
                profileViewModel.profileData.observe(viewLifecycleOwner) {
                    it?.let { data ->
                        setUserAvatar(data, giftBinding.avatarView, giftBinding.more)
                    }
                }
                // uuid is null when USER_UUID is absent from the arguments.
                profileViewModel.loadProfile(null, null, uuid)
            }

        }
    }

    // Rebuilt on every read. It yields six rows with empty click handlers: clickFirstPref for the
    // first, clickLastPref for the last, clickPref between them. The first four icons become null
    // when their drawable is missing.
    private val configuration: DSLConfiguration
        get() = configure {

            val firsTitle = DSLSettingsText.from(R.string.visiting)
            var firstIcon = AppCompatResources
                .getDrawable(requireContext(), R.drawable.visiting)?.let {
                    DSLSettingsIcon.from(it)
                }
            val firstDescription = DSLSettingsText.from(R.string.visiting_desc)
            this.clickFirstPref(
                onClick = { },
                title = firsTitle,
                summary = firstDescription,
                icon = firstIcon
            )


            val secondTitle = DSLSettingsText.from(R.string.ad_remove)
            val secondDescription = DSLSettingsText.from(R.string.ad_remove_desc)
            var secondIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.ad_remove)?.let { DSLSettingsIcon.from(it) }
            this.clickPref(
                onClick = { },
                title = secondTitle,
                summary = secondDescription,
                icon = secondIcon,
            )


            val thirdTitle = DSLSettingsText.from(R.string.online_status)
            val thirdDescription = DSLSettingsText.from(R.string.online_status_desc)
            var thirdIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.online)?.let { DSLSettingsIcon.from(it) }
            this.clickPref(
                onClick = { },
                title = thirdTitle,
                summary = thirdDescription,
                icon = thirdIcon,
            )

            val fourthTitle = DSLSettingsText.from(R.string.last_seen_time)
            val fourthDescription = DSLSettingsText.from(R.string.last_seen_time_desc)
            var fourthIcon = AppCompatResources.getDrawable(requireContext(), R.drawable.last_seen_time)?.let { DSLSettingsIcon.from(it) }
            this.clickPref(
                onClick = { },
                title = fourthTitle,
                summary = fourthDescription,
                icon = fourthIcon
            )

            val fifthTitle = DSLSettingsText.from(R.string.x2_limits)
            val fifthDescription = DSLSettingsText.from(R.string.x2_limits_desc)
            // The fifth and sixth icons use !!, so a missing drawable here throws instead of
            // giving a row without an icon.
            var fifthIcon: DSLSettingsIcon = DSLSettingsIcon.from(ContextCompat.getDrawable( requireContext(), R.drawable.x2)!!)
            this.clickPref(
                onClick = { },
                title = fifthTitle,
                summary = fifthDescription,
                icon = fifthIcon
            )

            val sixTitle = DSLSettingsText.from(R.string.status_premium)
            val sixDescription = DSLSettingsText.from(R.string.status_premium_desc)
            var sixIcon: DSLSettingsIcon = DSLSettingsIcon.from(
                ContextCompat.getDrawable(requireContext(), R.drawable.premium_status)!!
            )
            this.clickLastPref(
                onClick = { },
                title = sixTitle,
                summary = sixDescription,
                icon = sixIcon
            )
        }

    private fun setUserAvatar(
        userData: ProfileData,
        avatarView: AvatarView,
        more: TextView
    ) {
        // Prefers a non-empty small avatar url and falls back to the avatar field. For example, a
        // null or empty small url with a non-null avatar loads the avatar field.
        val url = userData.avatars?.small?.url.takeIf { !it.isNullOrEmpty() } ?: userData.avatar
        if (url != null) {
            // Both listener methods return true, so Glide does not set the image on the target
            // itself. Only the listener decides what the AvatarView shows.
            Glide.with(avatarView.imageView)
                .load(url)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .circleCrop()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        error: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // On a failed load, the avatar generated from the id and name is shown
                        // instead.
                        setAvatarFromId(userData, avatarView)
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        avatarView.visibility = View.VISIBLE
                        avatarView.setImage(resource)
                        return true
                    }
                })
                .into(avatarView.imageView)
        } else {
            setAvatarFromId(userData, avatarView)
        }

        // Falls back from profileName to username, then to an empty string.
        var name = userData.profileName ?: userData.username ?: ""
        val fullText = getString(R.string.gift_premium_user, name)
        val span = SpannableStringBuilder(fullText).apply {
            val strong = StyleSpan(Typeface.BOLD)
            // indexOf takes the first occurrence of the name. With a format like "Gift to %s" and
            // the name "Ann", start is 8 and end is 11, so only "Ann" is bold.
            val start = fullText.indexOf(name)
            val end = start + name.length
            // indexOf returns -1 when the formatted text does not contain the name, and then no
            // span is set.
            if (start >= 0 && end <= fullText.length) {
                setSpan(strong, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        more.setText(span)

        // Stored so that onGiftItemClicked can forward the recipient.
        this.userData = userData
        // Runs on each call of setUserAvatar, so every profileData emission fetches offers again.
        // Offers arrive through the subscriptions observer. This callback only dismisses the
        // dialog and, for a non-null message, shows an error whose action finishes the activity.
        paymentViewModel.fetchSubscriptions("premium-gift")  { message ->
            if (isAdded && activity != null && !requireActivity().isFinishing) loading?.dismiss()
            binding?.let {
                message?.let { errorText ->
                    it.root.showError(
                            errorText, true
                    ) { activity?.finish() }
                }
            }
        }
    }

    // getUserAvatar builds an image from the id and the display name, falling back from
    // profileName to username. The image is set before the view is made visible.
    private fun setAvatarFromId(userData: ProfileData, avatarView: AvatarView) {
        val avatar =
            requireContext().getUserAvatar(
                userData.id,
                userData.profileName ?: userData.username
            )
        avatarView.setImage(avatar)
        avatarView.visibility = View.VISIBLE
    }

    // Any exception from dismissing is swallowed, so both fields are still cleared.
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            loading?.dismiss()

        } catch (_: Exception) {

        }
        loading = null
        binding = null
    }

    // Fills the benefit list from configuration. This MappingAdapter is separate from the gift
    // offer adapter.
    override fun bindAdapter(adapter: MappingAdapter) {
        adapter.submitList(configuration.toMappingModelList())
    }
    override fun onGiftItemClicked(paymentOffer: PaymentOffer?) {
        // Forwards the tapped offer, the recipient and this fragment's own GIFT_SOURCE argument,
        // which is null when it was never given.
        val bundle = Bundle().apply {
            putParcelable("gift_DATA", paymentOffer)
            putParcelable("user_data", userData)
            putString(GIFT_SOURCE, arguments?.getString(GIFT_SOURCE))
        }
        val navController = findNavController()
        navController.run {
            // The destination receives the bundle built above through SafeNavigation.
            SafeNavigation.safeNavigate(this, R.id.action_gift_premium_fragment_to_gift_premium_description_fragment, bundle)
        }
	   }
    }
