// Stand-in of the host's Suite API model: not the real product.
package com.vmware.ops.api.model.stat;

import java.util.List;
import java.util.UUID;

/** One stat key's samples; numeric samples are in data, string samples in values (null when none). */
public class Stat {

   private final String statKey;
   private final long[] timestamps;
   private final double[] data;
   private final String[] values;

   public Stat(String statKey, long[] timestamps, double[] data, String[] values) {
      this.statKey = statKey;
      this.timestamps = timestamps;
      this.data = data;
      this.values = values;
   }

   public double[] getData() {
      return data;
   }

   public String[] getValues() {
      return values;
   }

   public static class Stats {

      private final List<Stat> statList;

      public Stats(List<Stat> statList) {
         this.statList = statList;
      }

      public List<Stat> getStatList() {
         return statList;
      }
   }

   public static class ResourceStats {

      private final UUID id;
      private final Stats stats;

      public ResourceStats(UUID id, Stats stats) {
         this.id = id;
         this.stats = stats;
      }

      public UUID getId() {
         return id;
      }

      public Stats getStats() {
         return stats;
      }
   }

   public static class ResourcesStats {

      private final List<ResourceStats> values;

      public ResourcesStats(List<ResourceStats> values) {
         this.values = values;
      }

      public List<ResourceStats> getValues() {
         return values;
      }
   }
}
