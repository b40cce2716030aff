/*
 * Lets a business account edit its TikTok, Instagram, email and website contacts, using the
 * BusinessViewModel owned by the settings activity. Loaded account info is written into the text
 * fields, and each field's text watcher cleans or validates its text, stores the value to send in
 * a nullable property and refreshes the save button. Save sends those properties through
 * updateSocialMedias. The save state then drives a progress dialog and leaves the screen on
 * success, while view model errors are shown once and then cleared.
 */
package org.elvefen.business.socials

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import org.koin.core.component.KoinComponent
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.request.models.SocialContacts
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentSocialNetworksBinding
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class SocialContactsFragment : Fragment(), KoinComponent {

    private var _binding: FragmentSocialNetworksBinding? = null
    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!
    /**
     * Written only by checkButtonState.
     */
    private var shouldEnable: Boolean? = null

    /**
     * Values sent on save. Null means the field is empty; email and webSite keep their last valid
     * value while the text is invalid, but save is disabled then.
     */
    private var tikTok: String? = null
    private var instagram: String? = null
    private var email: String? = null
    private var webSite: String? = null
    private var loadingDialog: AlertDialog? = null


    private lateinit var viewModel: BusinessViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSocialNetworksBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be AppSettingsActivity or the cast throws, so this screen shares the
        // activity's view model and its state.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel

        observeViewModels()
        setupUi()
        observeErrors()

        // Sends the cleaned or validated properties, not the raw field text.
        binding.save.setOnClickListener {
            viewModel.updateSocialMedias(SocialContacts(
                webSite = webSite,
                tikTok = tikTok,
                instagram = instagram,
                email = email,
            ))
        }
    }

    private fun observeViewModels() {
        // LiveData delivers only once the view lifecycle is started, after setupUi has added the
        // watchers. Each setText here therefore also runs its watcher and fills the matching
        // property.
        viewModel.businessAccountInfo.observe(viewLifecycleOwner) { info ->
            info?.userSocialMedias?.let {
                binding.apply {
                    webSiteEditText.setText(it.webSite?.replace(Regex("^https?://"),""))
                    emailEditText.setText(it.email)
                    tiktokEditText.setText(it.tikTok)
                    instagramEditText.setText(it.instagram)
                }
            }
        }
    }

    private fun handleTextChange(editText: EditText, errorPattern: Regex, updateField: (String?) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val cleanedText = s?.toString()?.replace(errorPattern, "") ?: ""
                if (cleanedText != s.toString()) {
                    editText.setText(cleanedText)
                    editText.setSelection(cleanedText.length)
                }
                updateField(cleanedText)
                checkButtonState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }


    private fun setupUi() {

        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Loading shows a progress dialog, Done closes it and leaves the screen, and Error or
        // Loaded only close it.
        viewModel.saveState.observe(viewLifecycleOwner) { state ->
            when (state) {
                SaveState.Loading -> loadingDialog = SimpleProgressDialog.show(requireContext())
                SaveState.Done -> {
                    loadingDialog?.dismiss()
                    findNavController().popBackStack()
                }
                SaveState.Error, SaveState.Loaded -> {
                    loadingDialog?.dismiss()
                }
                null -> {}
            }
        }
        // Handle TikTok input
        handleTextChange(
            editText = binding.tiktokEditText,
            errorPattern = Regex("https://vt\\.tiktok\\.com/@|[@,/:\\\\]+|[^A-Za-z0-9._]"), // Allow alphanumeric, '_', and '.'
            updateField = { cleanedText ->
                tikTok = cleanedText?.takeIf { it.isNotEmpty() }?.let { "@$it" }
            }
        )

        // Handle Instagram input
        handleTextChange(
            editText = binding.instagramEditText,
            errorPattern = Regex("https://www\\.instagram\\.com/@|[@,/:\\\\]+|[^A-Za-z0-9._]"), // Allow alphanumeric, '_', and '.'
            updateField = { cleanedText ->
                instagram = cleanedText?.takeIf { it.isNotEmpty() }?.let { "@$it" }
            }
        )

        binding.emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val emailPattern = Patterns.EMAIL_ADDRESS
                // A valid address clears the error and is stored. Non-empty invalid text shows the
                // error and leaves email unchanged. Empty text clears both the error and the
                // value.
                if (!s.isNullOrEmpty() && emailPattern.matcher(s).matches()) {
                    binding.email.error = null
                    email = s.toString()
                }else if (!s.isNullOrEmpty() && !emailPattern.matcher(s).matches()){
                    binding.email.error = ContextCompat.getString(requireContext(),R.string.invalid_address)
                }
                else {
                    binding.email.error = null
                    email = null
                }
                checkButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.webSiteEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Accepts an optional http or https scheme, then a host with at least one dot,
                // then optional path parts made of word characters, spaces, dots, hyphens or
                // slashes. "example.com/shop" matches, and "localhost" fails for lack of a dot.
                val websitePattern = Regex("^(https?://)?([A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+)(/[/\\w .-]*)*/?$")
                if (!s.isNullOrEmpty() && websitePattern.matches(s.toString())) {
                    binding.webSite.error = null
                    // The stored site is the layout's prefix text followed by the typed address,
                    // e.g. prefix plus "example.com/shop", unless the address already has a scheme.
                    webSite = if (s.contains(Regex("^https?://"))) s.toString() else "${binding.webSite.prefixText}$s"
                }else if (!s.isNullOrEmpty() && !websitePattern.matches(s)){
                    binding.webSite.error = ContextCompat.getString(requireContext(),R.string.invalid_address)
                }
                else {
                    binding.webSite.error = null
                    webSite = null
                }
                checkButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Sets the button state before any text has been typed.
        checkButtonState()
    }


    private fun observeErrors(){
        viewModel.error.observe(viewLifecycleOwner) { e ->
            e?.let {
                requireView().showError(it, true)
                // Clearing the value stops the same error from being shown again when the observer
                // is next attached; the null this posts is ignored by let.
                viewModel.error.postValue(null)
            }
        }
    }

    fun checkButtonState() {
        // Save is enabled only when none of the four input layouts shows an error, and is dimmed
        // to half opacity otherwise.
        shouldEnable = listOf(binding.tiktok.error,binding.instagram.error,binding.email.error,binding.webSite.error).none { it != null }
        binding.save.isEnabled = shouldEnable == true
        binding.save.alpha = if (shouldEnable == true) 1f else 0.5f
    }


}
