// Stand-in of the host's discovery result: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.integrien.alive.common.adapter3.describe.ResourceKindDescribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** New resources and resource kinds, renames, state changes and relationship changes reported to the host. */
public class DiscoveryResult {

   public enum StateChangeEnum {
      START, STOP, START_MAINTENANCE, STOP_MAINTENANCE, NOTEXIST
   }

   public static class StateChange {

      private final StateChangeEnum state;
      private final Long startTime;
      private final Long endTime;

      public StateChange(StateChangeEnum state) {
         this(state, null, null);
      }

      public StateChange(StateChangeEnum state, Long startTime, Long endTime) {
         this.state = state;
         this.startTime = startTime;
         this.endTime = endTime;
      }

      public StateChangeEnum getState() {
         return state;
      }
   }

   private final ResourceConfig adapterInstResource;
   private final List<ResourceConfig> resources = new ArrayList<>();
   private final List<ResourceConfig> renamedResources = new ArrayList<>();
   private final Map<String, ResourceKindDescribe> resourceKinds = new LinkedHashMap<>();
   private final Map<ResourceKey, StateChange> stateChanges = new LinkedHashMap<>();
   private final Relationships relationships = new Relationships();

   public DiscoveryResult(ResourceConfig adapterInstResource) {
      this.adapterInstResource = adapterInstResource;
   }

   /** A kind of the adapter instance's adapter kind. */
   public void addResourceKind(ResourceKindDescribe kind, MultiLanguageDescriptionsDescribe names) {
      addResourceKind(adapterInstResource == null ? null : adapterInstResource.getAdapterKind(), kind, names);
   }

   public void addResourceKind(String adapterKind, ResourceKindDescribe kind, MultiLanguageDescriptionsDescribe names) {
      resourceKinds.put(adapterKind + "::" + kind.getKey(), kind);
   }

   /** The added kinds keyed "adapterKind::resourceKind". */
   public Map<String, ResourceKindDescribe> getResourceKinds() {
      return resourceKinds;
   }

   public void addResource(ResourceConfig resource) {
      resources.add(resource);
   }

   public List<ResourceConfig> getResources() {
      return resources;
   }

   public int getNumberOfResources() {
      return resources.size();
   }

   public void addRenamedResource(ResourceConfig resource) {
      renamedResources.add(resource);
   }

   public List<ResourceConfig> getRenamedResources() {
      return renamedResources;
   }

   public void addStateChange(ResourceKey resource, StateChange stateChange) {
      stateChanges.put(resource, stateChange);
   }

   public Map<ResourceKey, StateChange> getStateChanges() {
      return stateChanges;
   }

   public void addRelationships(Relationships more) {
      relationships.getRelationshipItems().addAll(more.getRelationshipItems());
   }

   public Relationships getRelationships() {
      return relationships;
   }
}
