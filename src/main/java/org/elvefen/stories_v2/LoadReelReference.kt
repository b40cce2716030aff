/*
 * Suspending one-argument function bound to a StoriesFeedViewModel that passes a String to
 * loadReel and returns its nullable UserStory.
 */
package org.elvefen.stories_v2

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.viewmodel.StoriesFeedViewModel

/**
 * Arity 2 counts the String plus the Continuation that the suspend signature adds.
 */
internal class LoadReelReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, StoriesFeedViewModel::class.java, "loadReel", "loadReel(Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (String) -> UserStory? {
    override suspend fun invoke(p1: String): UserStory? = (receiver as StoriesFeedViewModel).loadReel(p1)
}
