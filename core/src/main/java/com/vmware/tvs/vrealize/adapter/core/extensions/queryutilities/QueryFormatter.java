package com.vmware.tvs.vrealize.adapter.core.extensions.queryutilities;

import java.util.regex.Pattern;

/**
 * Lays out a query text for reading: runs of white space become one space and each clause
 * starts on a new line. Quoted strings and comments are kept as written, and no markup is added.
 */
public class QueryFormatter {

   // The clauses that start a new line, matched as whole words in any letter case
   private static final Pattern CLAUSE = Pattern.compile("\\s*\\b(select|from|where|group\\s+by|"
         + "order\\s+by|having|union|(?:(?:inner|left|right|full|cross)\\s+(?:outer\\s+)?)?join|limit)\\b",
         Pattern.CASE_INSENSITIVE);

   /**
    * start is the first character not yet written out, and i looks for the next string or comment.
    * A verbatim end is always past i, so the loop always moves forward.
    */
   public String prettyPrint(String query) {
      StringBuilder pretty = new StringBuilder();
      int start = 0;
      int i = 0;
      while (i < query.length()) {
         int end = endOfVerbatim(query, i);
         if (end < 0) {
            i++;
            continue;
         }
         // Lay out the text before the string or comment, then copy it unchanged
         layOut(pretty, query.substring(start, i));
         pretty.append(query, i, end);
         start = end;
         i = end;
      }
      layOut(pretty, query.substring(start));
      return pretty.toString().trim();
   }

   /**
    * Returns where the quoted string or comment starting at i ends, or -1 when none starts there.
    * One left open runs to the end of the text.
    */
   private int endOfVerbatim(String query, int i) {
      char c = query.charAt(i);
      if (c == '\'' || c == '"') {
         for (int j = i + 1; j < query.length(); j++) {
            // A backslash skips the next character, so an escaped quote does not end the string.
            if (query.charAt(j) == '\\') {
               j++;
            } else if (query.charAt(j) == c) {
               return j + 1;
            }
         }
         return query.length();
      }
      if (query.startsWith("/*", i)) {
         int close = query.indexOf("*/", i + 2);
         return close < 0 ? query.length() : close + 2;
      }
      if (query.startsWith("--", i)) {
         // The line break ending a line comment is kept, or the next line would join the comment
         int close = query.indexOf('\n', i);
         return close < 0 ? query.length() : close + 1;
      }
      return -1;
   }

   private void layOut(StringBuilder pretty, String text) {
      // White space is collapsed first so that a clause split over lines, such as "order\nby",
      // still matches, and \s* takes the space before it. Example: "select a  from t" gives
      // "\nselect a\nfrom t".
      String laidOut = CLAUSE.matcher(text.replaceAll("\\s+", " ")).replaceAll("\n$1");
      // After a line comment the line is already broken
      if (pretty.length() > 0 && pretty.charAt(pretty.length() - 1) == '\n') {
         laidOut = laidOut.replaceFirst("^\\s+", "");
      }
      pretty.append(laidOut);
   }
}
