/*
 * Resolves the fragment's PostViewModel through Koin each time the function is invoked. The
 * ViewModel store comes from ownerProducer, the scope from the fragment's Koin scope, and the
 * extras from extrasProducer when one is given.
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
import org.elvefen.posts_v2.view_model.PostViewModel

// for posts view model
internal class PostFragmentPostViewModelLazy(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> PostViewModel {
    override fun invoke(): PostViewModel {
        // ownerProducer is called anew on each invoke, so the owner is not fixed between calls.
        val store = ownerProducer().viewModelStore
        // Without an extrasProducer, the fragment's default creation extras are used instead.
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val scope: Scope = fragment.getKoinScope()
        return resolveViewModel<PostViewModel>(
                PostViewModel::class, store, null, extras, qualifier, scope, parameters
            )
    }
}
