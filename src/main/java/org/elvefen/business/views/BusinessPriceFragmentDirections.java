/*
 * Wraps the single action R.id.open_business_account_settings in an ActionOnlyNavDirections, so
 * navigating from this screen passes the action id and no arguments.
 */
package org.elvefen.business.views;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class BusinessPriceFragmentDirections {
  private BusinessPriceFragmentDirections() {
  }

  @NonNull
  public static NavDirections openBusinessAccountSettings() {
    return new ActionOnlyNavDirections(R.id.open_business_account_settings);
  }
}
