// Stand-in for Confluent's RBAC Role, written from cc-rbac's callers: a named role with a display name,
// the namespaces it belongs to (comma-separated), its main access policy, whose binding scope is where
// the role is bound, and further policies at other binding scopes.
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Role {
  private final String name;
  private final String displayName;
  private final String namespace;
  private final boolean internal;
  private final AccessPolicy policy;
  private final List<AccessPolicy> policies;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("namespace") String namespace,
              @JsonProperty("internal") boolean internal,
              @JsonProperty("policy") AccessPolicy policy,
              @JsonProperty("policies") List<AccessPolicy> policies) {
    this.name = name;
    this.displayName = displayName == null ? name : displayName;
    this.namespace = namespace;
    this.internal = internal;
    this.policy = policy;
    this.policies = policies == null ? Collections.emptyList() : policies;
  }

  @JsonProperty
  public String name() {
    return name;
  }

  @JsonProperty
  public String displayName() {
    return displayName;
  }

  @JsonProperty
  public String namespace() {
    return namespace;
  }

  @JsonProperty
  public boolean internal() {
    return internal;
  }

  /** The main policy: its binding scope is where this role is bound. */
  @JsonProperty
  public AccessPolicy policy() {
    return policy;
  }

  @JsonProperty
  public List<AccessPolicy> policies() {
    return policies;
  }

  public boolean isInNamespace(String ns) {
    return namespace != null && Arrays.asList(namespace.split(",")).contains(ns);
  }

  public Collection<AccessPolicy> flatAccessPolicies() {
    List<AccessPolicy> all = new ArrayList<>();
    if (policy != null) {
      all.add(policy);
    }
    all.addAll(policies);
    return all;
  }

  public Map<String, Collection<AccessPolicy>> accessPolicies() {
    Map<String, Collection<AccessPolicy>> byScope = new LinkedHashMap<>();
    flatAccessPolicies().forEach(p -> byScope.computeIfAbsent(p.bindingScope(), s -> new ArrayList<>()).add(p));
    return byScope;
  }

  public Set<String> bindingScopes() {
    return accessPolicies().keySet();
  }

  @Override
  public String toString() {
    return "Role(" + name + ", displayName=" + displayName + ", namespace=" + namespace + ", " + flatAccessPolicies() + ")";
  }
}
