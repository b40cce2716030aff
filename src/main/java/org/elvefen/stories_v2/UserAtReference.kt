/*
 * Bound one-argument function over a StoriesPagerAdapter that forwards an Int position to userAt
 * and returns its nullable UserStory.
 */
package org.elvefen.stories_v2

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.stories_v2.adapter.StoriesPagerAdapter

internal class UserAtReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, StoriesPagerAdapter::class.java, "userAt", "userAt(I)Lorg/elvefen/domain/stories/model/UserStory;", 0), Function1<Int, UserStory?> {
    /**
     * A null from userAt is returned unchanged to the caller.
     */
    override fun invoke(p1: Int): UserStory? = (receiver as StoriesPagerAdapter).userAt(p1)
}
