// Stand-in of the host's open data importer metric answer: not the real product.
package com.integrien.alive.common.adapter3.openapi;

public class MetricDataResult {

   private final DPList dataPointList;

   public MetricDataResult(DPList dataPointList) {
      this.dataPointList = dataPointList;
   }

   public DPList getDataPointList() {
      return dataPointList;
   }

   /** Parallel arrays of the data points, oldest first. */
   public static class DPList {

      public final long[] timestamps;
      public final double[] values;

      public DPList(long[] timestamps, double[] values) {
         this.timestamps = timestamps;
         this.values = values;
      }
   }
}
