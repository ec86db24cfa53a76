// Stand-in of the host's metric data point: not the real product.
package com.integrien.alive.common.adapter3;

/** One timestamped value of a metric: a number, or a string (then the number is null). */
public class MetricData {

   private final MetricKey metricKey;
   private final long timestamp;
   private final Double value;
   private final String stringValue;

   public MetricData(MetricKey metricKey, long timestamp, double value) {
      this.metricKey = metricKey;
      this.timestamp = timestamp;
      this.value = value;
      this.stringValue = null;
   }

   public MetricData(MetricKey metricKey, long timestamp, String stringValue) {
      this.metricKey = metricKey;
      this.timestamp = timestamp;
      this.value = null;
      this.stringValue = stringValue;
   }

   public MetricKey getMetricKey() {
      return metricKey;
   }

   public long getTimestamp() {
      return timestamp;
   }

   public Double getValue() {
      return value;
   }

   public String getStringValue() {
      return stringValue;
   }
}
