/*
 * Swaps a RecyclerView with a separate view whenever its adapter is absent or reports zero items.
 * setAdapter moves one data observer from the old adapter to the new one. That observer,
 * setAdapter and setEmptyView all lead into checkIfEmpty, which gives the list and the empty view
 * opposite visibilities. Nothing is shown or hidden until an empty view has been given.
 */
package ezek.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows a separate view instead of itself while its adapter is missing or
 * holds no item.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

  private View emptyView;

  /**
   * Only full changes, inserts and removals trigger a recount; each one calls checkIfEmpty.
   */
  private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      checkIfEmpty();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      checkIfEmpty();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      checkIfEmpty();
    }
  };

  public RecyclerViewEmptySupport(Context context) {
    super(context);
  }

  public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setAdapter(Adapter adapter) {
    Adapter oldAdapter = getAdapter();
    // Unregistering first stops the replaced adapter from toggling visibility afterwards.
    if (oldAdapter != null) {
      oldAdapter.unregisterAdapterDataObserver(emptyObserver);
    }
    super.setAdapter(adapter);
    if (adapter != null) {
      adapter.registerAdapterDataObserver(emptyObserver);
    }
    // Runs even when adapter is null, which counts as empty.
    checkIfEmpty();
  }

  /**
   * 設定無資料時顯示的 View
   *
   * @param emptyView 無資料時顯示的 View
   */
  public void setEmptyView(View emptyView) {
    this.emptyView = emptyView;
    checkIfEmpty();
  }

  private void checkIfEmpty() {
    // Without an empty view, the list's own visibility is left as it is.
    if (emptyView == null) return;
    Adapter adapter = getAdapter();
    boolean empty = adapter == null || adapter.getItemCount() == 0;
    emptyView.setVisibility(empty ? VISIBLE : GONE);
    setVisibility(empty ? GONE : VISIBLE);
  }
}
