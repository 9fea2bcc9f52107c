package com.selnoto.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A test on elements, with a view of an Iterable that holds only the elements that pass it.
 *
 * @param <T> the element type
 */
public abstract class Filter<T> {

    public abstract boolean passes(T t);

    /**
     * The view is lazy: each iteration walks the source again and tests every element, so the
     * source must not change while the view is being iterated (callers pass a copy when it may).
     */
    public Iterable<T> filter(final Iterable<T> source) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                final Iterator<T> it = source.iterator();
                return new Iterator<T>() {
                    private T next;
                    private boolean ready = false;

                    @Override
                    public boolean hasNext() {
                        while (!ready && it.hasNext()) {
                            T t = it.next();
                            if (passes(t)) {
                                next = t;
                                ready = true;
                            }
                        }
                        return ready;
                    }

                    @Override
                    public T next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        ready = false;
                        T t = next;
                        next = null;
                        return t;
                    }
                };
            }
        };
    }
}
