// Stand-in of the host's event constants: not the real product.
package com.integrien.alive.common.adapter3.events;

public class EventConstants {

   public enum AlertCriticalityEnum {
      ALERT_CRITICALITY_LEVEL_INFO,
      ALERT_CRITICALITY_LEVEL_WARNING,
      ALERT_CRITICALITY_LEVEL_IMMEDIATE,
      ALERT_CRITICALITY_LEVEL_CRITICAL
   }
}
