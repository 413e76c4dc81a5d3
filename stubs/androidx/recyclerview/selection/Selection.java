// Stand-in for androidx.recyclerview.selection.Selection, written for this project; not the
// library's code (recyclerview-selection is not served at any version here).
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The keys selected in a SelectionTracker, in the order they were selected. The tracker hands out
 * this live set; only the tracker changes it.
 */
public class Selection<K> implements Iterable<K> {

    final Set<K> mKeys = new LinkedHashSet<>();

    Selection() {
    }

    public int size() {
        return mKeys.size();
    }

    @Override
    public Iterator<K> iterator() {
        return mKeys.iterator();
    }
}
