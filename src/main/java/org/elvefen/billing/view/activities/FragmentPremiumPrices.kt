/*
 * Shows the premium product list inside BuyPremiumActivity and mirrors that activity's view model.
 * Product and selection LiveData feed the adapter, and item taps go back to the view model through
 * selectProduct. The state LiveData drives a progress bar, error display and a success animation.
 * On success, runAnimation scales an icon in, then spins it, and finishes the activity 1.5 seconds
 * after the spin ends. A rules text gets two clickable spans that open the terms and privacy pages
 * in a browser.
 */
package org.elvefen.billing.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.showError
import org.elvefen.base.StateStatus
import org.elvefen.billing.adapters.PremiumAdapter
import org.elvefen.billing.viewmodel.BuyPremiumViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentPremiumPricesBinding

class FragmentPremiumPrices : Fragment() {

    private var _binding: FragmentPremiumPricesBinding? = null
    /**
     * Non-null accessor over _binding; it throws if used before onCreateView or after _binding is
     * set back to null.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: PremiumAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var viewModel: BuyPremiumViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPremiumPricesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity != null) {
            // The cast requires the host to be BuyPremiumActivity, so this fragment reads and
            // writes that activity's own view model instance rather than a separate one.
            viewModel = (requireActivity() as BuyPremiumActivity).viewModel
        }

        adapter = PremiumAdapter()

        if (context != null) {
            layoutManager = LinearLayoutManager(requireContext())
        }

        binding.items.layoutManager = layoutManager
        binding.items.adapter = adapter

        binding.toolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }

        // The tapped position is sent to the view model as an index. The highlight then comes back
        // through the selectedIndex observer, so the adapter always shows the view model's
        // selection rather than the raw tap.
        binding.items.setOnItemClickListener { _, position ->
            viewModel.selectProduct(position)
        }

        viewModel.products.observe(viewLifecycleOwner, { productDetails ->
            adapter.update(productDetails)
        })

        viewModel.selectedIndex.observe(viewLifecycleOwner, { selectedIndex ->
            adapter.setSelection(selectedIndex)
        })

        val string =
            SpannableString(ContextCompat.getString(requireContext(), R.string.link_premium_rules))

        // Both phrases must occur in the rules text: if either is missing, indexOf gives -1 and
        // setSpan throws. For example, if the terms phrase starts at index 5 and is 5 characters
        // long, the span covers 5 to 10.
        val termsStart = string.indexOf(getString(R.string.terms))
        val termsEnd = termsStart + getString(R.string.terms).length
        val privacyStart = string.indexOf(getString(R.string.privacy))
        val privacyEnd = privacyStart + getString(R.string.privacy).length

        val termsClickSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/terms")
                    )
                )
            }
        }

        val privacyClickSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/privacy")
                    )
                )
            }
        }

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the phrase out of the
        // clickable range.
        string.setSpan(termsClickSpan, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        string.setSpan(privacyClickSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.learnMore.text = string
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick, so
        // the links would not respond.
        binding.learnMore.movementMethod = LinkMovementMethod.getInstance()

        // Loading shows the progress bar and disables the root; every other status restores both
        // before Error or Success adds its own effect.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state.status == StateStatus.Loading) {
                binding.progressBar.visibility = View.VISIBLE
                binding.root.isEnabled = false
            } else {
                binding.progressBar.visibility = View.GONE
                binding.root.isEnabled = true

                if (state.status == StateStatus.Error)
                    binding.root.showError(state.error)

                if (state.status == StateStatus.Success)
                    // LiveData redelivers the latest state to a new view observer, so Success can
                    // arrive again; runAnimation guards against a second run.
                    runAnimation()
            }
        }
    }

    private fun runAnimation() {
        // The flag lives in the shared view model and is never reset here, so the animation plays
        // at most once per view model even if the view is recreated.
        if (viewModel.animating)
            return

        viewModel.animating = true

        with(binding) {
            animationIcon.visibility = View.VISIBLE
            animationBackground.visibility = View.VISIBLE

            // Scales from 10% to full size on both axes around the view's own centre (pivot 0.5 of
            // its width and height).
            val animation = ScaleAnimation(
                .1f,
                1.0f,
                .1f,
                1.0f,
                RotateAnimation.RELATIVE_TO_SELF,
                .5f,
                RotateAnimation.RELATIVE_TO_SELF,
                .5f
            )

            animation.duration = 300L
            // fillAfter keeps the icon at full size once the scale ends instead of snapping back
            // to 10%.
            animation.fillAfter = true
            animation.interpolator = DecelerateInterpolator()

            // A full 360-degree turn about the centre, also 300 ms. It starts only when the scale
            // ends, so the icon moves for 600 ms in total.
            val rotate = RotateAnimation(
                0.0f,
                360.0f,
                RotateAnimation.RELATIVE_TO_SELF,
                .5f,
                RotateAnimation.RELATIVE_TO_SELF,
                .5f
            )

            rotate.duration = 300L

            rotate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {}

                override fun onAnimationRepeat(p0: Animation?) {}

                override fun onAnimationEnd(p0: Animation?) {
                    val handler = Handler(Looper.getMainLooper())

                    // Finishes the host activity 1500 ms after the spin ends, about 2.1 s after
                    // the animation starts. requireActivity throws if the fragment is detached by
                    // then.
                    handler.postDelayed({
                        requireActivity().finish()
                    }, 1500L)
                }
            })

            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {}

                override fun onAnimationRepeat(p0: Animation?) {}

                override fun onAnimationEnd(p0: Animation?) {
                    // Starting the rotation from the scale's end callback is what runs the two
                    // animations one after the other.
                    binding.animationIcon.startAnimation(rotate)
                }
            })

            // The background animation runs at the same time as the icon's scale, not after it.
            animationBackground.playAnimation()
            animationIcon.startAnimation(animation)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, any use of binding throws, because its getter asserts non-null.
        _binding = null
    }
}
