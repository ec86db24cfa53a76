package com.vmware.tvs.vrealize.adapter.core.extensions.throttling;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipCollection;
import com.vmware.tvs.vrealize.adapter.core.data.RelationshipDeltas;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.function.Supplier;

/**
 * Throttler for Relationships, needs to be separate because of the data
 * structure.
 *
 *
 */
public class RelationshipThrottler {
    private final Logger logger;
    private final Throttler<RelationshipDeltas> throttler;
    private final RelationshipCollection relationshipCollection;
    /**
     * Cleared after the first non-null collection, so the unthrottled full return happens at most
     * once.
     */
    private boolean returnAllDeltas;

    /**
     * Constructor.
     *
     * @param loggerFactory
     *            Logger Factory
     * @param returnAllDeltasOnFirstCollection
     *            Flag to return all deltas on first collection.
     * @param maxRelationshipsPerCollection
     *            Max number of relationships per collection we can send up.
     */
    public RelationshipThrottler(AdapterLoggerFactory loggerFactory, boolean returnAllDeltasOnFirstCollection,
            long maxRelationshipsPerCollection) {
        this.logger = loggerFactory.getLogger(RelationshipThrottler.class);
        this.throttler = new Throttler<>(loggerFactory, "relationships", maxRelationshipsPerCollection);
        this.relationshipCollection = new RelationshipCollection();
        this.returnAllDeltas = returnAllDeltasOnFirstCollection;
    }

    /**
     * Dynamically update the max chunk size configured at adapter instance.
     *
     * @param newSize
     *            The dynamically configured max chunk size.
     */
    public void updateMaxChunkSize(int newSize) {
        throttler.updateMaxChunkSize(newSize);
    }

    /**
     * Throttles the relationships. This method returns null if the
     * relationshipsProvider does the same.
     *
     * @param relationshipsProvider
     *            The relationshipsProvider to provide ResourceCollection data for
     *            adjacency calculation.
     * @return The next chunked RelationshipDeltas to be sent.
     */
    public RelationshipDeltas throttle(Supplier<ResourceCollection> relationshipsProvider) {
        // On the first collection the throttler is bypassed and every delta goes up in one piece,
        // whatever the chunk limit.
        if (returnAllDeltas) {
            return getDeltas(relationshipsProvider, true);
        }
        return throttler.throttle(() -> {
            return getDeltas(relationshipsProvider, false);
        });
    }

    /**
     * The flag argument records whether the deltas are being returned unchunked, and is copied
     * onto the result.
     */
    private RelationshipDeltas getDeltas(Supplier<ResourceCollection> relationshipsProvider,
            boolean returnedAllDeltas) {
        ResourceCollection newCollection = relationshipsProvider.get();
        if (newCollection == null) {
            // A null provider result leaves the flag and the stored relationships untouched, so
            // the next call retries the full return.
            return null;
        }

        // Always set return all deltas false.
        returnAllDeltas = false;
        // Replaces the stored relationships and yields the difference from the previous set, so
        // each call must see the complete current collection.
        RelationshipDeltas deltas = relationshipCollection.setRelationships(newCollection);
        deltas.containsAllRelationships(returnedAllDeltas);
        logger.debug("Gathered " + deltas.getNewRelationships().size() + " total added relationships.");
        logger.debug("Gathered " + deltas.getDeletedRelationships().size() + " total deleted relationships.");
        return deltas;
    }

    /**
     * Returns all the resources of the last full collection.
     *
     * @return all the resources held by the relationship collection.
     */
    public ResourceCollection lastFullResourceCollection() {
        // Reflects the last collection passed to setRelationships, which may be newer than the
        // chunks sent so far.
        return relationshipCollection.getAllResources();
    }
}
