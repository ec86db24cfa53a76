// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.property;

import java.util.UUID;

public class PropertiesQuery {

   private UUID[] resourceIds;
   private String[] propertyKeys;

   public UUID[] getResourceIds() {
      return resourceIds;
   }

   public void setResourceIds(UUID[] resourceIds) {
      this.resourceIds = resourceIds;
   }

   /** No keys means every key. */
   public String[] getPropertyKeys() {
      return propertyKeys;
   }

   public void setPropertyKeys(String[] propertyKeys) {
      this.propertyKeys = propertyKeys;
   }
}
