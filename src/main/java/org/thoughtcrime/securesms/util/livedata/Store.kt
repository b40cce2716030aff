package org.thoughtcrime.securesms.util.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Holds a view model's state and publishes each new state (stands in for the missing host class).
 * [update] may be called from any thread; the state changes at once and observers get it on the
 * main thread.
 */
class Store<State : Any>(initialState: State) {

  private val liveData = MutableLiveData(initialState)

  @Volatile
  var state: State = initialState
    private set

  val stateLiveData: LiveData<State> get() = liveData

  @Synchronized
  fun update(transformer: (State) -> State) {
    state = transformer(state)
    liveData.postValue(state)
  }
}
