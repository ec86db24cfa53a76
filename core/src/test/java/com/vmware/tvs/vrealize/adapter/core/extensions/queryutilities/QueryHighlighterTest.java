/*
 * Checks that QueryHighlighter writes a coloured HTML copy of each resource's query text into a
 * second property and skips resources that lack the text. It also checks that HighlightingConfig
 * refuses a named colour such as navy. Finally it checks that QueryFormatter starts clause
 * keywords on new lines only outside string literals and comments.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.queryutilities;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.vrops.logging.AdapterLoggerFactory;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QueryHighlighterTest {

   /**
    * Returns the string value of the first data item with the given metric name, or null when the
    * resource has none, as for a resource that was never highlighted.
    */
   private static String metric(Resource resource, String key) {
      for (MetricData data : resource.getAllData()) {
         if (data.getMetricKey().getMetric().equals(key)) {
            return data.getStringValue();
         }
      }
      return null;
   }

   @Test
   void queryTextBecomesColouredHtmlProperty() {
      Resource query = new Resource(new ResourceKey("q1", "Query", "Db"));
      // The text holds a keyword, a function, a string containing '<', a run of three spaces, a
      // block comment, null and a semicolon, so every colour of the config gets used.
      query.addData("query|text", "select count(*), 'a<b'   from t /* note */ where x is null;");
      Resource noText = new Resource(new ResourceKey("q2", "Query", "Db"));
      // As the expected HTML shows: #111111 colours select, #222222 the semicolon, #333333 from,
      // where and is, #444444 null, #555555 count, #666666 strings and #777777 comments.
      HighlightingConfig config = new HighlightingConfig("#111111", "#222222", "#333333", "#444444",
            "#555555", "#666666", "#777777");

      // noText comes first in the list, so a resource without query|text must not stop the one
      // after it.
      QueryHighlighter.highlightQueryTextForResources(new AdapterLoggerFactory(),
            Arrays.asList(noText, query), "query|text", "query|html", config);

      // Besides the colours, the output escapes quotes and '<' as entities, collapses the spaces
      // and starts FROM and WHERE on new lines, while select stays on the first line.
      assertEquals("<font color=\"#111111\">select</font> <font color=\"#555555\">count</font>(*), "
            + "<font color=\"#666666\">&#39;a&lt;b&#39;</font>\n"
            + "<font color=\"#333333\">from</font> t <font color=\"#777777\">/* note */</font>\n"
            + "<font color=\"#333333\">where</font> x <font color=\"#333333\">is</font> "
            + "<font color=\"#444444\">null</font><font color=\"#222222\">;</font>",
            metric(query, "query|html"));
      assertEquals(null, metric(noText, "query|html"));
   }

   @Test
   void invalidColourIsRefused() {
      assertThrows(IllegalArgumentException.class, () -> new HighlightingConfig("#111111", "#222222",
            "#333333", "#444444", "#555555", "#666666", "navy"));
   }

   @Test
   void formatterBreaksBeforeClausesOnlyOutsideStringsAndComments() {
      // The 'from' inside the string and the one after -- stay where they are, and the string
      // keeps its own newline. Runs of spaces, tabs and newlines between tokens collapse, the
      // blanks at both ends are dropped, and ORDER \t BY still breaks as one clause.
      assertEquals("SELECT a, b\nFROM t\nLEFT OUTER JOIN u ON t.id = u.id\n"
            + "WHERE s = 'x  from\ny' -- from here\nGROUP BY a\nORDER BY b",
            new QueryFormatter().prettyPrint("  SELECT a,\n   b FROM t LEFT OUTER JOIN u ON t.id = u.id "
                  + "WHERE s = 'x  from\ny' -- from here\n GROUP BY a ORDER \t BY b "));
   }
}
