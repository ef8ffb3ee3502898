// Stand-in for Confluent's rest-utils RestConfig, written from cc-rbac's callers: the REST keys
// (listeners, shutdown.graceful.ms) over a map of the application's properties.
package io.confluent.rest;

import java.util.HashMap;
import java.util.Map;

public class RestConfig {
  public static final String LISTENERS_CONFIG = "listeners";
  public static final String SHUTDOWN_GRACEFUL_MS_CONFIG = "shutdown.graceful.ms";

  private final Map<String, Object> originals;

  public RestConfig(Map<?, ?> props) {
    originals = new HashMap<>();
    props.forEach((k, v) -> originals.put(String.valueOf(k), v));
  }

  public Map<String, Object> originals() {
    return originals;
  }

  /**
   * A missing key gives null in this stub, unlike Kafka's AbstractConfig, which throws
   * ConfigException.
   */
  public String getString(String key) {
    Object value = originals.get(key);
    return value == null ? null : String.valueOf(value).trim();
  }

  public String getString(String key, String defaultValue) {
    String value = getString(key);
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  public int getInt(String key, int defaultValue) {
    return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
  }

  public long getLong(String key, long defaultValue) {
    return Long.parseLong(getString(key, String.valueOf(defaultValue)));
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
  }
}
