/*
 * Wraps RestConfig so that listeners default to port 8090 on all interfaces when the given
 * settings name none.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the REST application of cc-rbac is started with.
 */
public class RbacApiAppConfig extends RestConfig {
  public static final String DEFAULT_LISTENERS = "http://0.0.0.0:8090";

  public RbacApiAppConfig(Map<?, ?> props) {
    super(withDefaults(props));
  }

  /**
   * Static because it runs before the super constructor. It copies the map, so the caller's map is
   * left unchanged, and putIfAbsent keeps any listeners that were given.
   */
  private static Map<Object, Object> withDefaults(Map<?, ?> props) {
    Map<Object, Object> all = new HashMap<>(props);
    all.putIfAbsent(LISTENERS_CONFIG, DEFAULT_LISTENERS);
    return all;
  }
}
