/*
 * Groups role bindings under one scope, as a JSON object with a scope and a rolebindings map,
 * built by Jackson through the annotated constructor.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.Collection;
import java.util.Map;

/**
 * The role bindings at one scope: principal to role name to the bound resource patterns.
 */
public class ScopeRoleBindingMapping {
  private final MdsScope scope;
  /**
   * The outer key is a principal and the inner key a role name: {P: {R: [patterns]}} means
   * principal P has role R on those patterns at this scope.
   */
  private final Map<String, Map<String, Collection<ResourcePattern>>> rolebindings;

  @JsonCreator
  public ScopeRoleBindingMapping(
      @JsonProperty("scope") MdsScope scope,
      @JsonProperty("rolebindings") Map<String, Map<String, Collection<ResourcePattern>>> rolebindings) {
    this.scope = scope;
    this.rolebindings = rolebindings;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public Map<String, Map<String, Collection<ResourcePattern>>> rolebindings() {
    return rolebindings;
  }

  @Override
  public String toString() {
    return "ScopeRoleBindingMapping(" + scope + ", " + rolebindings + ")";
  }
}
