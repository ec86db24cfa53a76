// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.common;

import java.util.Set;
import java.util.UUID;

public class ListTypes {

   public static class UUIDList {

      private final Set<UUID> uuids;

      public UUIDList(Set<UUID> uuids) {
         this.uuids = uuids;
      }

      public Set<UUID> getUuids() {
         return uuids;
      }
   }
}
