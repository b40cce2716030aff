/*
 * Checks the country and region preselection that the country adapter performs on the new audience
 * view model. Each test builds the view model on a repository over an API proxy that throws on any
 * call, so selection must not reach the network. Two countries are offered: Turkmenistan with two
 * regions and Türkiye with one. A fresh adapter selects Turkmenistan with both regions, while
 * calling onEdit before setData keeps the edited selection.
 */
package org.elvefen.targeting

import android.os.Looper
import org.elvefen.request.models.Country
import org.elvefen.request.models.Region
import org.elvefen.targeting.adapter.CountrySelectAdapter
import org.elvefen.targeting.data.AudienceMapFromAudienceMapped
import org.elvefen.targeting.data.AudienceMapped
import org.elvefen.targeting.repository.TargetingRepositoryImpl
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.elvefen.request.api.SocialV2Api
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** A new audience starts with Turkmenistan and all its regions; an audience being edited keeps its own countries. */
@RunWith(RobolectricTestRunner::class)
class AudienceSelectionTest {
  private val api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SocialV2Api::class.java)) { _, _, _ -> error("no call expected") } as SocialV2Api
  private val countries = listOf(
    Country(1, "Turkmenistan", code = "TM", regions = arrayListOf(Region(1, "Ahal", "AH"), Region(2, "Mary", "MR"))),
    Country(2, "Türkiye", code = "TR", regions = arrayListOf(Region(3, "Ankara", "AN"))),
  )

  @Test
  fun newAudiencePreselectsTurkmenistan() {
    val viewModel = NewAudienceFragmentViewModel(TargetingRepositoryImpl(api))
    // setData on a fresh adapter does the preselecting. Idling the looper lets the view model's
    // values post.
    CountrySelectAdapter(viewModel).setData(countries)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(setOf("TM"), viewModel.selectedCountries.value)
    assertEquals(mapOf("TM" to setOf("AH", "MR")), viewModel.selectedRegions.value)
  }

  @Test
  fun editedAudienceIsNotGivenTurkmenistan() {
    val viewModel = NewAudienceFragmentViewModel(TargetingRepositoryImpl(api))
    val adapter = CountrySelectAdapter(viewModel)
    // onEdit comes before setData, so the data arrives with a selection already in place.
    adapter.onEdit(setOf("TR"), mapOf("TR" to setOf("AN")))
    adapter.setData(countries)
    shadowOf(Looper.getMainLooper()).idle()
    // Turkmenistan is not added to the audience being edited; its TR stays expanded with its region.
    assertEquals(false, viewModel.selectedCountries.value?.contains("TM"))
    // Two country rows plus Türkiye's one region row make 3.
    assertEquals(3, adapter.itemCount)
  }

  @Test
  fun mappedAudienceKeepsItsCountryCodes() {
    // The mapping from the mapped audience passes the country codes through unchanged.
    val audience = AudienceMapFromAudienceMapped().transform(AudienceMapped(title = "Ahal", countryCodes = setOf("TM")))
    assertEquals(setOf("TM"), audience.countryCodes)
  }
}
