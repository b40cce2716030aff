/*
 * Holds report-screen state: the loaded report categories, a looked-up UUID, and the user's
 * current category, comment and checkbox choice. Network work runs on the IO dispatcher in
 * viewModelScope. Results reach observers through postValue, and any exception is posted to the
 * base class's error LiveData. The setters use postValue but the getters read value directly, so a
 * read right after a set can still return the old value.
 */
package org.elvefen.block.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.base.BaseViewModel
import org.elvefen.block.repository.UserBlockRepository
import org.elvefen.request.models.UserReportCategory
import org.elvefen.request.models.UuidResponse

class UserReportViewModel(
    private val repo: UserBlockRepository
) : BaseViewModel() {

    private var _reportCategories = MutableLiveData<List<UserReportCategory>>()
    private var _uuid = MutableLiveData<UuidResponse?>()

    val reportCategories: LiveData<List<UserReportCategory>> get() = _reportCategories
    val uuid: LiveData<UuidResponse?> get() = _uuid

    /**
     * A null id means no category is selected, which clearSelected restores.
     */
    val reportId = MutableLiveData<Int?>(null)
    val extraComment = MutableLiveData<String?>()
    val isChecked = MutableLiveData<Boolean?>()

    fun getReportCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repo.getReportCategories()
                _reportCategories.postValue(response)
            } catch (e: Exception) {
                // Errors rethrown by the repository land here instead of ending the coroutine with
                // an uncaught exception.
                error.postValue(e)
            }
        }
    }

    fun setSelectedReportCategory(id: Int) {
        reportId.postValue(id)
    }

    fun getSelectedReportId() = reportId.value

    fun setExtraComment(extraComment: String?) {
        this.extraComment.postValue(extraComment)
    }

    fun getExtraCommentValue() = this.extraComment.value

    fun setIsChecked(isChecked: Boolean) {
        this.isChecked.postValue(isChecked)
    }

    fun isCheckedValue(): Boolean? {
        // An unset flag reads as false, so this never returns null despite its nullable type.
        return this.isChecked.value ?: false
    }

    fun clearSelected() {
        // Direct assignment to value must run on the main thread, unlike the postValue setters
        // above.
        isChecked.value = null
        extraComment.value = null
        reportId.value = null
    }

    fun getUUid(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repo.getUuidByUserId(userId)
                _uuid.postValue(response)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
}
