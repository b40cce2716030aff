/*
 * Adapts a Kotlin function into a LiveData Observer that passes each change to it. Equality and
 * hashCode delegate to the wrapped function, so wrappers of one function are equal.
 */
package org.elvefen.profile.view.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class PagerFunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        return other is Observer<*>
                && other is FunctionAdapter
                && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: Any?) {
        function(t)
    }

}
