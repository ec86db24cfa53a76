// Stand-in of the host's relationship tree node (a resource with its parents and children): not
// the real product.
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.List;

public class ResourceRelationship {

   private final ResourceKey resourceKey;
   private final List<ResourceRelationship> parents = new ArrayList<>();
   private final List<ResourceRelationship> children = new ArrayList<>();

   public ResourceRelationship(ResourceKey resourceKey) {
      this.resourceKey = resourceKey;
   }

   public ResourceKey getResourceKey() {
      return resourceKey;
   }

   /** The live list of parent nodes. */
   public List<ResourceRelationship> getParents() {
      return parents;
   }

   /** The live list of child nodes. */
   public List<ResourceRelationship> getChildren() {
      return children;
   }
}
