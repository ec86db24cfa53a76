// Stand-in of the host's collect result of one resource: not the real product.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.events.ExternalEventData;
import com.integrien.alive.common.util.CommonConstants.ResourceStatusEnum;

import java.util.ArrayList;
import java.util.List;

/** What one collect reported for one resource: data, events, status with its message. */
public class ResourceCollectResult {

   private final ResourceConfig resource;
   private final List<MetricData> metricData = new ArrayList<>();
   private ExternalEventData events;
   private ResourceStatusEnum status;
   private String statusMessage;
   private boolean alertOnDown;

   public ResourceCollectResult(ResourceConfig resource) {
      this.resource = resource;
   }

   public ResourceConfig getResource() {
      return resource;
   }

   public void addMetricData(MetricData data) {
      metricData.add(data);
   }

   public List<MetricData> getMetricData() {
      return metricData;
   }

   /** The events reported on this resource, or null when there are none. */
   public ExternalEventData getEvents() {
      return events;
   }

   public ExternalEventData getOrCreateEvents() {
      if (events == null) {
         events = new ExternalEventData();
      }
      return events;
   }

   /** Null when the collect set no status. */
   public ResourceStatusEnum getStatus() {
      return status;
   }

   public String getStatusMessage() {
      return statusMessage;
   }

   /** True when the resource was set down with an alert. */
   public boolean isAlertOnDown() {
      return alertOnDown;
   }

   public void setStatus(ResourceStatusEnum status, String statusMessage, boolean alertOnDown) {
      this.status = status;
      this.statusMessage = statusMessage;
      this.alertOnDown = alertOnDown;
   }
}
