/*
 * Resolves a StoryRingViewModel through Koin on each invoke, tying it to the ViewModel store that
 * ownerProducer returns at that moment. The fragment supplies the Koin scope and, when no
 * extrasProducer is given, the creation extras.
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
import org.elvefen.stories_v2.ring.StoryRingViewModel

internal class PostFragmentStoryRingViewModelLazy(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : () -> StoryRingViewModel {
    override fun invoke(): StoryRingViewModel {
        // Calling ownerProducer here rather than in the constructor means the owner is chosen only
        // when invoke runs.
        val store = ownerProducer().viewModelStore
        val extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras
        val scope: Scope = fragment.getKoinScope()
        return resolveViewModel<StoryRingViewModel>(
                StoryRingViewModel::class, store, null, extras, qualifier, scope, parameters
            )
    }
}
