/*
 * Shows the country picker over a fixed country list and marks the region held in the shared auth
 * state. Back and selection taps become intents on the view model.
 */
package org.elvefen.authv2.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.CountrySelection

internal class CountryPickerDestination(
    private val countries: List<CountrySelection>,
    private val viewModel: AuthCoordinatorViewModel,
    private val authState: State<AuthV2State>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CountryPickerScreen(
            countries = countries,
            selectedRegionCode = authState.value.country.regionCode,
            onBack = { viewModel.onIntent(AuthV2Intent.Back) },
            onSelect = { viewModel.onIntent(AuthV2Intent.SelectCountry(it)) },
        )
    }
}
