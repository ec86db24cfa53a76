/*
 * Stores cached numbers by string key outside memory.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

public interface ICacheBackupScheme {
  Number get(String key);

  void put(String key, Number value);

  void remove(String key);
}
