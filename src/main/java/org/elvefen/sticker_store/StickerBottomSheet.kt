package org.elvefen.sticker_store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.elvefen.sticker_store.views.FragmentStickerPack
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.main.BottomSheetDragControl

/**
 * The sticker store in a sheet: the store tabs, or one pack when a pack name is given. The store's
 * lists switch the sheet's dragging off while they are scrolled away from their top.
 */
class StickerBottomSheet : FixedRoundedCornerBottomSheetDialogFragment(), BottomSheetDragControl {

    override val peekHeightPercentage: Float = 0.92f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FrameLayout(requireContext()).apply {
        id = View.generateViewId()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return
        val host = StoreNavHost()
        childFragmentManager.beginTransaction()
            .replace(view.id, host)
            .setPrimaryNavigationFragment(host)
            .commitNow()
        val navController = host.navController
        val graph = navController.navInflater.inflate(R.navigation.sticker_store_navigation)
        val packName = arguments?.getString(ARG_PACK_NAME)
        if (packName != null) {
            graph.setStartDestination(R.id.fragment_sticker_pack)
            navController.setGraph(graph, bundleOf(FragmentStickerPack.PACK_NAME to packName))
        } else {
            navController.setGraph(graph, null)
        }
    }

    override fun setSheetDraggable(enabled: Boolean) {
        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = enabled
    }

    /**
     * The store's screens ask their parent (this host) to change dragging; it passes that on to
     * the sheet.
     */
    class StoreNavHost : NavHostFragment(), BottomSheetDragControl {
        override fun setSheetDraggable(enabled: Boolean) {
            (parentFragment as? BottomSheetDragControl)?.setSheetDraggable(enabled)
        }
    }

    companion object {
        private const val ARG_PACK_NAME = "pack_name"

        fun create(packName: String? = null): StickerBottomSheet = StickerBottomSheet().apply {
            arguments = bundleOf(ARG_PACK_NAME to packName)
        }
    }
}
