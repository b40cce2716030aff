/*
 * Gives the single argument-free navigation action from the block user screen to its block bottom
 * sheet.
 */
package org.elvefen.block.fragments;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.R;

public class FragmentBlockUserDirections {
  private FragmentBlockUserDirections() {
  }
  
  @NonNull
  public static NavDirections actionBlockUserToBottomSheetBlock() {
    return new ActionOnlyNavDirections(R.id.action_block_user_to_bottom_sheet_block);
  }
}
