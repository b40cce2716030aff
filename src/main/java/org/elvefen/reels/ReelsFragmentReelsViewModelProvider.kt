/*
 * Serves as a zero-argument producer of the ReelsViewModel. Each call reads the store of the
 * current owner, chooses creation extras and takes the Koin scope tied to the fragment. It hands
 * all of them, with the qualifier and parameters, to Koin, which reuses a model already in that
 * store or creates one.
 */
package org.elvefen.reels

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.elvefen.reels.view_model.ReelsViewModel

/**
 * Resolves the [ReelsViewModel] through Koin for the given fragment.
 */
internal class ReelsFragmentReelsViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ReelsViewModel> {

    /**
     * Returns an instance of [ReelsViewModel].
     */
    override fun invoke(): ReelsViewModel {
        val viewModelStore: ViewModelStore = ownerProducer().viewModelStore
        // A null extras producer falls back to the fragment's default extras.
        val coreExtras: CreationExtras = extrasProducer?.invoke()
            ?: fragment.defaultViewModelCreationExtras
        val viewModelScope: Scope = fragment.getKoinScope()
        // Qualifier and parameters pass through unchanged.
        return resolveViewModel(
            ReelsViewModel::class,
            viewModelStore,
            extras = coreExtras,
            qualifier = qualifier,
            scope = viewModelScope,
            parameters = parameters
        )
    }
}
