package org.elvefen.business.views

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import android.widget.TextView
import org.thoughtcrime.securesms.R

/**
 * The business account offer, the start of [BusinessActivity]'s graph: the title and description
 * of the business subscription the activity fetched and, for an account that already is business,
 * when its subscription ends. The activity's button goes on to the price choice.
 */
class BusinessDetailsFragment : Fragment(R.layout.fragment_business_details_business) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as BusinessActivity

        view.findViewById<MaterialToolbar>(R.id.business_details_toolbar).setNavigationOnClickListener {
            activity.finish()
        }
        val title = view.findViewById<TextView>(R.id.business_details_title)
        val description = view.findViewById<TextView>(R.id.business_details_description)
        val expires = view.findViewById<TextView>(R.id.business_details_expires)

        activity.paymentViewModel.subscriptions.observe(viewLifecycleOwner) { offer ->
            title.text = offer?.title ?: getString(R.string.link_business_title)
            description.text = offer?.description
            description.isVisible = !offer?.description.isNullOrEmpty()
        }
        activity.businessViewModel.subscriptions.observe(viewLifecycleOwner) { subscription ->
            val expireDate = subscription?.expireDate
            expires.isVisible = !expireDate.isNullOrEmpty()
            expires.text = getString(R.string.business_expires_business, expireDate)
        }
    }
}
