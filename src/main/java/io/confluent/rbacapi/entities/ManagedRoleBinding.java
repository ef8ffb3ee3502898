package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.rbac.RoleBinding;

/**
 * A role binding seen from a scope, and whether the caller may manage (alter) it.
 */
public class ManagedRoleBinding {
  @JsonProperty
  public final RoleBinding roleBinding;
  @JsonProperty
  public final boolean alterAccess;

  @JsonCreator
  public ManagedRoleBinding(@JsonProperty("roleBinding") RoleBinding roleBinding,
                            @JsonProperty("alterAccess") boolean alterAccess) {
    this.roleBinding = roleBinding;
    this.alterAccess = alterAccess;
  }

  @Override
  public String toString() {
    return "ManagedRoleBinding(" + roleBinding + ", alterAccess=" + alterAccess + ")";
  }
}
