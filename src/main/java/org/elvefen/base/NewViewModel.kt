/*
 * A ViewModel base class that publishes ModelState values of type T through one MutableLiveData.
 */
package org.elvefen.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class NewViewModel<T> : ViewModel() {
    val state = MutableLiveData<ModelState<T>>()
}
