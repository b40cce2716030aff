/*
 * Builds a function that resolves a ContentRefreshViewModel through Koin when invoked. Each call
 * reads the store from ownerProducer, and the extras and Koin scope from the fragment, so nothing
 * is fixed at construction and the fragment must be usable by the time it runs.
 */
package org.elvefen.posts_v2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.elvefen.content_base.view_model.ContentRefreshViewModel

internal class PostFragmentContentRefreshViewModelLazy(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ContentRefreshViewModel {
    override fun invoke(): ContentRefreshViewModel {
        val store = ownerProducer().viewModelStore
        // A null extrasProducer falls back to the fragment's own default creation extras.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val scope: Scope = fragment.getKoinScope()
        return resolveViewModel<ContentRefreshViewModel>(
                ContentRefreshViewModel::class, store, null, extras, qualifier, scope, parameters
            )
    }
}
