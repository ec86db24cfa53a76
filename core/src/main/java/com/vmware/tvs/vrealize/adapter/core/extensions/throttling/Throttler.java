package com.vmware.tvs.vrealize.adapter.core.extensions.throttling;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * Throttles a generic collection and returns it in chunks (maxChunkSizes) until
 * the queue empties out. When the chunks are all sent up, then throttled will
 * once again send calculate a new collection and send that.
 *
 * Each collection must be Throttleable since the data structure must have
 * elements removed from it.
 *
 *
 * @param <T>
 *            That conforms to Throttleable.
 */
public class Throttler<T extends Throttleable<T>> {
    private final Logger logger;
    private final String type;

    /**
     * A concurrent queue keeps size, peek and remove individually thread-safe, though the sequence
     * in getNextChunk is not atomic.
     */
    private final Queue<T> queue;
    private long maxChunkSize;

    /**
     * Constructor.
     *
     * @param loggerFactory
     *            Logger Factory
     * @param type
     *            The type of object to throttle.
     * @param maxChunkSize
     *            Max number of elements to send up on each chunk.
     */
    public Throttler(AdapterLoggerFactory loggerFactory, String type, long maxChunkSize) {
        this.logger = loggerFactory.getLogger(Throttler.class);
        this.type = type;
        this.maxChunkSize = maxChunkSize;
        this.queue = new ConcurrentLinkedQueue<T>();
    }

    /**
     * Dynamically update the max chunk size configured at adapter instance.
     *
     * @param newSize
     *            The dynamically configured max chunk size.
     */
    public void updateMaxChunkSize(int newSize) {
        // Takes effect on the next chunk; collections already queued are split using the new size.
        this.maxChunkSize = newSize;
    }

    /**
     * Throttles the collection. Returns null if nothing is queued and the
     * collectionProvider returns null.
     *
     * @param collectionProvider
     *            Provides a new collection to queue.
     * @return The next chunked collection to be sent.
     */
    public T throttle(Supplier<T> collectionProvider) {
        // While more than one chunk is pending, the provider is not called, so no new collection
        // piles up on the backlog.
        if (this.overMaxChunkSize()) {
            logger.info("Over [" + this.getMaxChunkSize() + "] " + type
                    + " in queue. Not collecting more until the queue size is less than [" + this.getMaxChunkSize() + "].");
            return this.getNextChunk();
        }

        // Add to the queue for the next push.
        T newCollection = collectionProvider.get();
        // A null collection adds nothing but queued leftovers are still drained.
        if (newCollection != null) {
            queue.add(newCollection);
        }
        T nextChunk = this.getNextChunk();
        if (nextChunk == null) {
            logger.debug("Sending back 0 " + type + " on this collection.");
            return null;
        } 
        
        logger.debug("Sending back " + nextChunk.size() + " " + type + " on this collection.");
        return nextChunk;
    }

    private boolean overMaxChunkSize() {
        // Strictly greater: exactly maxChunkSize queued elements still allows a new collection to
        // be fetched.
        return this.getTotalCount() > maxChunkSize;
    }

    private T getNextChunk() {
        if (queue.size() == 0) {
            return null;
        }

        // Peek to mutate the collection, get the max chunk size.
        T current = queue.peek();
        // The head collection is shrunk in place and stays at the head until empty.
        T nextChunk = current.removeAtMost(maxChunkSize);

        // If the head collection still has elements, the chunk is full.
        if (current.size() > 0) {
            return nextChunk;
        }

        // Otherwise we want to mutate this and continue.
        queue.remove();

        // The first removed chunk object is reused as the accumulator, so later collections are
        // merged into it.
        while (nextChunk.size() < maxChunkSize && queue.size() > 0) {
            current = queue.peek();
            // Remaining room in the chunk, e.g. a limit of 100 with 70 taken leaves 30 to pull
            // from the next queued collection.
            long max = maxChunkSize - nextChunk.size();
            T piece = current.removeAtMost(max);
            // A piece larger than the room (one whole group) goes back to wait for the next chunk.
            if (piece.size() > max) {
                current.add(piece);
                break;
            }
            nextChunk.add(piece);

            // Drop the collection once it is drained.
            if (current.size() == 0) {
                queue.remove();
            }
        }

        return nextChunk;
    }

    private long getMaxChunkSize() {
        return this.maxChunkSize;
    }

    private long getTotalCount() {
        // Walks the whole queue on each call; cost grows with the number of queued collections.
        return queue.stream().mapToLong(T::size).sum();
    }
}
