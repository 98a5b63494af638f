/*
 * Filters an iterable through a Predicate so that only accepted elements are yielded; the object
 * is its own iterator, so iterator() returns this same state and the source is walked only once.
 */
package com.garvalio.common;

import java.util.Iterator;

public class FilterIterable<T> implements Iterable<T>, Iterator<T>
{
    private final Predicate<T> predicate;
    private Iterator<T> source;
    private T current;

    public FilterIterable(Iterable<T> source, Predicate<T> predicate)
    {
        this.source = source.iterator();
        this.predicate = predicate;
    }
    
    @Override
    public boolean hasNext()
    {
        // Each call advances the source to the next match, so call it exactly once before each
        // next(), which only returns that match.
        while (source.hasNext())
        {
            current = source.next();
            if (predicate.matches(current))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public T next()
    {
        return current;
    }

    @Override
    public void remove()
    {
        source.remove();
    }
    
    @Override
    public Iterator<T> iterator()
    {
        return this;
    }

    public interface Predicate<T>
    {
        public boolean matches(T t);
    }
}
