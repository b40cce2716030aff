/*
 * Sets horizontal offsets for items in a RecyclerView row, using two dimensions read once when it
 * is built. The first item gets the first/last dimension on its left and the regular gap on its
 * right. The last item gets the first/last dimension on its right. Every other item gets only a
 * right gap.
 */
package org.elvefen.billing.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.thoughtcrime.securesms.R;

public class GiftItemDecoration extends RecyclerView.ItemDecoration {
  private final float padding;
  private final float paddingFirstLastItem;
  
  public GiftItemDecoration(Context context) {
    padding = context.getResources()
                     .getDimension(R.dimen.item_gift_padding);
    paddingFirstLastItem = context.getResources()
                                  .getDimension(R.dimen.item_first_gift_padding);
  }
  
  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // For 5 items, position 0 gets left=first/last and right=gap, positions 1 to 3 get right=gap,
    // and position 4 gets right=first/last. A single item falls into the position 0 branch, so it
    // never gets the last-item right offset.
    int position = parent.getChildLayoutPosition(view);
    if (position == 0) {
      outRect.left = (int) paddingFirstLastItem;
      outRect.right = (int) padding;
    } else if (position == state.getItemCount() - 1) {
      outRect.right = (int) paddingFirstLastItem;
    } else {
      outRect.right = (int) padding;
    }
  }
}
