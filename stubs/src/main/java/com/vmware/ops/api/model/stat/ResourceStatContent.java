// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResourceStatContent {

   private UUID id;
   private final List<StatContent> statContents = new ArrayList<>();

   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   public void addStatContent(StatContent statContent) {
      statContents.add(statContent);
   }

   public List<StatContent> getStatContents() {
      return statContents;
   }

   public static class ResourcesStatContents {

      private final List<ResourceStatContent> resourceStatContents;

      public ResourcesStatContents(List<ResourceStatContent> resourceStatContents) {
         this.resourceStatContents = resourceStatContents;
      }

      public List<ResourceStatContent> getResourceStatContents() {
         return resourceStatContents;
      }
   }
}
