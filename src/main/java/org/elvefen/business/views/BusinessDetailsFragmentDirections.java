/*
 * Holds the two navigation actions of the business-details screen, R.id.select_price and
 * R.id.action_business_detail_fragment_to_PaymentPriceFragment. Each is wrapped in an
 * ActionOnlyNavDirections, which carries its action id and an empty arguments bundle.
 */
package org.elvefen.business.views;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class BusinessDetailsFragmentDirections {
  private BusinessDetailsFragmentDirections() {
  }

  @NonNull
  public static NavDirections selectPrice() {
    return new ActionOnlyNavDirections(R.id.select_price);
  }

  @NonNull
  public static NavDirections actionBusinessDetailFragmentToPaymentPriceFragment() {
    return new ActionOnlyNavDirections(R.id.action_business_detail_fragment_to_PaymentPriceFragment);
  }
}
