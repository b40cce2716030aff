/*
 * Wraps the one action from this screen, identified by R.id.action_add_number_to_enter_otp, in an
 * ActionOnlyNavDirections, which carries that id and an empty arguments bundle.
 */
package org.elvefen.business.contacts.views;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class FragmentAddNumberDirections {
  private FragmentAddNumberDirections() {
  }

  @NonNull
  public static NavDirections actionAddNumberToEnterOtp() {
    return new ActionOnlyNavDirections(R.id.action_add_number_to_enter_otp);
  }
}
