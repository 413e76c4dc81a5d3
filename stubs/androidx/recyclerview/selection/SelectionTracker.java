// Stand-in for androidx.recyclerview.selection.SelectionTracker, written for this project; not
// the library's code (recyclerview-selection is not served at any version here).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected keys of a RecyclerView. A long press on an item selects it; while a selection
 * is open a tap on an item toggles it. Observers are told of each change, changed rows are
 * redrawn, and the selection is kept in the instance state under the tracker's id.
 */
public class SelectionTracker<K> {

    /** Payload of the redraw notifications, so a partial rebind can tell them apart. */
    private static final String SELECTION_CHANGED_MARKER = "Selection-Changed";
    private static final String STATE_KEY_PREFIX = "selection_tracker:";

    private final String mSelectionId;
    private final RecyclerView mRecyclerView;
    private final ItemKeyProvider<K> mKeyProvider;
    private final StorageStrategy<K> mStorage;
    private final Selection<K> mSelection = new Selection<>();
    private final List<SelectionObserver<K>> mObservers = new ArrayList<>();

    private SelectionTracker(String selectionId, RecyclerView recyclerView,
                             ItemKeyProvider<K> keyProvider, StorageStrategy<K> storage) {
        mSelectionId = selectionId;
        mRecyclerView = recyclerView;
        mKeyProvider = keyProvider;
        mStorage = storage;
    }

    public void addObserver(SelectionObserver<K> observer) {
        mObservers.add(observer);
    }

    public boolean hasSelection() {
        return !mSelection.mKeys.isEmpty();
    }

    /** The live selection: it changes as the tracker's selection changes. */
    public Selection<K> getSelection() {
        return mSelection;
    }

    public boolean isSelected(K key) {
        return mSelection.mKeys.contains(key);
    }

    /** Returns true if the key was not selected before. */
    public boolean select(K key) {
        if (key == null || !mSelection.mKeys.add(key)) {
            return false;
        }
        onItemStateChanged(key, true);
        notifySelectionChanged();
        return true;
    }

    /** Returns true if the key was selected before. */
    public boolean deselect(K key) {
        if (key == null || !mSelection.mKeys.remove(key)) {
            return false;
        }
        onItemStateChanged(key, false);
        notifySelectionChanged();
        return true;
    }

    /**
     * Returns true if anything was selected. The keys are dropped before the observers are told,
     * so an observer that clears again finds nothing to do.
     */
    public boolean clearSelection() {
        if (!hasSelection()) {
            return false;
        }
        List<K> cleared = new ArrayList<>(mSelection.mKeys);
        mSelection.mKeys.clear();
        for (K key : cleared) {
            onItemStateChanged(key, false);
        }
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBundle(STATE_KEY_PREFIX + mSelectionId, mStorage.asBundle(mSelection));
    }

    /**
     * Selects the keys saved under this tracker's id; observers hear of each restored key and
     * then of the changed selection.
     */
    public void onRestoreInstanceState(Bundle state) {
        if (state == null) {
            return;
        }
        Bundle saved = state.getBundle(STATE_KEY_PREFIX + mSelectionId);
        if (saved == null) {
            return;
        }
        Selection<K> restored = mStorage.asSelection(saved);
        if (restored == null) {
            return;
        }
        boolean changed = false;
        for (K key : restored) {
            if (mSelection.mKeys.add(key)) {
                onItemStateChanged(key, true);
                changed = true;
            }
        }
        if (changed) {
            notifySelectionChanged();
        }
    }

    private void onItemStateChanged(K key, boolean selected) {
        for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) {
            observer.onItemStateChanged(key, selected);
        }
        // Only rows the key provider can place are redrawn; the others draw their state when
        // they are next bound.
        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        int position = mKeyProvider.getPosition(key);
        if (adapter != null && position != RecyclerView.NO_POSITION
                && position >= 0 && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position, SELECTION_CHANGED_MARKER);
        }
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(mObservers)) {
            observer.onSelectionChanged();
        }
    }

    /** Selects the item under a long press, or toggles the item under a tap. */
    private void onItemTouched(K key, boolean longPress) {
        if (longPress || !isSelected(key)) {
            select(key);
        } else {
            deselect(key);
        }
    }

    public abstract static class SelectionObserver<K> {

        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionChanged() {
        }
    }

    public static final class Builder<K> {

        private final String mSelectionId;
        private final RecyclerView mRecyclerView;
        private final ItemKeyProvider<K> mKeyProvider;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final StorageStrategy<K> mStorage;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            mSelectionId = selectionId;
            mRecyclerView = recyclerView;
            mKeyProvider = keyProvider;
            mDetailsLookup = detailsLookup;
            mStorage = storage;
        }

        /** Builds the tracker and starts listening to touches on the RecyclerView. */
        public SelectionTracker<K> build() {
            SelectionTracker<K> tracker =
                    new SelectionTracker<>(mSelectionId, mRecyclerView, mKeyProvider, mStorage);
            mRecyclerView.addOnItemTouchListener(new TouchHandler<>(tracker, mRecyclerView, mDetailsLookup));
            return tracker;
        }
    }

    /**
     * Watches the RecyclerView's touches without taking them, so rows still scroll and click. A
     * gesture that changed the selection (a long press on an item, or a tap on an item while a
     * selection is open) takes its final ACTION_UP, which cancels the row's own click.
     */
    private static final class TouchHandler<K> implements RecyclerView.OnItemTouchListener,
            GestureDetector.OnGestureListener {

        private final SelectionTracker<K> mTracker;
        private final ItemDetailsLookup<K> mDetailsLookup;
        private final GestureDetector mGestureDetector;
        private boolean mGestureHandled;

        TouchHandler(SelectionTracker<K> tracker, RecyclerView recyclerView,
                     ItemDetailsLookup<K> detailsLookup) {
            mTracker = tracker;
            mDetailsLookup = detailsLookup;
            mGestureDetector = new GestureDetector(recyclerView.getContext(), this);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mGestureHandled = false;
            }
            mGestureDetector.onTouchEvent(e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                boolean takeUp = mGestureHandled && action == MotionEvent.ACTION_UP;
                mGestureHandled = false;
                return takeUp;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private K keyUnder(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = mDetailsLookup.getItemDetails(e);
            return details == null ? null : details.getSelectionKey();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            K key = keyUnder(e);
            if (key != null) {
                mGestureHandled = true;
                mTracker.onItemTouched(key, true);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!mTracker.hasSelection()) {
                return false;
            }
            K key = keyUnder(e);
            if (key == null) {
                return false;
            }
            mGestureHandled = true;
            mTracker.onItemTouched(key, false);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
