/*
 * Formats strings for logs: repr escapes one string Java-style and wraps it in double quotes, and
 * reprs joins several such results with commas inside parentheses.
 */
package com.vmware.tvs.vrealize.adapter.core.helpers;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A set of helper utilities for formatting the string for logs.
 *
 *
 */
public class LogFormat {

    public static String repr(String string) {
        return "\"" + StringEscapeUtils.escapeJava(string) + "\"";
    }

    public static String reprs(Iterable<String> strings) {
        // Two strings a and b give ("a", "b"), and an empty iterable gives ().
        return "(" + StreamSupport.stream(strings.spliterator(), false).map(LogFormat::repr)
                .collect(Collectors.joining(", ")) + ")";
    }
}
