// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A resource as the host answers it; an empty one (no identifier, no key) stands for "none". */
public class ResourceDto {

   private UUID identifier;
   private ResourceKey resourceKey;
   private final List<ResourceStatusState> resourceStatusStates = new ArrayList<>();

   public ResourceDto() {
   }

   public ResourceDto(UUID identifier, ResourceKey resourceKey) {
      this.identifier = identifier;
      this.resourceKey = resourceKey;
   }

   public UUID getIdentifier() {
      return identifier;
   }

   public ResourceKey getResourceKey() {
      return resourceKey;
   }

   public List<ResourceStatusState> getResourceStatusStates() {
      return resourceStatusStates;
   }

   public static class ResourceDtoList {

      private final List<ResourceDto> resourceList;

      public ResourceDtoList(List<ResourceDto> resourceList) {
         this.resourceList = resourceList;
      }

      public List<ResourceDto> getResourceList() {
         return resourceList;
      }
   }

   public static class ResourceRelationDto {

      private final List<ResourceDto> resourceList;

      public ResourceRelationDto(List<ResourceDto> resourceList) {
         this.resourceList = resourceList;
      }

      public List<ResourceDto> getResourceList() {
         return resourceList;
      }
   }
}
