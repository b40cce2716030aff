/*
 * Lets the user enter a local phone number and request a verification code for it, using the
 * BusinessViewModel owned by the hosting AppSettingsActivity. Each keystroke is checked, and a
 * valid entry is stored in the view model with a prefix while the send button is switched on or
 * off. A tap sends the stored number, and the view model's saveState then drives the screen:
 * Loading spins the button, Loaded moves on to code entry, and Error stops the spinner. Errors the
 * view model posts are shown once and then reset.
 */
package org.elvefen.business.contacts.views

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import org.elvefen.showError
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentAddPhoneNumberBinding
import org.thoughtcrime.securesms.util.ViewUtil

class FragmentAddNumber : Fragment() {
    private var _binding: FragmentAddPhoneNumberBinding? = null
    /**
     * Only valid between onCreateView and the view's destruction; reading it while _binding is
     * null throws.
     */
    private val binding get() = _binding!!
    private lateinit var viewModel: BusinessViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAddPhoneNumberBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if this fragment is hosted by any other activity, and sharing that
        // activity's view model lets the code screen read the same number and state.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        ViewUtil.focusAndShowKeyboard(binding.numberEditText)
        binding.send.setLabel(getString(R.string.verify))
        binding.send.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        binding.send.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.signal_colorPrimary
            )
        )
        viewModel.error
            .observe(viewLifecycleOwner) { error ->
                if (error != null) {
                    requireView().showError(error, true)
                    // Resetting to null means a later observer, such as after a rotation, does not
                    // show the same error again; the null that arrives is ignored by the check
                    // above.
                    viewModel.error.postValue(null)
                }
            }

        // Eight typed characters plus the prefix give at most eleven stored characters, e.g.
        // "12345678" becomes "99312345678".
        binding.numberEditText.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(8))
        binding.numberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val matcher = Patterns.PHONE
                if (s.isNullOrEmpty()) {
                    viewModel.setNumber(null)
                    binding.send.isEnabled = false
                } else if (matcher.matcher(s).matches()) {
                    // Local number is stored with the 993 country code prefix
                    viewModel.setNumber("993$s")
                    binding.send.isEnabled = true
                } else {
                    // Text that fails the pattern leaves the last valid number in the view model
                    // but disables sending it.
                    binding.send.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // A Loaded state left from an earlier request (e.g. on coming back from the code screen)
        // is cleared, so it does not navigate forward again at once.
        if (viewModel.saveState.value == SaveState.Loaded) viewModel.saveState.value = null
        viewModel.saveState.observe(viewLifecycleOwner) {
            when (it) {
                null -> {

                }
                SaveState.Loaded -> {
                    binding.send.cancelSpinning()
                    binding.send.isEnabled = true
                    // The button is re-enabled before navigating so it is usable again when the
                    // user comes back.
                    findNavController().navigate(R.id.action_add_number_to_enter_otp)

                }
                SaveState.Error -> {
                    binding.send.cancelSpinning()
                    // The button stays disabled until the next valid edit turns it back on.
                    binding.send.isEnabled = false
                }
                SaveState.Loading -> {
                    binding.send.setSpinning()
                }
                SaveState.Done -> {

                }
            }
        }
        binding.send.setOnClickListener {
            // The button is enabled only after a valid number was stored, so this is normally the
            // prefixed number.
            val number = viewModel.number.value
            viewModel.sendOtp(Contacts(number, null))
        }
    }
}
