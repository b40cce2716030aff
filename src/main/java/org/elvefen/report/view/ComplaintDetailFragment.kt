package org.elvefen.report.view

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import org.koin.core.component.KoinComponent
import org.thoughtcrime.securesms.R

/**
 * A fragment that displays the details of a complaint and allows the user to enter an optional comment.
 *
 * This fragment is responsible for showing the specific details of a selected complaint, such as its
 * title and description. It also provides a text field for the user to add more information if needed.
 * It observes data from the shared [ComplaintViewModel] to update its UI.
 */
class ComplaintDetailFragment : Fragment(), KoinComponent {

    /**
     * This function inflates the layout for this fragment's view, this includes the complaint detail fragment's title
     * and description. It also retrieves the complaint ID from the fragment
     * arguments and uses it to load the specific complaint details from the view model.
     * It then sets up observers on the complaint details LiveData to update the UI when the data changes.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     *                 @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     *                                   The fragment should not add the view itself, but this can be used to generate the
     *                                   LayoutParams of the view.
     *
     * @param savedInstanceState This value is not used in this function.
     * @return The root view of the inflated layout, which is an instance of View.
     */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_complaint_detail, container, false)
        // A missing complaintId becomes 0 and is still passed to loadComplaintDetail.
        val id = arguments?.getInt("complaintId") ?: 0
        view.findViewById<TextInputEditText>(R.id.description_edit_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Each change pushes the whole text to the shared view model, so it always holds
                // the current comment.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    s?.let { text ->
                        getParent()?.viewModel?.extraComment = text.toString()
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        this@ComplaintDetailFragment
            .getParent()
            ?.viewModel
            ?.complaintDetail
            ?.observe(viewLifecycleOwner) { item ->
                view.findViewById<TextView>(R.id.tvComplaintTitle).text = item.name
                view.findViewById<TextView>(R.id.tvComplaintDescription).apply {
                    // Keeps the style the view already has so it can be reapplied after the HTML
                    // text is set.
                    val style: Int = this.typeface?.style ?: 0
                    // FROM_HTML_MODE_COMPACT needs API 24. Older versions use the single-argument
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.text = Html.fromHtml(item.description, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        this.text = Html.fromHtml(item.description)
                    }
                    setTypeface(this.typeface, style)
                }
            }
        // Requested after the observer is attached. The result reaches the title and description
        // through complaintDetail.
        this@ComplaintDetailFragment
            .getParent()
            ?.viewModel
            ?.loadComplaintDetail(id)
        return view

    }

    /**
     * This fragment lives inside the NavHostFragment, whose parent is the sheet. When hosted
     * elsewhere this is null, and every view model call is skipped.
     */
    private fun getParent(): ComplaintBottomSheet? {
        return (parentFragment?.parentFragment as? ComplaintBottomSheet)
    }

}
