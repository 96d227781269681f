/*
 * Presents a RecordStringList as a read-only list of strings. Reads, size, getRecord and both
 * iterators pass straight to the wrapped list; addRecord and the iterator mutators throw
 * UnsupportedOperationException, as do the add, set and remove inherited from AbstractList.
 * Nothing is copied, so changes made through the wrapped list show through this view.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.RandomAccess;

public class UnmodifiableStringList extends AbstractList<String> implements RandomAccess, RecordStringList {
    private final RecordStringList delegate;

    public UnmodifiableStringList(final RecordStringList delegate) {
        this.delegate = delegate;
    }

    /**
     * get calls this, which returns the wrapped list's string at that index.
     */
    public String getString(final int location) {
        return this.delegate.get(location);
    }

    @Override
    public int size() {
        return this.delegate.size();
    }

    @Override
    public DataRecord getRecord(final int location) {
        // Passes the wrapped list's record through unchanged.
        return this.delegate.getRecord(location);
    }

    @Override
    public void addRecord(final DataRecord record) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListIterator<String> listIterator(final int location) {
        // The iterator starts at location in the wrapped list; its raw Object methods forward to
        // typed helpers, and every mutator throws.
        return new ListIterator() {
            ListIterator<String> delegate = UnmodifiableStringList.this.delegate.listIterator(location);

            @Override
            public void add(final Object object) {
                this.addUnsupported();
            }

            @Override
            public Object next() {
                return this.nextString();
            }

            @Override
            public Object previous() {
                return this.previousString();
            }

            @Override
            public void set(final Object object) {
                this.setUnsupported();
            }

            @Override
            public boolean hasNext() {
                return this.delegate.hasNext();
            }

            public String nextString() {
                return this.delegate.next();
            }

            @Override
            public boolean hasPrevious() {
                return this.delegate.hasPrevious();
            }

            public String previousString() {
                return this.delegate.previous();
            }

            @Override
            public int nextIndex() {
                return this.delegate.nextIndex();
            }

            @Override
            public int previousIndex() {
                return this.delegate.previousIndex();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            public void setUnsupported() {
                throw new UnsupportedOperationException();
            }

            public void addUnsupported() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<String> iterator() {
        // Same pattern with no start position: it reads forward through the wrapped list, and
        // remove throws.
        return new Iterator() {
            Iterator<String> delegate = UnmodifiableStringList.this.delegate.iterator();

            @Override
            public Object next() {
                return this.nextString();
            }

            @Override
            public boolean hasNext() {
                return this.delegate.hasNext();
            }

            public String nextString() {
                return this.delegate.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String get(final int location) {
        return this.getString(location);
    }
}
