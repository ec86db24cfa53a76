// Stand-in of the host's common constants: not the real product.
package com.integrien.alive.common.util;

public class CommonConstants {

   public enum ResourceStatusEnum {
      RESOURCE_STATUS_NONE,
      RESOURCE_STATUS_DATA_RECEIVING,
      RESOURCE_STATUS_NO_DATA_RECEIVING,
      RESOURCE_STATUS_DOWN
   }

   public enum IdentifierType {
      IDENTIFYING(1),
      INFORMATIONAL(2);

      public final int type;

      IdentifierType(int type) {
         this.type = type;
      }
   }
}
