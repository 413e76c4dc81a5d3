// Stand-in for androidx.recyclerview.selection.ItemKeyProvider, written for this project; not
// the library's code (recyclerview-selection is not served at any version here).
package androidx.recyclerview.selection;

/**
 * Maps adapter positions to selection keys and back. The tracker asks for positions only to
 * redraw rows whose selected state changed, which is all a provider of cached (laid-out) items
 * can answer.
 */
public abstract class ItemKeyProvider<K> {

    /** Keys are known only for items currently laid out by the RecyclerView. */
    public static final int SCOPE_CACHED = 1;

    /**
     * Scope ignored here; the library checks it.
     */
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    /** Returns RecyclerView.NO_POSITION when the key has no position known to the provider. */
    public abstract int getPosition(K key);
}
