/*
 * Backs the new-audience screen: it tracks chosen countries and a region map in LiveData, loads
 * location lists, and creates, edits or loads one audience through the repository. Repository
 * calls run on IO coroutines and report through uiState, moving from Loading to GetLocations or
 * Success, or to Error when the repository throws. Loaded data goes into separate holders,
 * locations and oneAudience, which the UI reads alongside uiState.
 */
package org.elvefen.targeting.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.elvefen.request.models.Audience
import org.elvefen.request.models.CountriesList
import org.elvefen.request.models.CreateAudience
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.repository.TargetingRepository

class NewAudienceFragmentViewModel(val repository: TargetingRepository) : ViewModel() {
    /**
     * Shared mutable set: setCountry and removeCountry change this same instance in place and then
     * reassign it so observers are dispatched again; a duplicate add or removing an absent country
     * still re-emits.
     */
    var _selectedCountries: MutableLiveData<MutableSet<String>> = MutableLiveData(mutableSetOf())
    val selectedCountries: LiveData<MutableSet<String>> get() = _selectedCountries

    private var _selectedRegions: MutableLiveData<Map<String, Set<String>>> =
        MutableLiveData(mutableMapOf())
    val selectedRegions: LiveData<Map<String, Set<String>>> get() = _selectedRegions

    private var _oneAudience: MutableLiveData<Audience?> = MutableLiveData()
    val oneAudience: LiveData<Audience?> get() = _oneAudience

    private val _uiState = MutableStateFlow<TargetingState>(TargetingState.Idle)
    // Public immutable state for UI
    val uiState: StateFlow<TargetingState> = _uiState

    private var _locations: MutableStateFlow<CountriesList?> = MutableStateFlow(null)
    val locations: StateFlow<CountriesList?> = _locations

    fun setCountry(country: String) {
        // Falls back to a new empty set if the value was set to null, so adding "FR" then yields a
        // set holding only "FR".
        val currentCountries = _selectedCountries.value ?: mutableSetOf()
        currentCountries.add(country)
        _selectedCountries.value = currentCountries
    }

    fun removeCountry(country: String) {
        val currentCountries = _selectedCountries.value ?: mutableSetOf()
        currentCountries.remove(country)
        _selectedCountries.value = currentCountries
    }

    /**
     * postValue lets this be called from any thread; the given map replaces the previous one
     * whole, and observers receive it on the main thread.
     */
    fun setRegionsMap(selectedRegions: Map<String, Set<String>>) {
        _selectedRegions.postValue(selectedRegions)
    }

    fun fetchLocations() {
        _uiState.value = TargetingState.Loading
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = repository.fetchAudienceLocations()
                _locations.value = response
                _uiState.value = TargetingState.GetLocations
            } catch (e: Exception) {
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

    /**
     * Success is set only after the repository call returns without throwing.
     */
    fun createAudience(params: CreateAudience) {
        _uiState.value = TargetingState.Loading
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.createAudience(params)
                _uiState.value = TargetingState.Success
            } catch (e: Exception) {
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

    fun editAudience(params: Audience) {
        _uiState.value = TargetingState.Loading
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repository.editAudience(params)
                _uiState.value = TargetingState.Success
            } catch (e: Exception) {
                _uiState.value = TargetingState.Error(e)
            }
        }
    }

    fun getSelectedAudience(): SelectedAudience = repository.getSelectedAudience()

    /**
     * Unlike the other loaders this leaves uiState untouched; a null result posts null to
     * oneAudience.
     */
    fun getOneAudience(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = repository.getOneAudience(id)
            _oneAudience.postValue(result?.oneAudience)
        }
    }
}
