/*
 * Shows a bottom sheet with a single request button. The "requested" argument from newInstance
 * decides whether it shows the send text and is enabled, or shows the already-requested title and
 * is disabled. A click disables the button, calls onSent on the listener given by setListener, and
 * dismisses the sheet 300 ms later. The theme is picked from dark or light mode before
 * super.onCreate, and show goes through BottomSheetUtil.
 */
package org.elvefen.profile.view.bottomsheets

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.core.component.KoinComponent
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutSendRequestBottomsheetBinding
import org.thoughtcrime.securesms.util.BottomSheetUtil
import org.thoughtcrime.securesms.util.ThemeUtil

class SendRequestBottomSheet : BottomSheetDialogFragment(), KoinComponent {

    private lateinit var binding: LayoutSendRequestBottomsheetBinding

    private var listener: BottomSheetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style must be set before super.onCreate so that the dialog created later in
        // onCreateDialog uses it.
        setStyle(
            STYLE_NORMAL,
            if (ThemeUtil.isDarkTheme(requireContext())) R.style.Theme_Signal_RoundedBottomSheet
            else R.style.Theme_Signal_RoundedBottomSheet_Light
        )
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : BottomSheetDialog(requireContext(), theme) {
            /**
             * An IllegalStateException thrown while cancelling is dropped, so the cancel finishes
             * without crashing.
             */
            override fun cancel() {
                try {
                    super.cancel()
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = LayoutSendRequestBottomsheetBinding.inflate(layoutInflater)
        binding.requestButton.setOnClickListener {
            // Disabling the button first stops further taps from calling onSent again during the
            // 300 ms wait.
            binding.requestButton.isEnabled = false
            // With no listener set, nothing is reported, but the sheet still dismisses.
            listener?.onSent()
            Handler(Looper.getMainLooper()).postDelayed({
                dismiss()
            }, 300L)
        }

        // A missing argument gives null, which is not true, so the sheet falls through to the
        // enabled send state.
        if(arguments?.getBoolean("requested") == true) {
            binding.requestTitle.setText(R.string.request_already_to_message_title)
            // The button text stays at the layout default here; only the title changes.
            binding.requestButton.isEnabled = false
        } else {
            binding.requestTitle.setText(R.string.request_to_message_title)
            binding.requestButton.setText(R.string.send_request)
            binding.requestButton.isEnabled = true

        }

        return binding.root
    }

    override fun show(manager: FragmentManager, tag: String?) {
        BottomSheetUtil.show(manager, tag, this)
    }

    /**
     * The listener is held only in this field, so a sheet the framework rebuilds has none until
     * this is called again.
     */
    fun setListener(listener: BottomSheetListener) {
        this.listener = listener
    }

    interface BottomSheetListener {
        fun onSent()
    }

    companion object {
        fun newInstance(requested: Boolean): SendRequestBottomSheet {
            return SendRequestBottomSheet().apply {
                arguments = Bundle().apply {
                    putBoolean("requested", requested)
                }
            }
        }
    }
}
