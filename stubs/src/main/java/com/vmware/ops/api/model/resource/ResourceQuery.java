// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import java.util.UUID;

/** Filters left null are not applied. */
public class ResourceQuery {

   private String[] adapterKind;
   private String[] resourceKind;
   private String[] name;
   private String[] regex;
   private ResourceState[] resourceState;
   private ResourceDataCollectionStatus[] resourceStatus;
   private UUID[] adapterInstanceId;
   private String propertyName;
   private String propertyValue;
   private String statKey;
   private boolean statKeyInclusive;
   private Double statKeyLowerBound;
   private Double statKeyUpperBound;

   public String[] getAdapterKind() {
      return adapterKind;
   }

   public void setAdapterKind(String[] adapterKind) {
      this.adapterKind = adapterKind;
   }

   public String[] getResourceKind() {
      return resourceKind;
   }

   public void setResourceKind(String[] resourceKind) {
      this.resourceKind = resourceKind;
   }

   public String[] getName() {
      return name;
   }

   public void setName(String[] name) {
      this.name = name;
   }

   public String[] getRegex() {
      return regex;
   }

   public void setRegex(String[] regex) {
      this.regex = regex;
   }

   public ResourceState[] getResourceState() {
      return resourceState;
   }

   public void setResourceState(ResourceState[] resourceState) {
      this.resourceState = resourceState;
   }

   public ResourceDataCollectionStatus[] getResourceStatus() {
      return resourceStatus;
   }

   public void setResourceStatus(ResourceDataCollectionStatus[] resourceStatus) {
      this.resourceStatus = resourceStatus;
   }

   public UUID[] getAdapterInstanceId() {
      return adapterInstanceId;
   }

   public void setAdapterInstanceId(UUID[] adapterInstanceId) {
      this.adapterInstanceId = adapterInstanceId;
   }

   public String getPropertyName() {
      return propertyName;
   }

   public void setPropertyName(String propertyName) {
      this.propertyName = propertyName;
   }

   public String getPropertyValue() {
      return propertyValue;
   }

   public void setPropertyValue(String propertyValue) {
      this.propertyValue = propertyValue;
   }

   public String getStatKey() {
      return statKey;
   }

   public void setStatKey(String statKey) {
      this.statKey = statKey;
   }

   public boolean isStatKeyInclusive() {
      return statKeyInclusive;
   }

   public void setStatKeyInclusive(boolean statKeyInclusive) {
      this.statKeyInclusive = statKeyInclusive;
   }

   public Double getStatKeyLowerBound() {
      return statKeyLowerBound;
   }

   public void setStatKeyLowerBound(Double statKeyLowerBound) {
      this.statKeyLowerBound = statKeyLowerBound;
   }

   public Double getStatKeyUpperBound() {
      return statKeyUpperBound;
   }

   public void setStatKeyUpperBound(Double statKeyUpperBound) {
      this.statKeyUpperBound = statKeyUpperBound;
   }
}
