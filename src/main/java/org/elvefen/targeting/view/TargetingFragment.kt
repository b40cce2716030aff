/*
 * Builds a screen that lists seven promotion goals for a post as tappable rows separated by
 * dividers, and loads the post's image from a URL passed in the fragment arguments. When a row is
 * tapped, the fragment navigates onward and stores a TargetDetails (type code, post id, title,
 * description) in the view model. The one exception is the open-profile row when the view model
 * reports no audience: it sends the user to create one instead. onViewCreated asks the view model
 * to check audiences before any row can be tapped, and bindAdapter fills the list from
 * getConfiguration.
 */
package org.elvefen.targeting.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.view.BaseListFragment
import org.elvefen.targeting.data.TargetDetails
import org.elvefen.targeting.viewModel.TargetingFragmentViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.databinding.FragmentTargetingBinding
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.navigation.safeNavigate

/**
 * The layout manager is a factory taking a Context and is handed to BaseListFragment; by default
 * it yields a NonScrollableLinearLayoutManager.
 */
class TargetingFragment(
  override var layoutManager: (Context) -> RecyclerView.LayoutManager =
    { context -> NonScrollableLinearLayoutManager(context) }
) : BaseListFragment(layoutManager), KoinComponent {

  // The string constants are argument keys, both read from this fragment's arguments and written
  // into bundles for the next screen; the integers are the goal codes stored in
  // TargetDetails.type.
  companion object {
    const val TARGET = "target_type"
    const val EDIT = "edit"
    /**
     * The key is sent as true to the new-audience screen when the open-profile row finds no
     * audience.
     */
    const val NEW = "new"
    const val POST_ID = "postId"
    const val USERNAME = "username"
    const val TARGET_DESCRIPTION = "target_description"

    const val POST_IMAGE = "post_image"

    /**
     * Each row passes exactly one of these codes, from 1 for open profile through 7 for external
     * URL.
     */
    const val OPEN_PROFILE = 1
    const val MORE_FOLLOWERS = 2
    const val SEND_MESSAGE = 3
    const val CALL_MOBILE = 4
    const val APP_PROMOTION = 5
    const val PROMOTION_OF_GOODS_AND_SERVICES = 6
    const val EXTERNAL_URL = 7
  }

  // Holds the view binding only between onCreateView and onDestroyView; reading binding outside
  // that window throws, because of the !! in the getter.
  private var _binding: FragmentTargetingBinding? = null
  private val binding get() = _binding!!
  // The view model is resolved through Koin when the fragment object is constructed, not when its
  // view is created.
  private val viewModel: TargetingFragmentViewModel = get()
  private var loading: AlertDialog? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Passing false for attachToParent leaves the fragment machinery to attach the returned root
    // view to the container.
    _binding = FragmentTargetingBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.apply {

      toolbar.toolbar.apply {
        title = getString(R.string.promotion_header)
        setNavigationOnClickListener {
          activity?.onBackPressedDispatcher?.onBackPressed()
        }
      }

      // Runs on every view creation; the open-profile click later reads the outcome through
      // hasAudience.value.
      viewModel.checkAudiences()

      // The image URL is optional; when it is null or empty, no load is started and the image view
      // keeps whatever its layout defines.
      val postImage: String? = arguments?.getString(POST_IMAGE)

      if (!postImage.isNullOrEmpty()) {
        // Glide loads the image with 16-pixel rounded corners and no crossfade, and shows the same
        // placeholder drawable for both a null model and a failed load. DiskCacheStrategy.ALL
        // caches both the source and the transformed result, and CENTER_INSIDE downsampling keeps
        // the whole image within the view bounds.
        Glide.with(requireContext())
          .load(postImage)
          .dontAnimate()
          .transform(RoundedCorners(16))
          .fallback(R.drawable.ic_fluent_image_48_regular_1)
          .error(R.drawable.ic_fluent_image_48_regular_1)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .downsample(DownsampleStrategy.CENTER_INSIDE)
          .into(binding.postImage)
      }
    }
  }

  // Each call builds a fresh row list from getConfiguration, so the summaries pick up the current
  // username argument.
  override fun bindAdapter(adapter: MappingAdapter) {
    adapter.submitList(getConfiguration().toMappingModelList())
  }

  // Evaluated on first access, which happens inside a click handler. It yields null when the
  // fragment has no arguments, and 0 when the arguments exist but lack the key, because
  // Bundle.getLong defaults to 0.
  private val postId by lazy {
    arguments?.getLong(POST_ID)
  }

  // The username is only interpolated into the open-profile summary and description; if it is
  // missing, formatting writes the text null in its place.
  private fun getConfiguration(): DSLConfiguration {
    val username = arguments?.getString(USERNAME)

    // Rows are emitted in order, each followed by a divider with 10 units of top and bottom
    // padding, the last one included.
    return configure {
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.openprofile)),
        summary = DSLSettingsText.from(getString(R.string.open_profile_message, username)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_person_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          if (viewModel.hasAudience.value == false) {
            // Only an explicit false takes this branch, and it records no TargetDetails, so the
            // chosen goal is not kept when the user goes off to create an audience.
            findNavController().safeNavigate(
              R.id.action_targeting_fragment_to_new_audience_fragment,
              bundleOf(NEW to true)
            )
          } else {
            // Reached both when an audience exists and when hasAudience is still null because the
            // check has not finished. The details are set after the navigate call returns.
            findNavController().safeNavigate(R.id.action_targeting_fragment_to_select_audience_fragment)
            val targetTitle = getString(R.string.openprofile)
            val targetDescription = getString(R.string.open_profile_message, username)

            viewModel.setTargetingDetails(
              TargetDetails(
                type = OPEN_PROFILE,
                postId = postId,
                target = targetTitle,
                description = targetDescription
              )
            )
          }
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // Unlike open profile, this row skips the audience check and always goes to audience
      // selection.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.more_followers)),
        summary = DSLSettingsText.from(getString(R.string.more_followers_message)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_people_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(R.id.action_targeting_fragment_to_select_audience_fragment)
          val targetTitle = getString(R.string.more_followers)
          val targetDescription = getString(R.string.more_followers_message)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = MORE_FOLLOWERS,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // Same flow as more followers, with SEND_MESSAGE as the stored type and no extra navigation
      // arguments.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.send_message)),
        summary = DSLSettingsText.from(getString(R.string.send_message_desc)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_chat_empty_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(R.id.action_targeting_fragment_to_select_audience_fragment)
          val targetTitle = getString(R.string.send_message)
          val targetDescription = getString(R.string.send_message_desc)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = SEND_MESSAGE,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // Besides setting the view model details, this row also passes the title and description to
      // the audience screen as TARGET and TARGET_DESCRIPTION arguments.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.call_to_mobile)),
        summary = DSLSettingsText.from(getString(R.string.call_to_mobile_message)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_call_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(
            R.id.action_targeting_fragment_to_select_audience_fragment,
            bundleOf(
              TARGET to getString(R.string.call_to_mobile),
              TARGET_DESCRIPTION to getString(R.string.call_to_mobile_message)
            )
          )
          val targetTitle = getString(R.string.call_to_mobile)
          val targetDescription = getString(R.string.call_to_mobile_message)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = CALL_MOBILE,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // App promotion goes to the URL screen rather than audience selection. Its summary is built
      // from the resource id directly, whereas the other rows resolve the string with getString
      // first.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.app_advertise)),
        summary = DSLSettingsText.from(R.string.app_advertise_message),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_megaphone_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(
            R.id.action_targeting_fragment_to_url_fragment,
            bundleOf(
              TARGET to getString(R.string.app_advertise),
              TARGET_DESCRIPTION to getString(R.string.app_advertise_message)
            )
          )
          val targetTitle = getString(R.string.app_advertise)
          val targetDescription = getString(R.string.app_advertise_message)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = APP_PROMOTION,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // The speed-up strings are paired with the PROMOTION_OF_GOODS_AND_SERVICES code (6), so the
      // stored type and the displayed label differ in name.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.speed_up)),
        summary = DSLSettingsText.from(getString(R.string.speed_up_message)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_fire_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(
            R.id.action_targeting_fragment_to_url_fragment,
            bundleOf(
              TARGET to getString(R.string.speed_up),
              TARGET_DESCRIPTION to getString(R.string.speed_up_message)
            )
          )
          val targetTitle = getString(R.string.speed_up)
          val targetDescription = getString(R.string.speed_up_message)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = PROMOTION_OF_GOODS_AND_SERVICES,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )

      // External URL is the third row routed to the URL screen, with the same argument keys as app
      // promotion and speed-up.
      clickSinglePref(
        title = DSLSettingsText.from(getString(R.string.redirect_link)),
        summary = DSLSettingsText.from(getString(R.string.redirect_link_message)),
        icon = DSLSettingsIcon.from(R.drawable.ic_fluent_link_24_regular),
        endIcon = DSLSettingsIcon.from(
          R.drawable.ic_fluent_chevron_right_20_filled,
          R.color.signal_colorSurfaceVariant_32_no_alpha
        ),
        onClick = {
          findNavController().safeNavigate(
            R.id.action_targeting_fragment_to_url_fragment,
            bundleOf(
              TARGET to getString(R.string.redirect_link),
              TARGET_DESCRIPTION to getString(R.string.redirect_link_message)
            )
          )
          val targetTitle = getString(R.string.redirect_link)
          val targetDescription = getString(R.string.redirect_link_message)

          viewModel.setTargetingDetails(
            TargetDetails(
              type = EXTERNAL_URL,
              postId = postId,
              target = targetTitle,
              description = targetDescription
            )
          )
        }
      )

      // Closing divider after the last row, matching the divider that follows every other row.
      dividerPref(
        paddingBottom = 10,
        paddingTop = 10
      )
    }
  }

  // Clearing the binding after super.onDestroyView releases the view hierarchy while the fragment
  // instance may live on in the back stack; a later onCreateView inflates a new one.
  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

}
