// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.stat;

import java.util.UUID;

public class LatestStatQuery {

   private UUID[] resourceId;
   private String[] statKey;

   public UUID[] getResourceId() {
      return resourceId;
   }

   public void setResourceId(UUID[] resourceId) {
      this.resourceId = resourceId;
   }

   /** No keys means every key. */
   public String[] getStatKey() {
      return statKey;
   }

   public void setStatKey(String[] statKey) {
      this.statKey = statKey;
   }
}
