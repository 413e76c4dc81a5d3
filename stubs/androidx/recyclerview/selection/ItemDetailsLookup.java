// Stand-in for androidx.recyclerview.selection.ItemDetailsLookup, written for this project; not
// the library's code (recyclerview-selection is not served at any version here).
package androidx.recyclerview.selection;

import android.view.MotionEvent;

/**
 * Tells the tracker which item, if any, lies under a touch on the RecyclerView.
 */
public abstract class ItemDetailsLookup<K> {

    /** Returns null when the event is not over a selectable item. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {

        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
