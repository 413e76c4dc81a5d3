/*
 * Lets the selection library turn adapter positions into Long keys through the adapter's item ids,
 * and turn keys back into positions through the RecyclerView's bound view holders.
 */
package com.drarenex.statussaver.fragment;

import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.widget.RecyclerView;

public class StableIdProvide extends ItemKeyProvider<Long> {

    private final RecyclerView mRecyclerView;

    public StableIdProvide(RecyclerView recyclerView) {
        // With SCOPE_CACHED only bound items need keys; getPosition returns NO_POSITION for an id
        // with no bound holder.
        super(ItemKeyProvider.SCOPE_CACHED);
        mRecyclerView = recyclerView;
    }

    @Override
    public Long getKey(int position) {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
            return adapter.getItemId(position);
        }
        return Long.valueOf(0);
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForItemId(key);
        return viewHolder == null ? RecyclerView.NO_POSITION : viewHolder.getAdapterPosition();
    }
}
