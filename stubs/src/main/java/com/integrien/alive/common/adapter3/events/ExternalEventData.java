// Stand-in of the host's events of one resource in a collect result: not the real product.
package com.integrien.alive.common.adapter3.events;

import java.util.ArrayList;
import java.util.List;

public class ExternalEventData {

   private final List<ExternalEvent> events = new ArrayList<>();

   public void addEvent(ExternalEvent event) {
      events.add(event);
   }

   public List<ExternalEvent> getEvents() {
      return events;
   }
}
