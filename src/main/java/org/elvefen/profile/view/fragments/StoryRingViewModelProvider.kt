/*
 * Resolves a StoryRingViewModel through Koin, using the view-model store of a supplied owner and
 * the fragment's Koin scope.
 */
package org.elvefen.profile.view.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.elvefen.stories_v2.ring.StoryRingViewModel

class StoryRingViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: ParametersDefinition?,
) : () -> StoryRingViewModel {
    override fun invoke(): StoryRingViewModel {
        // The owner producer runs on each invoke, so the store comes from whichever owner it
        // returns at that moment.
        val owner = ownerProducer()
        val store = owner.viewModelStore
        // Extras from the caller's producer take priority. Without a producer, the fragment's
        // default creation extras are used.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        return resolveViewModel(
            StoryRingViewModel::class,
            store,
            null,
            extras,
            qualifier,
            fragment.getKoinScope(),
            parameters,
        )
    }
}
