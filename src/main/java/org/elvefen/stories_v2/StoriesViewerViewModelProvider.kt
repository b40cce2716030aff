/*
 * Builds the StoriesViewerViewModel through Koin on each invocation, taking the store from the
 * owner the producer yields, so sharing the ViewModel with another screen only needs a different
 * owner producer.
 */
package org.elvefen.stories_v2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.elvefen.stories_v2.viewmodel.StoriesViewerViewModel

/**
 * Resolves the [StoriesViewerViewModel] on demand: owner → viewModelStore → extras →
 * Koin scope → resolveViewModel.
 */
private class StoriesViewerViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras?)?,
    private val parameters: ParametersDefinition?,
) : kotlin.jvm.functions.Function0<androidx.lifecycle.ViewModel> {
    /**
     * The owner producer runs on every call, so a new owner returned later is honoured rather than
     * cached here.
     */
    override fun invoke(): androidx.lifecycle.ViewModel {
        val owner = ownerProducer()
        val store = owner.viewModelStore
        // Falls back to the fragment's default creation extras when no extras producer is given or
        // it yields null.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val scope: org.koin.core.scope.Scope = fragment.getKoinScope()
        // The key argument is null, and qualifier and parameters are forwarded as given.
        return org.koin.androidx.viewmodel.resolveViewModel(
            StoriesViewerViewModel::class, store, null, extras, qualifier, scope, parameters,
        )
    }
}
