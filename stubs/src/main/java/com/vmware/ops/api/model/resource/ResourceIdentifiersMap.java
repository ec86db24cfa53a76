// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.resource;

import java.util.Map;

public class ResourceIdentifiersMap {

   private final Map<String, String> identifiers;

   public ResourceIdentifiersMap(Map<String, String> identifiers) {
      this.identifiers = identifiers;
   }

   public Map<String, String> getIdentifiers() {
      return identifiers;
   }
}
