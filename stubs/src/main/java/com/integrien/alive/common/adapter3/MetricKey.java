// Stand-in of the host's metric key: not the real product.
package com.integrien.alive.common.adapter3;

import java.util.Objects;

/** A metric or property key such as "cpu|usage"; equal when the whole key text is equal. */
public class MetricKey {

   private String metric;
   private boolean property;

   public MetricKey(String metric) {
      this.metric = metric;
   }

   /** An empty key, built up with add. */
   public MetricKey(boolean property) {
      this.metric = "";
      this.property = property;
   }

   public static MetricKey parseMetricKey(String key) {
      return new MetricKey(key);
   }

   /** Appends a group or attribute part to the key. */
   public MetricKey add(String part) {
      metric = metric.isEmpty() ? part : metric + "|" + part;
      return this;
   }

   /** The whole key, groups and attribute joined by "|". */
   public String getMetric() {
      return metric;
   }

   public boolean isProperty() {
      return property;
   }

   public void setProperty(boolean property) {
      this.property = property;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof MetricKey && Objects.equals(metric, ((MetricKey) o).metric);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(metric);
   }

   @Override
   public String toString() {
      return metric;
   }
}
