/*
 * Resolves a StoryRingViewModel through Koin when invoked. It takes the store from the owner
 * producer, uses the supplied creation extras or the fragment's defaults, and looks the model up
 * in the fragment's Koin scope with the optional qualifier and parameters.
 */
package org.elvefen.profile.view.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.elvefen.stories_v2.ring.StoryRingViewModel

private class StoryRingViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ViewModel {

    override fun invoke(): ViewModel {
        val viewModelStore = ownerProducer().viewModelStore
        // Extras from the producer take precedence. Without a producer, the fragment's default
        // creation extras are used.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val koinScope: Scope = fragment.getKoinScope()

        return resolveViewModel(
            StoryRingViewModel::class,
            viewModelStore,
            null,
            extras,
            qualifier,
            koinScope,
            parameters
        )
    }
}
