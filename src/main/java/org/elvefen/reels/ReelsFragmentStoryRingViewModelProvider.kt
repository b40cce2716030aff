/*
 * Acts as a zero-argument producer of the StoryRingViewModel. On each call it gathers the owner's
 * view model store, creation extras and the fragment's Koin scope. It passes them, with the
 * qualifier and parameters, to Koin, which returns the model kept in that store or creates it
 * there.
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
import org.elvefen.stories_v2.ring.StoryRingViewModel

/**
 * Resolves the [StoryRingViewModel] through Koin for the given fragment.
 */
internal class ReelsFragmentStoryRingViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<StoryRingViewModel> {

    /**
     * Returns an instance of [StoryRingViewModel].
     */
    override fun invoke(): StoryRingViewModel {
        // Calling the owner producer here, not at construction, lets the owner be chosen when the
        // model is first needed.
        val viewModelStore: ViewModelStore = ownerProducer().viewModelStore
        val coreExtras: CreationExtras = extrasProducer?.invoke()
            ?: fragment.defaultViewModelCreationExtras
        val viewModelScope: Scope = fragment.getKoinScope()
        return resolveViewModel(
            StoryRingViewModel::class,
            viewModelStore,
            extras = coreExtras,
            qualifier = qualifier,
            scope = viewModelScope,
            parameters = parameters
        )
    }
}
