/*
 * Adapts an Iterator to the Enumeration interface by forwarding hasMoreElements and nextElement to
 * hasNext and next, so both share one position.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

public class DefEnumeration<T> implements Enumeration<T> {
    protected final Iterator<? extends T> iterator;

    public DefEnumeration(Iterator<? extends T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public T nextElement() {
        return iterator.next();
    }
}
