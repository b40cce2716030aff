/*
 * Shows a bottom sheet that describes a business profile: description, category, work schedule,
 * address, social links and a button to buy a business plan. The companion create() turns a
 * BusinessAccountInfo into JSON in the arguments, and onViewCreated parses it back, sizes the
 * sheet, sets click handlers and fills each section through the update helpers. Two shared view
 * models drive later changes: the profile's membership type enables or disables the buy button,
 * and a save error hides every business section. A purchase result comes back through the launcher
 * registered in onAttach, which refreshes the profile and rechecks the button. All view access
 * goes through binding, which exists only between onCreateView and onDestroyView.
 */
package org.elvefen.profile.view.bottomsheets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.getHeightForBottomSheet
import org.elvefen.getPaymentErrorText
import org.elvefen.isBusiness
import org.elvefen.openBuyBusiness
import org.elvefen.sendEmail
import org.elvefen.showErrorBusiness
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.business.worktimesettings.adapters.WorkTimeAdapter
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.Address
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.WorkSchedule
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.databinding.LayoutProfileBottomSheetBinding
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class LearnMoreBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(), KoinComponent {

    private var _binding: LayoutProfileBottomSheetBinding? = null

    /**
     * Koin's get() resolves both view models when the fragment object is constructed, before any
     * view exists.
     */
    private val businessViewModel: BusinessViewModel = get()
    private val myProfileViewModel: MyProfileViewModel = get()

    /**
     * One adapter and, once the view is created, one layout manager are reused by every call to
     * updateWorkSchedule, including each local-time toggle.
     */
    private val adapter = WorkTimeAdapter()
    var layoutManager:LinearLayoutManager?=null

    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks that outlive the
     * view must not reach it.
     */
    private val binding get() = _binding!!
    /**
     * Called at most once, from onDismiss, and cleared in both onDismiss and onDestroyView.
     */
    private var dismissListener: (() -> Unit)? = null

    override val peekHeightPercentage: Float = 1f

    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }
    val gson = Gson()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout using ViewBinding
        _binding = LayoutProfileBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Flipped by each click on localTime; true means the list shows times converted from UTC to
     * the device zone.
     */
    private var isLocalTimeShown = false
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The guard keeps a fragment that is attached again from registering a second launcher.
        // Registration has to happen this early because it is not allowed once the fragment is
        // started.
        if (activityResultLauncher == null) {
            activityResultLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result?.resultCode == Activity.RESULT_OK) {
                    val data: Intent? = result.data
                    // A missing extra gives false, and a null intent gives null, so only an
                    // explicit true goes on to the refresh.
                    val purchaseStatus = data?.getBooleanExtra("purchaseStatus", false)
                    if (purchaseStatus == true) {
                       val dialog = SimpleProgressDialog.showDelayed(
                            requireContext(),
                            300,
                            5000
                        )
                        // The profile refresh runs 5000 ms after the purchase result. Its callback
                        // closes the progress dialog and sets the buy button from the refreshed
                        // membership: a business membership disables it, and anything else
                        // re-enables it and shows the billing error.
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                myProfileViewModel.refreshProfile {
                                    dialog.dismiss()
                                    if (it?.membershipTypes.isBusiness()) {
                                        binding.buy.isEnabled = false
                                        binding.buy.alpha = .5f

                                    } else {
                                        binding.buy.isEnabled = true
                                        binding.buy.alpha = 1f
                                        requireContext().showErrorBusiness(
                                            ContextCompat.getString(
                                                requireContext(),
                                                R.string.billing_error_title
                                            ),
                                            requireContext().getPaymentErrorText(-10)
                                        )
                                    }
                                }

                            },
                            5000
                        )

                    }
                }

            }
        }
    }

    companion object {
        const val DATA = "data"
        const val DESC = "desc"
        const val CATEGORY = "category"

        fun create(
            data: BusinessAccountInfo? = null,
            desc: String? = null,
            category: String? = null
        ): BottomSheetDialogFragment {
            // Gson turns a null BusinessAccountInfo into the text "null", which fromJson in
            // onViewCreated reads back as null, so the data == null branch runs.
            val json = Gson().toJson(data)
            return LearnMoreBottomSheet().apply {
                arguments = bundleOf().apply {
                    putString(DATA, json)
                    putString(DESC, desc)
                    putString(CATEGORY, category)

                }
            }
        }
    }
    @SuppressLint
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val json = arguments?.getString(DATA)
        // The fallback text applies only when the argument is absent. An empty string passed to
        // create() is kept and later hides the category view.
        val categoryName = arguments?.getString(CATEGORY) ?: getString(R.string.category_not_found)
        val desc = arguments?.getString(DESC)

        val type = object : TypeToken<BusinessAccountInfo>() {}.type
        // The TypeToken tells Gson the target class. Its result is null when the arguments hold no
        // DATA entry or the stored value is "null".
        val data = gson.fromJson<BusinessAccountInfo>(json, type)
       layoutManager =LinearLayoutManager(requireContext())


        // خواندن رنگ از colors.xml
        val backgroundColor = ContextCompat.getColorStateList(
            requireContext(),
            R.color.link_color_background_secondary
        )

        // ایجاد شکل مستطیل
        val shapeDrawable = ShapeDrawable(RectShape()).apply {
            paint.color = Color.WHITE // رنگ داخلی ripple
        }

        // With no color list, the work-time header gets a null background instead of the ripple.
        val rippleDrawable = if (backgroundColor != null) {
            // ایجاد RippleDrawable
            RippleDrawable(backgroundColor, null, shapeDrawable)
        } else null

        val wc = binding.workTimeConstraint

        // تنظیم پس‌زمینه
        wc.apply {
            isClickable = true
            isFocusable = true
            background = rippleDrawable
        }
        // Observed with the view lifecycle, so the callback stops when the view is destroyed. A
        // non-business profile also gets the click listener that opens the purchase screen, while
        // a business profile only has the button dimmed and disabled.
        myProfileViewModel.myProfileData.observe(this.viewLifecycleOwner) {

            if (it?.membershipTypes.isBusiness()) {
                binding.buy.alpha = .5f
                binding.buy.isEnabled = false

            } else {
                binding.buy.alpha = 1f
                binding.buy.isEnabled = true
                binding.buy.setOnClickListener {
                    requireContext().openBuyBusiness()

                }
            }

        }

        // With no data, businessInfo is anchored below divider1 and the sheet gets 20% of the
        // screen height; otherwise it gets 60%. Both can be replaced by updateWorkSchedule, which
        // runs later and sets 40% when the schedule has no days, including when data is null.
        if (data == null) {
            val layoutParams = binding.businessInfo.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom = binding.divider1.id
            binding.businessInfo.layoutParams = layoutParams
            val heightParams = binding.root.layoutParams
            val percent = .2f
            heightParams.height = requireActivity().getHeightForBottomSheet(percent)
            binding.root.layoutParams = heightParams
        }else{
            val heightParams = binding.root.layoutParams
            val percent = .6f
            heightParams.height = requireActivity().getHeightForBottomSheet(percent)
            binding.root.layoutParams = heightParams

        }
        binding.localTime.setOnClickListener {
            isLocalTimeShown = !isLocalTimeShown
            // Each switch to local time starts again from the original UTC schedule and builds
            // copies, so data is never changed and switching back just passes the original
            // schedule. For example, a "09:00" slot becomes "12:30" on a device at UTC+3:30 and
            // returns to "09:00" on the next click.
            val newWorkSchedule = if (isLocalTimeShown) {
                val convertedWeekDays = data?.workSchedule?.weekDays?.map { day ->
                    day.copy(
                        slots = day.slots?.map { slot ->
                            slot.copy(
                                startTime = convertToLocalTime(slot.startTime.toString()),
                                endTime = convertToLocalTime(slot.endTime.toString())
                            )
                        }
                    )
                }
                data?.workSchedule?.copy(weekDays = convertedWeekDays)
            } else {
                data?.workSchedule
            }

            updateWorkSchedule(newWorkSchedule)

        }
        binding.location.setOnClickListener {
            val location = data?.address?.address
            val lat = data?.address?.geo?.latitude
            val lng = data?.address?.geo?.longitude
            openGoogleMaps(location, lat, lng)

        }


        // isVisible is read before the toggle. If the list was shown, it is now hidden, divider3
        // is attached under the header and the chevron points down; otherwise divider3 moves under
        // the list and the chevron points up.
        binding.workTimeConstraint.setOnClickListener {
            val isVisible = binding.items.isVisible
            binding.items.isVisible = !isVisible // Toggle visibility
            val layoutParams = binding.divider3.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topToBottom =
                if (isVisible) binding.workTimeConstraint.id else binding.items.id
            binding.divider3.layoutParams = layoutParams
            val iconRes =
                if (isVisible) R.drawable.ic_fluent_chevron_down_20_regular else R.drawable.ic_fluent_chevron_up_20_regular
            binding.chevron.setImageResource(iconRes)
        }

        // These run after the height was set above, so updateWorkSchedule can still change the
        // sheet height.
        updateProfileInfo(desc, categoryName)
        updateBusinessAccountInfo(data)

        observeState()

    }

    private fun openGoogleMaps(address: String?, latitude: Float?, longitude: Float?) {
        // The address and coordinates go into the URI as they are, for example "geo:1.5,2.5?q=Main
        // St". Null coordinates are written as the text "null".
        val gmmIntentUri = "geo:$latitude,$longitude?q=$address".toUri()
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Limiting the intent to the maps package makes startActivity throw when that app is
        // missing, and the catch then opens a web search for the address instead.
        mapIntent.setPackage("com.google.android.apps.maps")  // Ensure it opens in Google Maps app

        try {
            requireContext().startActivity(mapIntent)
        } catch (e: Exception) {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                "https://www.google.com/maps/search/?q=$address".toUri()
            )
            requireContext().startActivity(browserIntent)
        }
    }

    private fun updateProfileInfo(desc: String?, categoryName: String?) {
        binding.description.isVisible = !desc.isNullOrEmpty()
        binding.description.text = desc

        binding.category.isVisible = !categoryName.isNullOrEmpty()
        binding.category.text = categoryName

        // The divider stays visible when either the description or the category has text.
        binding.divider1.isVisible = !(desc.isNullOrEmpty() && categoryName.isNullOrEmpty())
    }


    /**
     * Reads an "HH:mm" text as UTC and formats it with the device zone's offset of today. A text
     * that fails to parse comes back unchanged. Because only hours and minutes are parsed, the date
     * is the epoch day, so the offset of now is set as a fixed zone rather than the zone itself,
     * whose 1970 offset may differ.
     */
    private fun convertToLocalTime(time: String): String {
        return try {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(time)
            sdf.timeZone = SimpleTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()), "local")
            sdf.format(date ?: return time)
        } catch (e: Exception) {
            e.printStackTrace()
            time
        }
    }

    private fun updateBusinessAccountInfo(data: BusinessAccountInfo?) {
        updateWorkSchedule(data?.workSchedule)
        updateAddress(data?.address)
        updateSocialMediaLinks(data?.userSocialMedias)
        // divider2 is shown when at least one of the location, website, Instagram, TikTok or mail
        // rows is visible. This is why the three update calls must run first.
        binding.divider2.isVisible = !(binding.location.isGone && binding.webSite.isGone && binding.instagram.isGone && binding.tiktok.isGone && binding.mail.isGone)
    }

    private fun observeState() {
        businessViewModel.saveState.observe(viewLifecycleOwner) {
            // Any save error hides the business sections and the buy button. This call never makes
            // them visible again.
            if (it == SaveState.Error) {
                binding.mail.isVisible = false
                binding.tiktok.isVisible = false
                binding.instagram.isVisible = false
                binding.location.isVisible = false
                binding.webSite.isVisible = false
                binding.divider1.isVisible = false
                binding.divider2.isVisible = false
                binding.workTimes.isVisible = false
                binding.workTime.isVisible = false
                binding.chevron.isVisible = false
                binding.status.isVisible = false
                binding.workTimeConstraint.isVisible = false
                binding.divider3.isVisible = false
                binding.buy.isVisible = false
                binding.businessInfo.isVisible = false
            }
        }
    }

    private fun updateWorkSchedule(workSchedule: WorkSchedule?) {
        // An "inactive" work time hides the schedule section without changing the sheet height. A
        // null or empty day list also hides it and sets the height to 40%.
        if (workSchedule?.workTime == "inactive") {
            hideWorkSchedule()
            return
        }

        if (workSchedule?.weekDays.isNullOrEmpty()) {
            hideWorkSchedule()
            val heightParams = binding.root.layoutParams
            val percent = .4f
            heightParams.height = requireActivity().getHeightForBottomSheet(percent)
            binding.root.layoutParams = heightParams

            return
        }
        binding.apply {
            items.adapter = adapter
            items.layoutManager=layoutManager

            // getDayOfWeek returns a lowercase English name, and the comparison ignores case, so a
            // day stored as "Monday" still matches. When no day matches, currentDay is null.
            val currentDay = workSchedule?.weekDays?.find { it.day.equals(getDayOfWeek(), ignoreCase = true) }

            // Only an "active" status shows open in the primary color. A null or any other status
            // shows closed in the alert color.
            status.text = if (currentDay?.status == "active") getString(R.string.open) else getString(R.string.closed)
            status.setTextColor(
                ResourcesCompat.getColor(
                    resources, if (currentDay?.status == "active") R.color.signal_colorPrimary else R.color.signal_alert_primary, null
                )
            )

            // Example: an active day with no slots shows the every-day text, while an active day
            // with 09:00–12:00 and 14:00–18:00 shows one slot per line. When no day matches, the
            // text is set to null.
            workTimes.text = when {
                currentDay?.status == "inactive" -> getString(R.string.closed)
                currentDay?.slots.isNullOrEmpty() && currentDay?.status == "active" -> getString(R.string.everyDay)
                else -> currentDay?.slots?.joinToString("\n") { "${it.startTime} - ${it.endTime}" }
            }

            // Clears the adapter's items and adds the new days, so a local-time toggle replaces
            // the old rows instead of adding to them.
            workSchedule?.weekDays?.let { weekDays ->
                adapter.items.clear()
                adapter.items.addAll(weekDays)
            }

            workSchedule?.weekDays?.size?.let { weekDays ->
                adapter.notifyItemRangeInserted(0, weekDays )


            }
        }
    }

    /**
     * Hides every part of the schedule, including the header and the local-time switch, so none of
     * them can be tapped.
     */
    private fun hideWorkSchedule() {
        binding.apply {
            items.isVisible=false
            workTime.isVisible=false
            workTimes.isVisible=false
            status.isVisible=false
            chevron.isVisible=false
            localTime.isVisible=false
            divider3.isVisible=false
            workTimeConstraint.isVisible=false
        }
    }

    private fun updateAddress(address: Address?) {
        binding.location.apply {
            // An empty or missing address hides the row and clears its text.
            isVisible = !address?.address.isNullOrEmpty()
            text = address?.address.orEmpty()
        }
    }

    private fun updateSocialMediaLinks(socialMedias: SocialContacts?) {
        if (socialMedias == null) {
            binding.apply {
                webSite.isVisible = false
                instagram.isVisible = false
                tiktok.isVisible = false
                mail.isVisible = false
            }
            return
        }

        binding.webSite.updateLink(socialMedias.webSite) { openUrl(it) }
        binding.instagram.updateLink(socialMedias.instagram) { openUrl("instagram://user?username=${it.replace("@", "")}") }
        binding.tiktok.updateLink(socialMedias.tikTok) { openUrl("https://www.tiktok.com/$it") }
        binding.mail.updateLink(socialMedias.email) { sendEmail(it) }
    }

    /**
     * The click handler uses the link that was captured when this ran. An empty link also hides
     * the view, so it cannot be clicked.
     */
    private fun TextView.updateLink(link: String?, onClickAction: (String) -> Unit) {
        isVisible = !link.isNullOrEmpty()
        text = link.orEmpty()
        setOnClickListener { link?.let(onClickAction) }
    }

    /**
     * Any failure to start the activity, such as no app handling the URI, is only logged.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendEmail(email: String) {
        // The Context extension sendEmail, not this one-argument member; the subject and body are
        // empty.
        requireContext().sendEmail(email, "", "")
    }

    private fun getDayOfWeek(): String {
        // Locale.US fixes the day names to English, whatever the device language, so they match
        // the stored day keys.
        val dayFormat = SimpleDateFormat("EEEE", Locale.US)
        val currentDate = Calendar.getInstance().time
        return dayFormat.format(currentDate).lowercase(Locale.US)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If the view is destroyed before onDismiss runs, the listener is already cleared and is
        // not called.
        dismissListener = null
        _binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The listener is cleared right after the call, so a second dismiss does not call it
        // again.
        dismissListener?.invoke()
        dismissListener = null
    }
}
