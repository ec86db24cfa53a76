/*
 * Static helpers shared by the relationship classes: reading a key's value from a local Resource
 * or an API ResourceDto, building string arrays, and filing items into a map of sets. The value
 * readers return the first non-empty match and fall back to an empty string rather than null,
 * which callers treat as no value.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.relationships;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationshipUtils {

    /**
     * Yields a one-element array; a null argument gives an array holding null.
     */
    static String[] toArray(String singleton) {
        Collection<String> collection = Collections.singletonList(singleton);
        return toArray(collection);
    }

    static String[] toArray(Collection<String> collection) {
        String[] array = new String[collection.size()];

        return collection.toArray(array);
    }

    static String getIdentifierValue(Resource resource, String identifierKey) {
        // Only the text after the last '|' is matched, so the key a|b|c looks for identifier c,
        // while a key ending in '|' looks for an empty name.
        String trimmedKey = (identifierKey.contains("|")) ? identifierKey.substring(identifierKey.lastIndexOf('|') + 1) : identifierKey;
        for (ResourceIdentifierConfig resourceIdentifierConfig : resource.getResourceConfig().getResourceIdentifiers()) {
            // Names match ignoring case; a matching identifier with a null or empty value is
            // skipped and the search goes on.
            if (resourceIdentifierConfig.getKey().equalsIgnoreCase(trimmedKey)) {
                if (resourceIdentifierConfig.getValue() != null && !resourceIdentifierConfig.getValue().isEmpty()) {
                    return resourceIdentifierConfig.getValue();
                }
            }
        }
        return "";
    }

    static String getIdentifierValue(ResourceDto resource, String identifierKey) {
        // Same trimming and matching as the Resource overload, but the identifiers are read from
        // the DTO's resource key.
        String trimmedKey = (identifierKey.contains("|")) ? identifierKey.substring(identifierKey.lastIndexOf('|') + 1) : identifierKey;
        for (ResourceIdentifier resourceIdentifier : resource.getResourceKey().getResourceIdentifiers()) {
            if (resourceIdentifier.getName().equalsIgnoreCase(trimmedKey)) {
                if (resourceIdentifier.getValue() != null && !resourceIdentifier.getValue().isEmpty()) {
                    return resourceIdentifier.getValue();
                }
            }
        }
        return "";
    }

    static String getMetricValue(Resource resource, String metricKey) {
        for (MetricData metricData : resource.getData(MetricKey.parseMetricKey(metricKey))) {
            // A numeric data point has no string value, so its number is read instead. The first
            // non-empty data point wins.
            String value = metricData.getStringValue() != null ? metricData.getStringValue() : "" + metricData.getValue();

            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    static <K, I> void add(Map<K, Set<I>> mapOfCollection, K key, I item) {
        Set<I> items = mapOfCollection.get(key);

        if (items == null) {
            // Creates the set the first time a key is used; an item already in the set is not
            // added twice.
            mapOfCollection.put(key, items = new HashSet<I>());
        }

        items.add(item);
    }
}
