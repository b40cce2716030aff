/*
 * Lets the user edit a business address as text and optionally attach a map location picked in a
 * separate activity. A picked place posts an Address with coordinates to the shared view model's
 * geolocation and draws a map thumbnail. Existing account data from the view model fills in the
 * text, switch and thumbnail. The action button sends the address to the view model, and the
 * fragment reacts to its save state. Location permission is requested before the picker opens.
 */
package org.elvefen.business.address.views

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import org.elvefen.showError
import org.elvefen.base.ui.components.CustomRoundedCornersTransformation
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.request.models.Address
import org.elvefen.request.models.Geolocation
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.FragmentAddAddressBinding
import org.thoughtcrime.securesms.maps.AddressData
import org.thoughtcrime.securesms.maps.PlacePickerActivity
import org.thoughtcrime.securesms.permissions.Permissions
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class FragmentAddAddress : Fragment() {

    private var _binding: FragmentAddAddressBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window _binding is null and
     * this throws.
     */
    private val binding get() = _binding!!
    /**
     * Last known coordinates, handed to the place picker as its starting point. They are set
     * either from a pick or from loaded account data, where a missing geo becomes 0.0.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    private lateinit var viewModel: BusinessViewModel
    private var address: String? = null
    private var loadingDialog: AlertDialog? = null

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the
     * Activity Result API requires. A result that is not OK, or has no data, is ignored.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { data ->
                    val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        data.getParcelableExtra("ADDRESS", AddressData::class.java)
                    } else {
                        data.getParcelableExtra<AddressData>("ADDRESS")
                    }
                    // Coordinates are stored even when the extra is missing, so both can become
                    // null here.
                    latitude = address?.latitude
                    longitude = address?.longitude
                    address?.let {
                        updateAddress(it)
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentAddAddressBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun setupUi() {
        // Unchecking also clears geo on the current geolocation value in place, without posting a
        // new value.
        binding.showInMap.setOnCheckedChangeListener { _, isChecked ->
            binding.mapThumbnailImageView.visibility = if (isChecked) View.VISIBLE else View.GONE
            if (!isChecked) {
                viewModel.geolocation.value?.geo = null
            }
        }
        // CompoundButton toggles and runs the check listener before this click listener. A visible
        // thumbnail here therefore means the switch was just turned on.
        binding.showInMap.setOnClickListener {
            if (binding.mapThumbnailImageView.visibility == View.VISIBLE)
                requestPermissions()
        }
        // Setup click listener for back button
        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
        binding.addressEditText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Kept in sync so the save button reads the latest typed text.
                address = editable.toString()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shares the host activity's view model. Any host other than AppSettingsActivity fails
        // this cast.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        observeViewModels()
        setupUi()
        handleState()
        binding.action.setOnClickListener {
            val geolocation = viewModel.geolocation.value
            // Saves when no location is attached, or when the address text is non-empty. With a
            // location but empty text, the click does nothing.
            if (geolocation?.geo == null || !address.isNullOrEmpty()) {
                viewModel.updateAddress(Address(address, geolocation?.geo))
            } else return@setOnClickListener
        }
    }

    /**
     * setText below also refreshes address through the text watcher. postValue delivers the pick
     * to observers on the main thread.
     */
    private fun updateAddress(addressData: AddressData){
        val latitude = addressData.latitude
        val longitude = addressData.longitude
        address = addressData.address

        // publish the picked address and location
        viewModel.geolocation.postValue(
            Address(
                address,
                Geolocation(
                    latitude.toFloat(),
                    longitude.toFloat()
                )
            )
        )

        binding.addressEditText.setText(address)

        // An exact 0.0, 0.0 pair counts as no location and hides the thumbnail instead of drawing
        // a map.
        if (latitude == 0.0 && longitude == 0.0) {
            binding.mapThumbnailImageView.visibility = View.GONE
        } else {
            displayMapThumbnail(latitude, longitude)
        }
    }

    private fun displayMapThumbnail(latitude: Double?, longitude: Double?) {
        val mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=$latitude,$longitude&zoom=12&size=500x500&maptype=roadmap&markers=color:blue%7C$latitude,$longitude&key=YOUR_API_KEY"
        // Loads the static map image with a center crop plus the custom corner transformation. It
        // is cached on disk, so a repeated load of the same coordinates can reuse it.
        Glide.with(this)
            .load(mapUrl)
            .transform(CenterCrop(), CustomRoundedCornersTransformation(0f, 0f, 16f, 16f))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .downsample(DownsampleStrategy.CENTER_INSIDE)
            .into(binding.mapThumbnailImageView)
        binding.mapThumbnailImageView.visibility = View.VISIBLE
        // Change the background resource
        binding.showInMap.background = AppCompatResources.getDrawable(
            requireContext(),
            R.drawable.dsl_preference_item_background_top
        )
        // Tapping the thumbnail goes through the permission request again and reopens the picker
        // at the stored coordinates.
        binding.mapThumbnailImageView.setOnClickListener {
            requestPermissions()
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the Permissions helper, so the onAllGranted callback from
        // requestPermissions can run.
        Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    private fun handleState() {
        viewModel.saveState.observe(viewLifecycleOwner) {
            when (it) {
                SaveState.Loading -> {
                    // Each Loading state opens a new dialog, and only the latest reference is kept
                    // for dismissal.
                    loadingDialog = SimpleProgressDialog.show(requireContext())
                }

                SaveState.Done -> {
                    loadingDialog?.dismiss()
                    // The screen is left only on Done, so after an error the user stays and can
                    // retry.
                    findNavController().popBackStack()
                }
                SaveState.Error -> {
                    loadingDialog?.dismiss()
                    requireContext().showError(
                        getString(R.string.error_when_set_address),
                        getString(R.string.try_again)
                    )
                }
                SaveState.Loaded -> {

                }

                null -> {}
            }
            // reset the handled state; skipping when already null avoids re-posting forever
            if (it != null) {
                viewModel.saveState.postValue(null)
            }
        }
    }

    private fun observeViewModels(){
        viewModel.businessAccountInfo.observe(viewLifecycleOwner){
            it?.address?.let {
                binding.addressEditText.setText(it.address)
                // Missing geo or coordinates default to 0.0 and fall into the no-location branch.
                // For example, geo null gives 0.0, 0.0 and an unchecked switch.
                val latitude = it.geo?.latitude?.toDouble() ?: 0.0
                val longitude = it.geo?.longitude?.toDouble() ?: 0.0
                if ((latitude == 0.0 && longitude == 0.0)){
                    binding.showInMap.isChecked = false
                    binding.mapThumbnailImageView.visibility = View.GONE
                }else{
                    binding.showInMap.isChecked = true
                    binding.mapThumbnailImageView.visibility = View.VISIBLE
                    displayMapThumbnail(latitude, longitude)
                }
                this.latitude = latitude
                this.longitude = longitude
            }
        }
    }

    private fun requestPermissions(){
        // Asks for fine and coarse location, with the given message for a permanent denial. The
        // picker opens only from onAllGranted.
        Permissions.with(this@FragmentAddAddress)
            .request("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
            .ifNecessary()
            .withPermanentDenialDialog(resources.getString(R.string.AttachmentManager_signal_requires_location_information_in_order_to_attach_a_location))
            .onAllGranted {
                activityResultLauncher.launch(
                    Intent(requireContext(), PlacePickerActivity::class.java).apply {
                        // These may still be null when nothing was loaded or picked.
                        putExtra("longitude", longitude)
                        putExtra("latitude", latitude)
                    }
                )
            }
            .execute()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold the destroyed view hierarchy while it
        // sits on the back stack.
        _binding = null
    }
}
