// Stand-in of the host's event factory: not the real product.
package com.integrien.alive.common.adapter3.events;

public class EventFactory {

   public static ExternalEvent createNotificationEvent(long startDate, String message, boolean cancel) {
      return new ExternalEvent(startDate, message, cancel);
   }
}
