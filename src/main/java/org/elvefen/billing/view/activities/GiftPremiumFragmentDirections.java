/*
 * Gives the single argument-free navigation action from the gift premium screen to its description
 * screen, built from one action id.
 */
package org.elvefen.billing.view.activities;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class GiftPremiumFragmentDirections {
  private GiftPremiumFragmentDirections() {
  }
  
  @NonNull
  public static NavDirections actionGiftPremiumFragmentToGiftPremiumDescriptionFragment() {
    return new ActionOnlyNavDirections(R.id.action_gift_premium_fragment_to_gift_premium_description_fragment);
  }
}
