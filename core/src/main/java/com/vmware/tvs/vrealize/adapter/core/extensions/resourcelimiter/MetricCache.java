/*
 * Holds the last known value of one metric for each resource in memory and writes it into the
 * resource's data on update and populate. With a backup scheme, a memory miss is read from the
 * backup and loaded into memory, remove clears both, and backup writes every in-memory entry out;
 * with none, only memory is used. Backup keys are strings condensed from the resource key.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MetricCache {
  private final String metricKey;
  private final ICacheBackupScheme backupScheme;
  private final Map<ResourceKey, Number> cache = new HashMap<>();

  public MetricCache(String metricKey) {
    this.metricKey = metricKey;
    this.backupScheme = null;
  }

  public MetricCache(String metricKey, ICacheBackupScheme backupScheme) {
    this.metricKey = metricKey;
    this.backupScheme = backupScheme;
  }

  public String getMetricKey() {
    return metricKey;
  }

  public void update(Resource resource, Number value) {
    // The backup is not touched here; new values reach it only when backup() runs.
    resource.addData(this.metricKey, value.doubleValue());
    this.cache.put(resource.getResourceKey(), value);
  }

  public void remove(Resource resource) {
    this.cache.remove(resource.getResourceKey());
    if (this.backupScheme != null) {
      this.backupScheme.remove(this.condenseKey(resource.getResourceKey()));
    }
  }

  public Number getCachedValue(Resource resource) {
    var value = this.cache.get(resource.getResourceKey());
    if (value == null && this.backupScheme != null) {
      value = this.backupScheme.get(this.condenseKey(resource.getResourceKey()));
      if (value != null) {
        this.cache.put(resource.getResourceKey(), value);
      }
    }

    return value;
  }

  public Number populate(Resource resource) {
    var value = getCachedValue(resource);
    // With no value in memory or backup, null is returned and the resource's data is left
    // unchanged.
    if (value == null) {
      return null;
    }

    resource.addData(this.metricKey, value.doubleValue());
    return value;
  }

  public void populate(Collection<Resource> resources) {
    // Return values are ignored, so resources with no cached value are just skipped.
    resources.forEach(this::populate);
  }

  public void backup() {
    if (this.backupScheme != null) {
      this.cache
          .entrySet()
          .forEach(
              entry ->
                  this.backupScheme.put(this.condenseKey(entry.getKey()), entry.getValue()));
    }
  }

  private String condenseKey(ResourceKey resourceKey) {
    // For adapter kind "A", resource kind "K" and one unique identifier "x", the key is "AKx";
    // with no unique identifier and name "n" it is "AKn".
    var key = resourceKey.getAdapterKind() + resourceKey.getResourceKind();
    // A key with no identifying identifier is told apart by its name.
    if (resourceKey.getIdentifiers().stream().noneMatch(i -> i.isPartOfUniqueness())) {
      key += resourceKey.getResourceName();
    }
    // Unique identifier values are appended in list order with no separator.
    for (var resourceIdentifierConfig : resourceKey.getIdentifiers()) {
      if (resourceIdentifierConfig.isPartOfUniqueness()) {
        key += resourceIdentifierConfig.getValue();
      }
    }

    return key;
  }
}
