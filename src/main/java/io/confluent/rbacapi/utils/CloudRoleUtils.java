package io.confluent.rbacapi.utils;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Resolves a role name or display name, bound at a scope (and on resources), to the concrete role:
 * the one whose main policy is bound at the scope's binding scope and, for resources, names their types.
 */
public class CloudRoleUtils {

  public Role resolveRoleByDisplayNameAndResource(Collection<Role> roles, String displayName, Scope scope,
                                                  List<ResourcePattern> resourcePatterns) {
    return candidates(roles, displayName, scope).stream()
        .filter(role -> resourcePatterns.stream().allMatch(pattern -> bindsType(role, pattern.resourceType())))
        .findFirst().orElse(null);
  }

  public Role resolveRoleByDisplayName(Collection<Role> roles, String displayName, Scope scope) {
    return candidates(roles, displayName, scope).stream().findFirst().orElse(null);
  }

  /** True if one of the role's resource-bound policies names the resource type (or All). */
  public static boolean bindsType(Role role, ResourceType resourceType) {
    return role.flatAccessPolicies().stream().filter(AccessPolicy::bindWithResource)
        .anyMatch(policy -> policy.allowedOperations(resourceType) != null
            || policy.allowedOperations(ResourceType.ALL) != null);
  }

  private static List<Role> candidates(Collection<Role> roles, String displayName, Scope scope) {
    String bindingScope = scope.bindingScope();
    return roles.stream()
        .filter(role -> displayName.equals(role.name()) || displayName.equals(role.displayName()))
        .filter(role -> role.policy() != null && bindingScope.equals(role.policy().bindingScope()))
        .collect(Collectors.toList());
  }
}
