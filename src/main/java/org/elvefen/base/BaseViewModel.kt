/*
 * A ViewModel base class that exposes observable error and loading LiveData for subclasses to post
 * to.
 */
package org.elvefen.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel(){
    val error = MutableLiveData<Exception>()
    val loading = MutableLiveData<Boolean>()
}
