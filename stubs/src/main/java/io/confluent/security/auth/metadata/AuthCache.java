// Stand-in for Confluent's metadata AuthCache, written from cc-rbac's callers: the role definitions
// and the health of the store behind them.
package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.rbac.RbacRoles;

public interface AuthCache {

  RbacRoles rbacRoles();

  Result status();

  class Result {
    private final boolean healthy;

    @JsonCreator
    public Result(@JsonProperty("healthy") boolean healthy) {
      this.healthy = healthy;
    }

    @JsonProperty("healthy")
    public boolean isHealthy() {
      return healthy;
    }
  }
}
