/*
 * Drives a complaint-reporting flow in steps: categories are fetched from the repository for the
 * current type, one category's sub-entries become the complaint list, one entry becomes the chosen
 * detail, and submission sends that detail's id along with the target ids. Each step reads the
 * LiveData the previous step filled, so they must run in that order. Failures surface through
 * errorMessage.
 */
package org.elvefen.report.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.report.models.Complaint
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.report.repository.ComplaintRepository

class ComplaintViewModel(
    private val complaintRepository: ComplaintRepository
) : ViewModel() {

    private val _complaintCategories = MutableLiveData<List<ComplaintCategory>>()
    val complaintCategories: LiveData<List<ComplaintCategory>> get() = _complaintCategories

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> get() = _errorMessage

    private val _complaintsList = MutableLiveData<List<Complaint>>()
    val complaintsList: LiveData<List<Complaint>> get() = _complaintsList

    private val _complaintDetail = MutableLiveData<Complaint>()
    val complaintDetail: LiveData<Complaint> get() = _complaintDetail

    /**
     * Passed both to getComplaintCategories and to the submit call, so changing it between those
     * calls makes them use different values.
     */
    var type: Int = 1

    var postId: Long? = null
    var commentId: Long? = null
    var userId: Int? = null
    var extraComment: String? = null

    fun complaint(callback: () -> Unit) {
        // A post id of 0 is skipped; a missing post id still reports
        if (postId != 0L) {
            // Submission needs a complaint chosen through loadComplaintDetail; without one it
            // returns silently and the callback never runs.
            if (complaintDetail.value == null) {
                return
            }
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    complaintRepository.complaint(
                        type,
                        this@ComplaintViewModel.postId,
                        this@ComplaintViewModel.commentId,
                        this@ComplaintViewModel.userId,
                        complaintDetail.value!!.id,
                        this@ComplaintViewModel.extraComment
                    )
                    withContext(Dispatchers.Main) {
                        callback()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // Repository failures end here, so the callback runs only after a submit
                        // that did not throw.
                        _errorMessage.postValue(e.message ?: "Unknown error")
                    }
                }
            }
        }
    }

    fun loadComplaintCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val categories = complaintRepository.getComplaintCategories(type)
                withContext(Dispatchers.Main) {
                    _complaintCategories.postValue(categories)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _errorMessage.postValue(e.message ?: "Unknown error")
                }
            }
        }
    }

    fun getComplaintListByCategoryId(categoryId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Looks only among categories already loaded; an unknown id or categories not yet
            // loaded give an empty list rather than an error. Example: with loaded categories 3
            // and 5, categoryId 4 yields an empty list.
            val complaintList =
                _complaintCategories.value?.firstOrNull { it.id == categoryId }?.subs
                    ?: emptyList()
            withContext(Dispatchers.Main) {
                // Set directly on the main thread rather than posted, so a loadComplaintDetail
                // call made afterwards can find the entries.
                _complaintsList.value = complaintList
            }
        }
    }

    fun loadComplaintDetail(complaintId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // Searches only the list from the most recent getComplaintListByCategoryId call; an id
            // from another category reports not found.
            val complaint = _complaintsList.value?.firstOrNull { it.id == complaintId }
            if (complaint != null) {
                withContext(Dispatchers.Main) {
                    _complaintDetail.postValue(complaint)
                }
            } else {
                withContext(Dispatchers.Main) {
                    _errorMessage.postValue("Complaint not found")
                }
            }
        }
    }
}
