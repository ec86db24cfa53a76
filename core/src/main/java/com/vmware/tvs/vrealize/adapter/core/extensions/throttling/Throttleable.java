package com.vmware.tvs.vrealize.adapter.core.extensions.throttling;

/**
 * A throttleable data structure that can be evenly broken down into chunks and
 * added to larger chunks.
 *
 *
 * @param <T>
 *            The type of throttle data structure to chunk.
 */
public interface Throttleable<T> {
    /**
     * Remove a maximum of N elements from this collection. If there are fewer than
     * this in the collection, return all elements.
     *
     * @param maxCount
     *            give up to this many elements.
     * @return the removed elements
     */
    T removeAtMost(long maxCount);

    /**
     * Add more elements to this collection.
     *
     * @param elements
     *            to be added.
     */
    void add(T elements);

    /**
     * the size of the collection.
     *
     * @return the number of elements in this collection.
     */
    long size();
}
