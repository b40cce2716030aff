/*
 * Exposes a QR text and a colour index as LiveData, written only with postValue, so value reads
 * lag until each post is delivered.
 */
package org.elvefen.profile.viewmodel

import androidx.lifecycle.MutableLiveData

import org.elvefen.base.BaseViewModel

class ShowQrViewModel : BaseViewModel() {

    private val text = MutableLiveData<String>()
    private val colorId = MutableLiveData<Int>()

    /**
     * colorId is still null here, so this posts 0.
     */
    init {
        changeColorId()
    }

    fun getText() = text
    fun getColorId() = colorId

    fun setText(text: String) {
        this.text.postValue(text)
    }

    // Cycles the colour index through 0..4 and re-posts the current text
    fun changeColorId() {
        if (colorId.value == null) {
            colorId.postValue(0)
        } else {
            colorId.postValue(if (colorId.value!! + 1 <= 4) colorId.value!! + 1 else 0)
        }
        // Re-posting the same string still notifies text observers.
        if (text.value != null) setText(text.value!!)
    }

}
