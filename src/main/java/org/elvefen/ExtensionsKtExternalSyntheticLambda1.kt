package org.elvefen

import androidx.fragment.app.FragmentManager
import java.util.function.Consumer
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragment
import org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragmentArgs

// Synthetic lambda wrapper used by D8/R8 for Java 8 lambda desugaring.
class ExtensionsKtExternalSyntheticLambda1(val fragmentManager: FragmentManager) :
    Consumer<MultiselectForwardFragmentArgs> {
    /**
     * Passes the stored fragment manager, together with each args value, to the top-level function
     * called below (MultiselectForwardFragment.showBottomSheet).
     */
    override fun accept(args: MultiselectForwardFragmentArgs) {
        MultiselectForwardFragment.showBottomSheet(fragmentManager, args)
    }
}
