/*
 * Loads and edits the user's own profile, fetches contact birthdays in timed batches, and keeps a
 * per-chat banner timer in SharedPreferences, all through ProfileRepository. Most calls start
 * coroutines on Dispatchers.IO and return results through LiveData postValue, through callbacks on
 * the main thread, or as errors posted to the inherited error LiveData. myProfileData serves both
 * as the displayed state and as the payload sent by updateMyProfile, so loadProfile or
 * loadProfileV1 must fill it before birthday or gender edits have anything to send. Launches built
 * on a new CoroutineScope are not tied to viewModelScope, so they keep running after the view
 * model is cleared.
 */
package org.elvefen.profile.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.base.BaseViewModel
import org.elvefen.domain.model.Post
import org.elvefen.notifyObserver
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.ContactsUUIDRequest
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.PrivacySettingsRequest
import org.elvefen.request.models.PrivacySettingsResponse
import org.elvefen.request.models.ProfileCounts
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.SubscribeParams
import org.elvefen.request.models.UpdateBirthDay
import org.elvefen.request.models.UpdateGender
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.database.SignalDatabase

class MyProfileViewModel(val repository: ProfileRepository, private val sharedPreferences: SharedPreferences) : BaseViewModel() {

    private val TAG = MyProfileViewModel::class.toString()
    /**
     * Filled by loadProfile and loadProfileV1, and changed in place by updateBirthDay and
     * updateGender.
     */
    val myProfileData = MutableLiveData<MyProfileData>()
    /**
     * Filled only by loadMyProfileCounts, which loadProfile starts after a successful profile
     * fetch.
     */
    val myProfileCounts = MutableLiveData<ProfileCounts>()

    val posts = MutableLiveData<ArrayList<Post>>()
    val recommendations = MutableLiveData<ArrayList<ProfileData>>()

    val emptyState = MutableLiveData<Boolean>()

    private val PREF_PHONE_VISIBILITY = "phone_visibility"
    private val PREF_MESSENGER_ACCESS = "messenger_access"



    /**
     * A date of 0 is ignored. The repository call runs first, so if it throws the cached profile
     * keeps its old birthday. After that the cached object is changed in place without a new post,
     * and updateMyProfile sends the whole object.
     */
    fun updateBirthDay(date: Long){
        if (date == 0L) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.updateBirthDay(UpdateBirthDay(date))
                myProfileData.value?.birthday = date
                updateMyProfile()

            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
    fun updateGender(gender: Int){
        // Only codes 0 to 3 are accepted; for example 4 or -1 return without any request.
        if (gender < 0 || gender >= 4) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.updateGender(UpdateGender(gender))
                myProfileData.value?.gender = gender
                updateMyProfile()

            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }
    private fun loadMyProfileCounts() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myProfileCounts = repository.getMyProfileCounts();
                this@MyProfileViewModel.myProfileCounts.postValue(myProfileCounts)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Changes the loaded counts object in place and posts it again so observers see zero guests.
     * Nothing happens if the counts have not loaded yet.
     */
    fun clearGuestsCount() {
        val currentCounts = myProfileCounts.value
        if (currentCounts != null) {
            currentCounts.guestsCount = 0L
            myProfileCounts.postValue(currentCounts)
        }
    }

    /**
     * Starts on Main and switches to IO for the network call. If no profile is cached, the let
     * block skips the request and nothing is sent.
     */
    fun updateMyProfile() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    myProfileData.value?.let { repository.updateMyProfile(it) }
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * The refresh flag goes straight to the repository. Counts are loaded only after the profile
     * fetch has succeeded, because an exception jumps past that call.
     */
    fun loadProfile(refresh: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val profileData = repository.getMyProfile(refresh)
                myProfileData.postValue(profileData)
                loadMyProfileCounts()
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    fun loadContactsBirthdayAndInsertDB() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Holds the day of the last complete run as "dd-MM-yyyy" text in the device
                // locale, so the scan runs at most once per calendar day once a run has finished.
                val insertedTime = sharedPreferences.getString("inserted_birthday_time","")
                val currentDay = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

                // Check if the inserted record is from the current day
                if (insertedTime != currentDay) {
                    val localAll = SignalDatabase.recipients.getSystemContacts()

                    // Convert to list of UUIDs
                    val uuidList = localAll
                        .mapNotNull { SignalDatabase.recipients.getRecord(it).serviceId?.toString() }

                    // Make requests in batches of 100 with a delay of 30 seconds
                    sendBatchesWithDelay(uuidList, batchSize = 100, delayMs = 30000,currentDay) // 30,000 ms = 30 seconds
                }
            } catch (exception: java.lang.Exception) {
            }
        }
    }


    /**
     * Splits the IDs into chunks of batchSize and waits delayMs between them. For example, 250 IDs
     * give chunks of 100, 100 and 50 with two 30-second waits. Each batch's exception is swallowed
     * and the loop goes on. The day is saved only after the last batch's request succeeds; with an
     * empty list the loop never runs, so the day is not saved and the next call scans again.
     */
    private suspend fun sendBatchesWithDelay(
        uuidList: List<String>,
        batchSize: Int,
        delayMs: Long,
        currentDay: String
    ) {
        var requestedDay = currentDay

        val batches = uuidList.chunked(batchSize)
        for (batch in batches) {
            try {
                val request = ContactsUUIDRequest(batch)
                repository.getContactsBirthday(request,currentDay)

                // Wait for the specified delay before sending the next batch
                if (batch != batches.last()) {
                    delay(delayMs)
                } else {
                    // After the last batch, save the current day
                    sharedPreferences.edit().putString("inserted_birthday_time", requestedDay)
                        .apply()
                }
            } catch (exception: java.lang.Exception) {
            }
        }
    }




    /**
     * Looks up contacts with a birthday today. With two or more, one is picked at random; with
     * exactly one, that one is used. When the result is null or empty, or any step throws, the
     * callback is never called. The callback runs on Main.
     */
    fun getGiftOrBuyPremium(callback: (ContactsBirthdayResponse) -> Unit) {
         viewModelScope.launch (Dispatchers.IO) {
             try {

                 val currentDay =
                     SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
                 val birthdayContact = repository.getAllBirthdayContacts(currentDay)
                 val response = repository.getMyProfileWithDb()


                 if (birthdayContact != null) {
                     if (birthdayContact.size>1) {
                         val uniqueBirthdayContact = birthdayContact.random()
                         withContext(Dispatchers.Main) {
                             callback.invoke(uniqueBirthdayContact)
                         }
                     }else if(birthdayContact.size == 1){
                         withContext(Dispatchers.Main) {
                             callback.invoke(birthdayContact.get(0))
                         }
                     }
                 }

             } catch (exception: java.lang.Exception) {
             }

         }
    }


    /**
     * The callback runs on Main only when the repository returns a contact for this uuid and
     * today's date string. Failures are swallowed silently.
     */
    fun getUserBirthdayByUUID(uuid:String,callback: (ContactsBirthdayResponse) -> Unit) {
        viewModelScope.launch (Dispatchers.IO) {
            try {
                val currentDay =
                    SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

                val birthdayContact = repository.getBirthdayContactByUUID(uuid,currentDay)

                if (birthdayContact != null) {

                    withContext(Dispatchers.Main) {
                        callback.invoke(birthdayContact)
                    }
                }

            } catch (exception: java.lang.Exception) {
            }

        }
    }




    /**
     * Same fetch as loadProfile, but it does not go on to load counts.
     */
    fun loadProfileV1(refresh: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val profileData = repository.getMyProfile(refresh)
                myProfileData.postValue(profileData)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }


    /**
     * Stores the current epoch milliseconds under a key for that chat's user, or under one shared
     * list key when userUuid is null. shouldShowNewYearBanner reads the same key.
     */
    fun saveNewYearBannerDismissed(userUuid: String?) {
        try {
            val key = if (userUuid != null) {
                "NEW_YEAR_BANNER_DISMISSED_CHAT_$userUuid"
            } else {
                "NEW_YEAR_BANNER_DISMISSED_LIST"
            }
            sharedPreferences.edit()
                .putLong(key, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true when no dismissal is stored (the getLong default of 0), or when at least three
     * hours have passed. For example, a dismissal at 10:00 hides the banner until 13:00. Any
     * exception also returns true.
     */
    fun shouldShowNewYearBanner(userUuid: String?): Boolean {
        try {
            val key = if (userUuid != null) {
                "NEW_YEAR_BANNER_DISMISSED_CHAT_$userUuid"
            } else {
                "NEW_YEAR_BANNER_DISMISSED_LIST"
            }
            
            val lastDismissedTime = sharedPreferences.getLong(key, 0)
            if (lastDismissedTime == 0L) {
                return true
            }
            
            // 3 × 60 × 60 × 1000 = 10,800,000 ms.
            val threeHoursInMillis = 3 * 60 * 60 * 1000L
            val currentTime = System.currentTimeMillis()
            
            return currentTime - lastDismissedTime >= threeHoursInMillis
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * Passes only the contact's uuid and the isChat flag to the repository. Nothing local is
     * changed here.
     */
    fun cancelBirthday(data:ContactsBirthdayResponse, isChat:Boolean){
        CoroutineScope(Dispatchers.IO).launch {
            try {
               repository.cancelBirthdayContact(data.uuid,isChat)


            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }


    /**
     * Fetches with refresh set to false. viewModelScope runs on the main dispatcher, so the
     * callback runs there too, with null on any failure.
     */
    fun myProfile(callback: (MyProfileData?) -> Unit) {
        viewModelScope.launch {
            try {
                // Use the repository to fetch the profile
                val profileData = withContext(Dispatchers.IO) {
                    repository.getMyProfile(false) // Pass the refresh flag
                }

                // Handle success
                callback(profileData)
            } catch (exception: Exception) {
                // Handle exceptions
                Log.w("refreshProfile", exception)
                callback(null)
            }
        }
    }

    /**
     * Same as myProfile but passes refresh as true.
     */
    fun refreshProfile(callback: (MyProfileData?) -> Unit) {
        viewModelScope.launch {
            try {
                // Use the repository to fetch the profile
                val profileData = withContext(Dispatchers.IO) {
                    repository.getMyProfile(true) // Pass the refresh flag
                }

                // Handle success
                callback(profileData)
            } catch (exception: Exception) {
                // Handle exceptions
                Log.w("refreshProfile", exception)
                callback(null)
            }
        }
    }



    /**
     * Reloads the profile with refresh and then, on success, the counts.
     */
    fun refresh() {
        loadProfile(true)
    }

    /**
     * An unsuccessful response is turned into an exception carrying the server's error message, so
     * both paths reset loading. A null or empty user list leaves the previous recommendations
     * unchanged.
     */
    fun loadRecommendations(userId: Int?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loading.postValue(true)
                val response = repository.getRecommendationUsers(userId)
                if (response.success.not()) {
                    throw Exception(response.error?.message)
                }

                loading.postValue(false)
                if (response.data?.users.isNullOrEmpty().not()) {
                    recommendations.postValue(response.data?.users)
                }
            } catch (e: Exception) {
                loading.postValue(false)
                error.postValue(e)
            }
        }
    }

    /**
     * After a successful request, if a profile is loaded, notifyObserver is called on it from
     * Main. The profile data itself is not changed here.
     */
    fun subscribe(userId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.subscribe(SubscribeParams(userId))
                if (myProfileData.value != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        myProfileData.notifyObserver()
                    }
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    /**
     * Mirrors subscribe: same request shape and the same notifyObserver call after success.
     */
    fun unSubscribe(userId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.unSubscribe(SubscribeParams(userId))
                if (myProfileData.value != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        myProfileData.notifyObserver()
                    }
                }
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

    val privacySettings = MutableLiveData<PrivacySettingsResponse>()

    /**
     * Only sends the request. Errors go to error, and privacySettings is not updated by this call.
     */
    fun updatePrivacySettings(params: PrivacySettingsRequest) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.updatePrivacySettings(params)
            } catch (e: Exception) {
                error.postValue(e)
            }
        }
    }

}
