/*
 * Builds navigation actions from the premium details screen. Each one wraps a single action id
 * from the navigation resources in an ActionOnlyNavDirections, so it carries no arguments; one
 * leads to price selection and the other to payment.
 */
package org.elvefen.billing.view.activities;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class FragmentPremiumDetailsDirections {
  private FragmentPremiumDetailsDirections() {
  }
  
  @NonNull
  public static NavDirections actionPremiumDetailFragmentToPremiumSelectPrice() {
    return new ActionOnlyNavDirections(R.id.action_premium_detail_fragment_to_premium_select_price);
  }
  
  @NonNull
  public static NavDirections actionPremiumDetailFragmentToPaymentFragment() {
    return new ActionOnlyNavDirections(R.id.action_premium_detail_fragment_to_payment_fragment);
  }
}
