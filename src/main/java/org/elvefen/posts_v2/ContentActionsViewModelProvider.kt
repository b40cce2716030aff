package org.elvefen.posts_v2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.elvefen.content_base.bottomsheet.more_actions.ContentActionsViewModel

/**
 * Resolves [ContentActionsViewModel] through Koin from the store of the
 * owner returned by [ownerProducer], falling back to the fragment's
 * default creation extras when no extras are supplied.
 */
class ContentActionsViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> androidx.lifecycle.ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ViewModel {
    /**
     * ownerProducer runs on each invocation, so with RequireActivity the model lives in the
     * activity's store. When no extras producer is given, the defaults are read from the fragment,
     * even when the owner is the activity.
     */
    override fun invoke(): ViewModel =
        resolveViewModel(
            ContentActionsViewModel::class,
            ownerProducer().viewModelStore,
            null,
            extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
            qualifier,
            fragment.getKoinScope(),
            parameters,
        )
}
