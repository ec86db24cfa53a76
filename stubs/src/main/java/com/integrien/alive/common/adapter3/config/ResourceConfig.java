// Stand-in of the host's resource configuration: not the real product.
package com.integrien.alive.common.adapter3.config;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A resource as the host knows it: its id, its key, its collection interval and credential. */
public class ResourceConfig implements Comparable<ResourceConfig> {

   private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.<String>naturalOrder());

   private Integer resourceId;
   private final ResourceKey resourceKey;
   private MetricInfo metricInfo;
   private final Set<ResourceGroupConfig> resourceGroups = new HashSet<>();
   private int interval = 5;
   private CredentialConfig resourceCredential;

   public ResourceConfig() {
      this.resourceKey = new ResourceKey();
   }

   public ResourceConfig(Integer resourceId) {
      this();
      this.resourceId = resourceId;
   }

   public ResourceConfig(ResourceKey resourceKey) {
      this.resourceKey = resourceKey;
   }

   public ResourceConfig(Integer resourceId, MetricInfo metricInfo) {
      this(resourceId);
      this.metricInfo = metricInfo;
   }

   public ResourceConfig(Integer resourceId, MetricInfo metricInfo, ResourceKey resourceKey) {
      this(resourceKey);
      this.resourceId = resourceId;
      this.metricInfo = metricInfo;
   }

   public Integer getResourceId() {
      return resourceId;
   }

   public void setResourceId(Integer resourceId) {
      this.resourceId = resourceId;
   }

   public ResourceKey getResourceKey() {
      return resourceKey;
   }

   public String getResourceName() {
      return resourceKey.getResourceName();
   }

   public void setResourceName(String resourceName) {
      resourceKey.setResourceName(resourceName);
   }

   public String getResourceKind() {
      return resourceKey.getResourceKind();
   }

   public void setResourceKind(String resourceKind) {
      resourceKey.setResourceKind(resourceKind);
   }

   public String getAdapterKind() {
      return resourceKey.getAdapterKind();
   }

   public void setAdapterKind(String adapterKind) {
      resourceKey.setAdapterKind(adapterKind);
   }

   public List<ResourceIdentifierConfig> getResourceIdentifiers() {
      return resourceKey.getIdentifiers();
   }

   public void addResourceIdentifier(ResourceIdentifierConfig identifier) {
      resourceKey.addIdentifier(identifier);
   }

   public Set<ResourceGroupConfig> getResourceGroups() {
      return resourceGroups;
   }

   /** The collection interval in minutes. */
   public int getInterval() {
      return interval;
   }

   public void setInterval(int interval) {
      this.interval = interval;
   }

   public void setResourceCredential(CredentialConfig resourceCredential) {
      this.resourceCredential = resourceCredential;
   }

   /** Orders by adapter kind, resource kind, then name. */
   @Override
   public int compareTo(ResourceConfig other) {
      int c = TEXT.compare(getAdapterKind(), other.getAdapterKind());
      if (c == 0) {
         c = TEXT.compare(getResourceKind(), other.getResourceKind());
      }
      return c != 0 ? c : TEXT.compare(getResourceName(), other.getResourceName());
   }
}
