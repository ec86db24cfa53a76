package com.vmware.tvs.vrealize.adapter.core.extensions.queryutilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The lower-case word groups the query highlighter colors. A token is looked up after
 * toLowerCase, and the groups are tried in the order begin, keyword, literal, built in, end.
 */
public class QueryHighlighterConstants {

   /**
    * Words that start a statement.
    */
   public static final Collection<String> BEGIN_KEYWORDS = words("select", "insert", "update",
         "delete", "merge", "with", "create", "alter", "drop", "truncate", "exec", "execute");

   /**
    * Words that make up the clauses of a statement.
    */
   public static final Collection<String> KEYWORDS = words("from", "where", "and", "or", "not",
         "in", "is", "like", "between", "exists", "as", "on", "join", "inner", "outer", "left",
         "right", "full", "cross", "group", "order", "by", "having", "union", "all", "distinct",
         "into", "values", "set", "case", "when", "then", "else", "end", "asc", "desc", "top",
         "limit", "offset", "table", "view", "index");

   /**
    * Constant values.
    */
   public static final Collection<String> LITERALS = words("null", "true", "false");

   /**
    * Built-in functions.
    */
   public static final Collection<String> BUILT_IN_KEYWORDS = words("count", "sum", "avg", "min",
         "max", "coalesce", "isnull", "nullif", "cast", "convert", "upper", "lower", "substring",
         "len", "length", "trim", "round", "abs", "getdate", "now", "datediff", "dateadd");

   /**
    * Single characters that end a statement; only found as the last character of a token.
    */
   public static final Collection<String> END_KEYWORDS = words(";");

   /**
    * Duplicate words collapse in the HashSet, and the returned set is read-only, so no group can
    * be changed at run time. Every entry must be lower case, because tokens are lowered before the
    * lookup and an upper-case entry would never match.
    */
   private static Collection<String> words(String... words) {
      return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(words)));
   }
}
