// Stand-in of the host's relationship changes in a discovery result: not the real product.
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Parent-to-children link changes, in the order given: added, set (replacing), or removed. */
public class Relationships {

   public enum Operation {
      ADD, SET, REMOVE
   }

   public static class RelationshipItem {

      private final Operation operation;
      private final ResourceKey parent;
      private final List<ResourceKey> children;
      private final String adapterKind;

      RelationshipItem(Operation operation, ResourceKey parent, Collection<ResourceKey> children, String adapterKind) {
         this.operation = operation;
         this.parent = parent;
         this.children = new ArrayList<>(children);
         this.adapterKind = adapterKind;
      }

      public Operation getOperation() {
         return operation;
      }

      public ResourceKey getParent() {
         return parent;
      }

      public List<ResourceKey> getChildren() {
         return children;
      }

      /** For SET: only children of this adapter kind are replaced. */
      public String getAdapterKind() {
         return adapterKind;
      }
   }

   private final List<RelationshipItem> relationshipItems = new ArrayList<>();

   public void addRelationships(ResourceKey parent, Collection<ResourceKey> children) {
      relationshipItems.add(new RelationshipItem(Operation.ADD, parent, children, null));
   }

   public void setRelationships(ResourceKey parent, Collection<ResourceKey> children, String adapterKind) {
      relationshipItems.add(new RelationshipItem(Operation.SET, parent, children, adapterKind));
   }

   public void removeRelationships(ResourceKey parent, Collection<ResourceKey> children) {
      relationshipItems.add(new RelationshipItem(Operation.REMOVE, parent, children, null));
   }

   public List<RelationshipItem> getRelationshipItems() {
      return relationshipItems;
   }
}
