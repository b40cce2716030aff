/*
 * Lists the business account's contacts from the shared BusinessViewModel and lets the user add or
 * remove them. Adding opens AddContactBottomSheet. Removing goes through the adapter's remove icon
 * to removeContact here, which asks for confirmation before updating the view model and the
 * adapter. An observer on businessAccountInfo switches the screen between an empty state and the
 * list. It also feeds new contacts to the adapter and limits the add button. setupUi must run
 * before observeViewmodel, because it saves the add button's original top constraint, which the
 * empty state removes and the list state restores.
 */
package org.elvefen.business.contacts.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.elvefen.business.contacts.adapter.AddContactsAdapter
import org.elvefen.business.contacts.adapter.OnClickListener
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.request.models.Contacts
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentAddContactsBinding

class FragmentAddContacts : Fragment(), OnClickListener {

    private var _binding: FragmentAddContactsBinding? = null
    private val binding get() = _binding!!

    private lateinit var viewModel: BusinessViewModel
    /**
     * Created with the fragment, not the view, so it keeps its list when the view is recreated.
     * Its updateContacts only appends phones it does not already hold.
     */
    private val adapter: AddContactsAdapter = AddContactsAdapter(this)

    /**
     * Holds the add button's original topToBottom constraint id, captured in setupUi so it can be
     * restored once contacts exist.
     */
    private var addPhoneTopToBottom = ConstraintLayout.LayoutParams.UNSET


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAddContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = (requireActivity() as AppSettingsActivity).viewModel

        setupUi()
        setupAdapter()

        observeViewmodel()

        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                // After the error is shown, null is posted so the same error is not shown again.
                // The null that follows is skipped by the check above.
                requireView().showError(error, true)
                viewModel.error.postValue(null)
            }
        }
    }

    private fun setupUi() {
        addPhoneTopToBottom = (binding.addPhone.layoutParams as ConstraintLayout.LayoutParams).topToBottom
        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        binding.addPhone.setOnClickListener {
            val bottomSheet = AddContactBottomSheet.create()
            bottomSheet.show(parentFragmentManager, "BOTTOM")
        }
    }

    private fun setupAdapter() {
        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
    }

    private fun observeViewmodel() {
        viewModel.businessAccountInfo.observe(viewLifecycleOwner) { info ->
            if (info?.contacts.isNullOrEmpty()) {
                val layoutParams = binding.addPhone.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET // Remove the top constraint
                binding.addPhone.layoutParams = layoutParams
                binding.addPhoneText.visibility = View.VISIBLE
                binding.recycler.visibility = View.GONE

                binding.addPhone.setOnClickListener {
                    val bottomSheet = AddContactBottomSheet.create()
                    bottomSheet.show(parentFragmentManager, "BOTTOM")
                }
            } else {
                val layoutParams = binding.addPhone.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topToBottom = addPhoneTopToBottom
                binding.addPhone.layoutParams = layoutParams
                // Only new phones are appended. For example, if the adapter holds A and B and the
                // info lists A, B and C, only C is inserted.
                adapter.updateContacts(info?.contacts ?: listOf())
                // Exactly three contacts dims the button to half opacity and disables it. Any
                // other non-empty count restores it.
                if (info?.contacts?.size == 3) {
                    binding.addPhone.alpha = 0.5F
                    binding.addPhone.isEnabled = false
                }else{
                    binding.addPhone.alpha = 1F
                    binding.addPhone.isEnabled = true
                }
                binding.addPhoneText.visibility = View.GONE
                binding.recycler.visibility = View.VISIBLE
            }
        }
    }

    /**
     * On confirmation, the contact is removed by equality from the current info and the copy is
     * posted, which runs the observer again. The view model is then told to remove a Contacts
     * built from the phone string with null as the second value. Finally the row is removed from
     * the adapter directly, because updateContacts never removes entries.
     */
    override fun removeContact(contact: Contacts) {
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.warning))
            .setMessage(getString(R.string.delete_warning))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                val newContacts =
                    viewModel.businessAccountInfo.value?.contacts?.filter { it != contact }
                val newBusinessInfo =
                    viewModel.businessAccountInfo.value?.copy(contacts = newContacts)
                viewModel.businessAccountInfo.postValue(newBusinessInfo)
                viewModel.removeContact(Contacts(contact.phone.toString(), null))
                adapter.removeContact(contact)
                dialog.dismiss()
            }
            .setNeutralButton(getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
        // The dialog's buttons only exist after show(), so the colours are applied here rather
        // than on the builder.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.signal_text_primary))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.signal_alert_primary))

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view binding is dropped here. The adapter and its list stay with the fragment.
        _binding = null
    }

}
