/*
 * Backs the business account screens: it loads categories, subscriptions, similar accounts, time
 * zones and account info, and sends address, social, contact, OTP and work-time updates through
 * the two repositories. Each network call runs on Dispatchers.IO. Results are published to public
 * LiveData fields, exceptions go to the inherited error LiveData, and write progress goes to the
 * shared saveState. Work-time editing is held in a Store of WorkTimeSettingsState and exposed as
 * state, and every edit replaces the snapshot by copy. The shimmer flag is raised in init and
 * cleared by the first successful category or similar-accounts load. Some calls run on
 * viewModelScope and others on a fresh CoroutineScope(Dispatchers.IO) created for that call.
 */
package org.elvefen.business.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.business.repository.BusinessRepository
import org.elvefen.business.worktimesettings.repository.WorkTimeSettingsRepository
import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.request.models.Address
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.CategoriesResponse
import org.elvefen.request.models.Category
import org.elvefen.request.models.Contacts
import org.elvefen.request.models.Payment
import org.elvefen.request.models.SelectBusinessCategory
import org.elvefen.request.models.SocialContacts
import org.elvefen.request.models.Subscriptions
import org.elvefen.request.models.TimeSlot
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.TimeZonesList
import org.elvefen.request.models.WeekDay
import org.thoughtcrime.securesms.util.livedata.Store

class BusinessViewModel(
    val repository: BusinessRepository,
    private val workTimeRepository: WorkTimeSettingsRepository,
) : BaseViewModel() {

    /**
     * Assigned only when the response has a non-empty category list, so an empty or null list
     * keeps whatever value was shown before.
     */
    val categories = MutableLiveData<CategoriesResponse>()
    val selectedCategory = MutableLiveData<Category>()
    val subscriptions = MutableLiveData<Subscriptions>()
    val similarBusinessAccounts = MutableLiveData<BusinessAccountPage>()
    private val _showShimmer = MutableLiveData<Boolean>()
    val showShimmer: LiveData<Boolean>
        get() = _showShimmer

    /**
     * Shared by the address, social, OTP and account-info calls, so an observer cannot tell which
     * request produced a given Loading, Done, Loaded or Error.
     */
    val saveState = MutableLiveData<SaveState>()
    val timeZones = MutableLiveData<TimeZonesList>()
    val businessAccountInfo = MutableLiveData<BusinessAccountInfo>()
    /**
     * Fixed page size that getSimilarBusinessAccounts sends with every request.
     */
    val limit = 10
    var number = MutableLiveData<String>()
    /**
     * Receives the message text from a successful sendOtp response, posted together with
     * SaveState.Loaded.
     */
    private val _retryAfter = MutableLiveData<String>()
    val retryAfter: LiveData<String>
        get() = _retryAfter

    var geolocation = MutableLiveData<Address>()

    // SUBSCRIPTION ##########################################
    val paymentSubscriptions = MutableLiveData<Payment>()

    // WORK TIMES #####################################
    companion object {
        // These strings are the keys of the workTimes map and the values setStatusForDay compares
        // against, so callers must pass exactly these lowercase names.
        const val MONDAY = "monday"
        const val TUESDAY = "tuesday"
        const val WEDNESDAY = "wednesday"
        const val THURSDAY = "thursday"
        const val FRIDAY = "friday"
        const val SATURDAY = "saturday"
        const val SUNDAY = "sunday"

        const val ACTIVE = "active"
        const val INACTIVE = "inactive"
    }

    /**
     * Starts with every day off, status false and no timezone; workTimes keeps the default from
     * WorkTimeSettingsState.
     */
    private val store = Store(WorkTimeSettingsState(
        timezone = null,
        status = false,
        monday = false,
        tuesday = false,
        wednesday = false,
        thursday = false,
        friday = false,
        saturday = false,
        sunday = false
    ))
    val state = store.stateLiveData

    init {
        // postValue schedules the change on the main thread, so the shimmer is on before either
        // loader can clear it.
        _showShimmer.postValue(true)
    }

    fun setNumber(num: String?) {
        number.postValue(num)
    }

    /**
     * Replaces the whole slot list for the day. A null list is stored as an empty list, so the
     * day's key stays in the map with no slots.
     */
    fun updateWorkTimeStore(day: String, item: List<TimeSlot>?) {
        store.update { state ->
            val updatedTimes = state.workTimes.toMutableMap().apply { put(day, item ?: emptyList()) }
            state.copy(workTimes = updatedTimes)
        }
    }

    fun enableWorkTime() {
        store.update { state ->
            state.copy(status = true)
        }
    }

    /**
     * Resets the status, all seven day flags and every slot in one update.
     */
    fun disableWorkTime() {
        store.update { state ->
            state.copy(
                status = false,
                workTimes = mutableMapOf(),
                monday = false,
                tuesday = false,
                wednesday = false,
                thursday = false,
                friday = false,
                saturday = false,
                sunday = false,
            )
        }
        // Mutates the current BusinessAccountInfo object in place without setting a new value, so
        // observers of businessAccountInfo are not notified of this change.
        businessAccountInfo.value?.workSchedule = null
    }

    fun setTimezone(text: String) {
        store.update { state ->
            state.copy(
                timezone = text
            )
        }
    }

    fun setStatus(value: Boolean) {
        store.update { state ->
            state.copy(
                status = value
            )
        }
    }

    /**
     * Only the flag whose constant equals day takes value, and the others are copied. For example,
     * ("friday", true) sets only friday, while an unknown string leaves every flag as it was.
     */
    fun setStatusForDay(day: String, value: Boolean) {
        store.update { state ->
            state.copy(
                monday = if (day == MONDAY) value else state.monday,
                tuesday = if (day == TUESDAY) value else state.tuesday,
                wednesday = if (day == WEDNESDAY) value else state.wednesday,
                thursday = if (day == THURSDAY) value else state.thursday,
                friday = if (day == FRIDAY) value else state.friday,
                saturday = if (day == SATURDAY) value else state.saturday,
                sunday = if (day == SUNDAY) value else state.sunday
            )
        }
    }

    /**
     * Each day holds at most 5 slots. With 4 slots a fifth slot 09:00–18:00 is appended, and with
     * 5 slots the call returns without a change.
     */
    fun addWorkTime(day: String) {
        val updatedDay = store.state.workTimes[day] ?: emptyList()
        if (updatedDay.size >= 5) return
        val updatedTimes = store.state.workTimes.toMutableMap().apply { put(day, updatedDay + TimeSlot("09:00", "18:00")) }
        // The new map was built from store.state before this update, so the lambda ignores its
        // state argument and writes that earlier snapshot's workTimes.
        store.update { state -> state.copy(workTimes = updatedTimes) }
    }

    /**
     * A day with no entry returns silently. An index outside the list makes removeAt throw, and
     * nothing here catches it.
     */
    fun removeWorkTime(day: String, index: Int) {
        val updatedDays = store.state.workTimes[day]?.toMutableList() ?: return
        updatedDays.removeAt(index)
        store.update { state ->
            val updatedWorkTimes = state.workTimes.toMutableMap().apply { put(day, updatedDays) }
            state.copy(workTimes = updatedWorkTimes)
        }
    }

    // BUSINESS ACCOUNT #####################################
    fun getBusinessCategories() {
        // The request runs on IO inside withContext, and the result is assigned with .value back
        // on viewModelScope's main dispatcher.
        viewModelScope.launch {
            try {
                val categories = withContext(Dispatchers.IO) {
                    repository.businessCategories()
                }
                if (!categories.categories.isNullOrEmpty()) {
                    this@BusinessViewModel.categories.value = categories
                }
                // Cleared only after a successful fetch, so on an exception the shimmer stays on
                // while the error is posted.
                if (showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun setSelectedCategory(category: Category) {
        selectedCategory.value = category
    }

    /**
     * With no selected category id, the callback gets (false, null) at once and no request is
     * made.
     */
    fun saveSelectedCategory(callback: (Boolean, Category?) -> Unit) {
        val cat = selectedCategory.value?.id
        if (cat == null) {
            callback.invoke(false, null)
            return
        }

        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    repository.selectBusinessCategory(SelectBusinessCategory(cat))
                }
                // Passes selectedCategory as it is now, which may differ from the id sent if the
                // selection changed while the request ran.
                callback.invoke(true, selectedCategory.value)
            } catch (e: Exception) {
                error.postValue(e)
                callback.invoke(false, null)
            }
        }
    }

    /**
     * Runs entirely on IO, so the callback is invoked on a background thread. A null response is
     * still posted to subscriptions, but the callback is skipped.
     */
    fun getSubscriptionsByType(type: String, callback: ((Subscriptions) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getSubscriptionsByType(type)
                subscriptions.postValue(response)
                response?.let { callback?.invoke(it) }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * The cursor and categoryId are passed through unchanged with the fixed limit. Each page
     * replaces the previous value of similarBusinessAccounts.
     */
    fun getSimilarBusinessAccounts(cursor: String?, categoryId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getSimilarBusinessAccounts(limit, cursor, categoryId)
                similarBusinessAccounts.postValue(response)
                if (showShimmer.value == true) _showShimmer.postValue(false)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Done is posted only when the response carries a non-empty message. Otherwise saveState stays
     * at Loading.
     */
    fun updateSocialMedias(params: SocialContacts) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                saveState.postValue(SaveState.Loading)
                val response = repository.updateSocialMedias(params)
                if (!response?.message.isNullOrEmpty()) saveState.postValue(SaveState.Done)
            } catch (e: Exception) {
                error.postValue(e)
                saveState.postValue(SaveState.Error)
            }
        }
    }

    /**
     * Here saveState and error are set directly with .value, since this coroutine runs on the main
     * dispatcher. A null response leaves saveState at Loading.
     */
    fun updateAddress(params: Address) {
        viewModelScope.launch {
            saveState.value = SaveState.Loading
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.updateAddress(params)
                }
                if (response != null) {
                    saveState.value = SaveState.Done
                }
            } catch (e: Exception) {
                error.value = e
                saveState.value = SaveState.Error
            }
        }
    }

    /**
     * Runs on a new IO scope of its own rather than viewModelScope, and posts the list to
     * timeZones.
     */
    fun loadTimeZones() {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                val response = workTimeRepository.getTimeZoneList()
                timeZones.postValue(response)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Failures reach only error; no success signal is published.
     */
    fun updateTimeZone(params: TimeZone) {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                workTimeRepository.updateTimeZone(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Only exceptions are reported here, through error; nothing signals a successful update.
     */
    fun updateWorkTimeStatus(params: WeekDay) {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                workTimeRepository.updateWorkTimeStatus(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Like updateWorkTimeStatus, it sends the WeekDay and reports only exceptions.
     */
    fun updateWorkTime(params: WeekDay) {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                workTimeRepository.updateWorkTime(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Success posts Loaded, not Done, and passes the response message to retryAfter. A null
     * response or empty message leaves saveState at Loading.
     */
    fun sendOtp(params: Contacts) {
        viewModelScope.launch(Dispatchers.IO) {
            saveState.postValue(SaveState.Loading)
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.sendOtp(params)
                }
                if (response?.message?.isNotEmpty() == true) {
                    saveState.postValue(SaveState.Loaded)
                    _retryAfter.postValue(response.message)
                }
            } catch (e: Exception) {
                error.postValue(e)
                saveState.postValue(SaveState.Error)
            }
        }
    }

    /**
     * Any non-null response counts as confirmed and posts Done.
     */
    fun confirmOtp(params: Contacts) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            saveState.postValue(SaveState.Loading)
            try {
                val response = repository.confirmOtp(params)
                if (response != null) {
                    saveState.postValue(SaveState.Done)
                }
            } catch (e: Exception) {
                error.postValue(e)
                saveState.postValue(SaveState.Error)
            }
        }
    }

    /**
     * Nothing is posted on success. Only an exception reaches error.
     */
    fun removeContact(params: Contacts) {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                repository.removeContact(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Unlike getUserBusinessAccountInfo, no Loading is posted first, and a null response posts
     * nothing at all.
     */
    fun getSelfBusinessAccountInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.getSelfBusinessAccountInfo()
                }
                response?.let {
                    businessAccountInfo.postValue(it)
                    saveState.postValue(SaveState.Loaded)
                }
            } catch (e: Exception) {
                error.postValue(e)
                saveState.postValue(SaveState.Error)
            }
        }
    }

    /**
     * Posts Loading and then, for a non-null response, the info with Loaded. This overwrites the
     * same businessAccountInfo field that the self-info call fills.
     */
    fun getUserBusinessAccountInfo(userId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            saveState.postValue(SaveState.Loading)
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.getUserBusinessAccountInfo(userId)
                }
                response?.let {
                    businessAccountInfo.postValue(it)
                    saveState.postValue(SaveState.Loaded)
                }
            } catch (e: Exception) {
                error.postValue(e)
                saveState.postValue(SaveState.Error)
            }
        }
    }
}
