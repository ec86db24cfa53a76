/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.vmware.tvs.vrealize.adapter.core.data;

public class IdentifierNotFoundException extends Exception {
}
