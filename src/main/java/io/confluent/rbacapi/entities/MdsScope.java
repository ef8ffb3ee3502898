/*
 * Wraps an authorizer Scope so v2alpha1 requests can validate it with V2ValidMdsScope;
 * MdsJacksonModule writes and reads it as the bare scope.
 */
package io.confluent.rbacapi.entities;

import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.authorizer.Scope;

import java.util.List;
import java.util.Map;

/**
 * The scope of a v2alpha1 request; in JSON it is the scope itself: {"path":[...],"clusters":{...}}.
 */
@V2ValidMdsScope
public class MdsScope {
  private final Scope scope;

  public MdsScope(Scope scope) {
    this.scope = scope;
  }

  public static MdsScope of(Scope scope) {
    return new MdsScope(scope);
  }

  public Scope scope() {
    return scope;
  }

  public List<String> path() {
    return scope.path();
  }

  public Map<String, String> clusters() {
    return scope.clusters();
  }

  @Override
  public String toString() {
    // String.valueOf gives "null" for a missing scope instead of throwing.
    return String.valueOf(scope);
  }
}
