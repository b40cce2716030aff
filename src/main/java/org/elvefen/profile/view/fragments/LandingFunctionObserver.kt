/*
 * Wraps a plain function as a LiveData Observer that forwards each value to it. equals and
 * hashCode follow the wrapped function, so two wrappers around the same function compare equal.
 */
package org.elvefen.profile.view.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class LandingFunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>,
    FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                functionDelegate == other.functionDelegate

    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: Any?) {
        function(value)
    }

}
