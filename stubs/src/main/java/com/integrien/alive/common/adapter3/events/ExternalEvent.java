// Stand-in of the host's external event: not the real product.
package com.integrien.alive.common.adapter3.events;

import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;

import java.util.Date;

/** An event an adapter reports on a resource: when, what, how critical. */
public class ExternalEvent {

   private final long startDate;
   private final String message;
   private final boolean cancel;
   private AlertCriticalityEnum criticality = AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO;

   public ExternalEvent(long startDate, String message, boolean cancel) {
      this.startDate = startDate;
      this.message = message;
      this.cancel = cancel;
   }

   public String getMessage() {
      return message;
   }

   public AlertCriticalityEnum getCriticality() {
      return criticality;
   }

   public void setCriticality(AlertCriticalityEnum criticality) {
      this.criticality = criticality;
   }

   @Override
   public String toString() {
      return criticality + " " + message + " at " + new Date(startDate) + (cancel ? " (cancelled)" : "");
   }
}
