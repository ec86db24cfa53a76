// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import java.util.List;

public class ResourceKey {

   private final String name;
   private final String resourceKindKey;
   private final String adapterKindKey;
   private final List<ResourceIdentifier> resourceIdentifiers;

   public ResourceKey(String name, String resourceKindKey, String adapterKindKey,
         List<ResourceIdentifier> resourceIdentifiers) {
      this.name = name;
      this.resourceKindKey = resourceKindKey;
      this.adapterKindKey = adapterKindKey;
      this.resourceIdentifiers = resourceIdentifiers;
   }

   public String getName() {
      return name;
   }

   public String getResourceKindKey() {
      return resourceKindKey;
   }

   public String getAdapterKindKey() {
      return adapterKindKey;
   }

   public List<ResourceIdentifier> getResourceIdentifiers() {
      return resourceIdentifiers;
   }

   @Override
   public String toString() {
      StringBuilder text = new StringBuilder(adapterKindKey + "::" + resourceKindKey + "::" + name);
      for (ResourceIdentifier identifier : resourceIdentifiers) {
         text.append("::").append(identifier.getName()).append('=').append(identifier.getValue());
      }
      return text.toString();
   }
}
