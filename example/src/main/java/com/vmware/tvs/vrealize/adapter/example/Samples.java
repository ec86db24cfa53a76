/*
 * Parses the samples file once into resource, value and alert rows, then answers queries on them:
 * the resource tree, a resource's values in a time window, its latest values and its events. Every
 * time is fixed against readTime, taken when the object is built, so repeated calls on one
 * instance agree. Resources are matched to value and alert rows through their ID identifier.
 */
package com.vmware.tvs.vrealize.adapter.example;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.adapter3.events.EventFactory;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The samples file the example pack monitors. One row per line, fields separated by commas, times in
 * minutes relative to when the file is read (negative is in the past):
 *   resource,kind,id,name,parent id
 *   value,resource id,metric key,minutes,number or text (text is a property)
 *   alert,resource id,minutes,INFO|WARNING|IMMEDIATE|CRITICAL,message
 */
public class Samples {

   /**
    * Keyed by resource id. A later row with the same id replaces the earlier row's fields but
    * keeps the earlier row's place in the iteration order.
    */
   private final Map<String, String[]> resourceRows = new LinkedHashMap<>();
   private final List<String[]> valueRows = new ArrayList<>();
   private final List<String[]> alertRows = new ArrayList<>();
   /**
    * The zero point of every minutes field in the file.
    */
   private final long readTime = System.currentTimeMillis();

   public static Samples read(String path) throws IOException {
      Samples samples = new Samples();
      for (String line : Files.readAllLines(Paths.get(path))) {
         // Blank lines and lines starting with # are skipped. A # after leading spaces is not
         // treated as a comment; that line reaches the switch and is rejected as an unknown row
         // type.
         if (line.trim().isEmpty() || line.startsWith("#")) {
            continue;
         }
         // The -1 limit keeps trailing empty fields, so a resource row ending in an empty parent
         // id still has five fields and row[4] exists.
         String[] row = line.split(",", -1);
         switch (row[0]) {
            case "resource":
               samples.resourceRows.put(row[2], row);
               break;
            case "value":
               samples.valueRows.add(row);
               break;
            case "alert":
               samples.alertRows.add(row);
               break;
            default:
               throw new IOException("Unknown row type [" + row[0] + "] in " + path);
         }
      }
      return samples;
   }

   private long time(String minutes) {
      // Converts minutes to milliseconds from readTime: "-30" gives readTime minus 1,800,000. Text
      // that is not a whole number throws NumberFormatException.
      return readTime + Long.parseLong(minutes.trim()) * 60 * 1000;
   }

   /** Every resource of the file, linked to its parent. */
   public ResourceCollection resources() {
      // Two passes: all resources are built first, so a parent listed after its child can still be
      // linked.
      Map<String, Resource> byId = new LinkedHashMap<>();
      for (String[] row : resourceRows.values()) {
         ResourceKey key = new ResourceKey(row[3], row[1], ExampleAdapter.ADAPTER_KIND,
               Collections.singletonList(new ResourceIdentifierConfig(ExampleAdapter.ID, row[2], true)));
         byId.put(row[2], new Resource(key));
      }
      ResourceCollection resources = new ResourceCollection();
      for (String[] row : resourceRows.values()) {
         Resource resource = byId.get(row[2]);
         // A parent id that names no resource, such as an empty one, leaves the resource without a
         // parent.
         if (byId.containsKey(row[4])) {
            resource.addParent(byId.get(row[4]));
         }
         resources.add(resource);
      }
      return resources;
   }

   /**
    * Null when the resource has no ID identifier; then no row's id equals it, and the resource
    * gets no values or events.
    */
   private static String idOf(Resource resource) {
      for (ResourceIdentifierConfig identifier : resource.getIdentifiers()) {
         if (identifier.getKey().equals(ExampleAdapter.ID)) {
            return identifier.getValue();
         }
      }
      return null;
   }

   private static MetricData data(String key, long time, String value) {
      // A value that parses as a double becomes a metric, so "41" becomes 41.0. Anything else,
      // such as "site-a", becomes a property holding its text.
      MetricKey metricKey = MetricKey.parseMetricKey(key);
      try {
         return new MetricData(metricKey, time, Double.parseDouble(value));
      } catch (NumberFormatException e) {
         metricKey.setProperty(true);
         return new MetricData(metricKey, time, value);
      }
   }

   /** The resource's samples between start and end, each at its own time. */
   public List<MetricData> values(Resource resource, long start, long end) {
      List<MetricData> values = new ArrayList<>();
      for (String[] row : valueRows) {
         long time = time(row[3]);
         // Both window bounds are inclusive.
         if (row[1].equals(idOf(resource)) && time >= start && time <= end) {
            values.add(data(row[2], time, row[4]));
         }
      }
      return values;
   }

   /** The resource's latest sample of each metric, as its value now. */
   public List<MetricData> currentValues(Resource resource) {
      Map<String, String[]> latest = new LinkedHashMap<>();
      for (String[] row : valueRows) {
         String[] held = latest.get(row[2]);
         // Keeps, per metric key, this resource's row with the latest time; on equal times the
         // later row in the file wins. Rows at -10 and -5 minutes for one key keep the -5 row.
         if (row[1].equals(idOf(resource)) && (held == null || time(row[3]) >= time(held[3]))) {
            latest.put(row[2], row);
         }
      }
      List<MetricData> values = new ArrayList<>();
      for (String[] row : latest.values()) {
         // Stamped with readTime rather than the sample's own time, so the latest sample reads as
         // the current value.
         values.add(data(row[2], readTime, row[4]));
      }
      return values;
   }

   /** One event per alert row of the resource. */
   public List<ExternalEvent> events(Resource resource) {
      List<ExternalEvent> events = new ArrayList<>();
      for (String[] row : alertRows) {
         if (row[1].equals(idOf(resource))) {
            ExternalEvent event = EventFactory.createNotificationEvent(time(row[2]), row[4], false);
            // The severity field selects the enum constant by name; a name with no matching
            // constant makes valueOf throw IllegalArgumentException.
            event.setCriticality(AlertCriticalityEnum.valueOf("ALERT_CRITICALITY_LEVEL_" + row[3]));
            events.add(event);
         }
      }
      return events;
   }
}
