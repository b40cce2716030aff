/*
 * Lists a contact's phone entries in a bottom sheet and places a call when a row with a phone is
 * tapped. create serialises the contact list to JSON with Gson and stores it, together with the
 * username, in the arguments; onViewCreated parses it back and fills the adapter. If CALL_PHONE is
 * already granted, a tap calls at once. Otherwise it stores the number in pendingPhone and
 * requests the permission, and the launcher's callback then calls or shows an error before
 * dismissing. pendingPhone tells the click handler whether the sheet may close yet.
 */
package org.elvefen.profile.view.bottomsheets

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.elvefen.callPhone
import org.elvefen.getHeightForBottomSheet
import org.elvefen.profile.adapters.ContactUsAdapter
import org.elvefen.regexpForPhone
import org.elvefen.request.models.Contacts
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.elvefen.base.ui.components.RecyclerListView
import org.thoughtcrime.securesms.databinding.LayoutContactUsBottomSheetBinding

class ContactUsBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    private var _binding: LayoutContactUsBottomSheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private var username: String? = null
    /**
     * Number waiting for the permission answer; it is non-null only while the request is pending.
     */
    private var pendingPhone: String? = null

    private val adapter = ContactUsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LayoutContactUsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override val peekHeightPercentage: Float = 1f

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val json = arguments?.getString(CONTACTS)
        // A missing or null username falls back to the app name.
        username = arguments?.getString(USERNAME)?: getString(R.string.app_name)

        val type: Type = object : TypeToken<List<Contacts>>() {}.type
        // Gson returns null for a null string or for the JSON text "null", which create produces
        // when contacts is null; setupRecyclerView then adds no items.
        val list = Gson().fromJson<List<Contacts>>(json,type)

        binding.username.text = username
        setupRecyclerView(list)
        val params = binding.root.layoutParams
        params.height = requireActivity().getHeightForBottomSheet(0.2f)
        binding.root.layoutParams = params

        binding.items.onItemClickListener = RecyclerListView.OnItemClickListener { adapterView, i ->
            val phone = adapter.items[i].phone
            if (phone != null) {
                // Only rows with a phone react. The number is normalised first, and the sheet
                // closes right away, unless the permission prompt is still pending.
                checkAndRequestCallPermission(requireContext().regexpForPhone(phone.toString()))
                if (pendingPhone == null) dismiss()
            }
        }
    }

    private fun setupRecyclerView(contacts: List<Contacts>?) {
        binding.items.adapter = adapter
        binding.items.layoutManager = LinearLayoutManager(requireContext())

        val dividerItemDecoration = DividerItemDecoration(
            binding.items.context,
            DividerItemDecoration.VERTICAL
        )


        AppCompatResources.getDrawable(requireContext(), R.drawable.preference_divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }

        binding.items.addItemDecoration(dividerItemDecoration)

        if (!contacts.isNullOrEmpty()) {
            adapter.addItems(contacts)
        }
    }

    /**
     * Registered as a property initializer so that it exists before the fragment is created, as
     * the Activity Result API requires. The callback clears pendingPhone in both outcomes and
     * always dismisses.
     */
    private val requestCallPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted)
            requireContext().showError( getString(R.string.permission_denied),"")
        else
            pendingPhone?.let { requireContext().callPhone(it) }
        pendingPhone = null
        dismiss()
    }

    /**
     * When the permission is granted, the call starts immediately and pendingPhone stays null, so
     * the click handler dismisses at once; otherwise the sheet stays open until the launcher
     * callback runs.
     */
    private fun checkAndRequestCallPermission(phoneNumber : String) {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED) {
            requireContext().callPhone(phoneNumber)
        } else {
            pendingPhone = phoneNumber
            requestCallPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the destroyed view is not retained; binding must not be read
        // after this.
        _binding = null
    }

    companion object {

        private const val CONTACTS = "contacts"
        private const val USERNAME = "username"

        /**
         * contacts is stored as a JSON string, and onViewCreated reads it back with a matching
         * TypeToken for List<Contacts>.
         */
        fun create(contacts: List<Contacts>? = null,username: String?): ContactUsBottomSheet {

            val json = Gson().toJson(contacts)
            val bottomSheet = ContactUsBottomSheet()
            bottomSheet.arguments = bundleOf(CONTACTS to json, USERNAME to username)
            return bottomSheet
        }
    }
}
