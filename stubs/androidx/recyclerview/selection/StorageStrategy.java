// Stand-in for androidx.recyclerview.selection.StorageStrategy, written for this project; not
// the library's code (recyclerview-selection is not served at any version here).
package androidx.recyclerview.selection;

import android.os.Bundle;

/**
 * Turns a selection into a Bundle for the instance state and back.
 */
public abstract class StorageStrategy<K> {

    abstract Bundle asBundle(Selection<K> selection);

    /** Returns null when the bundle holds no selection written by this strategy. */
    abstract Selection<K> asSelection(Bundle state);

    public static StorageStrategy<Long> createLongStorage() {
        return new LongStorageStrategy();
    }

    private static final class LongStorageStrategy extends StorageStrategy<Long> {

        private static final String KEY_SELECTED_LONGS = "selected_long_keys";

        @Override
        Bundle asBundle(Selection<Long> selection) {
            long[] keys = new long[selection.size()];
            int i = 0;
            for (Long key : selection) {
                keys[i++] = key;
            }
            Bundle bundle = new Bundle();
            bundle.putLongArray(KEY_SELECTED_LONGS, keys);
            return bundle;
        }

        @Override
        Selection<Long> asSelection(Bundle state) {
            // Only the array's presence is checked; the library also stores and checks the key
            // type.
            long[] keys = state.getLongArray(KEY_SELECTED_LONGS);
            if (keys == null) {
                return null;
            }
            Selection<Long> selection = new Selection<>();
            for (long key : keys) {
                selection.mKeys.add(key);
            }
            return selection;
        }
    }
}
