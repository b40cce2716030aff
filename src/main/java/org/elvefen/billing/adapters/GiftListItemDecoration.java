/*
 * Sets offsets on all four sides of each grid item. Edges that touch the outside of the grid get
 * the first/last dimension, and inner edges get the regular gap. It works only with a
 * GridLayoutManager and a non-null adapter; otherwise the offsets are left as super set them.
 */
package org.elvefen.billing.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.thoughtcrime.securesms.R;

public class GiftListItemDecoration extends RecyclerView.ItemDecoration {
  private final float padding;
  private final float paddingFirstLastItem;
  
  public GiftListItemDecoration(Context context) {
    padding = context.getResources()
                     .getDimension(R.dimen.item_gift_padding);
    paddingFirstLastItem = context.getResources()
                                  .getDimension(R.dimen.item_first_gift_padding);
  }
  
  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    int position = parent.getChildAdapterPosition(view);
    RecyclerView.Adapter<?> adapter = parent.getAdapter();
    if (adapter == null) return;
    int itemCount = adapter.getItemCount();
    RecyclerView.LayoutManager lm = parent.getLayoutManager();
    if (!(lm instanceof GridLayoutManager)) {
      return;
    }
    GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
    int spanCount = gridLayoutManager.getSpanCount();
    // Row and column are found from the position modulo spanCount, which holds only while each
    // item takes exactly one span.
    boolean isTop = position < spanCount;
    boolean isLast = (position + 1) % spanCount == 0;
    boolean isFirst = (position % spanCount) == 0;
    // With spanCount 3 and 7 items, lastRowIndex = 7 - 1 = 6, so only position 6 is bottom. With 6
    // items, 6 - 3 = 3, so positions 3 to 5 are bottom. Position 4 then has 4 % 3 = 1 and 5 % 3 =
    // 2, so it is neither first nor last in its row.
    int lastRowIndex = itemCount - (itemCount % spanCount == 0 ? spanCount : itemCount % spanCount);
    boolean isBottom = position >= lastRowIndex;
    outRect.top = (int) (isTop ? paddingFirstLastItem : padding);
    outRect.left = (int) (isFirst ? paddingFirstLastItem : padding);
    outRect.right = (int) (isLast ? paddingFirstLastItem : padding);
    outRect.bottom = (int) (isBottom ? paddingFirstLastItem : padding);
  }
}
