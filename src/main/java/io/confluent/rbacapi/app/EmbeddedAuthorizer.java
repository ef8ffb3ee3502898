package io.confluent.rbacapi.app;

import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions from the role bindings in the store and the role definitions. A binding applies
 * to an action when its scope is on the action scope's lineage (at or above it, or below it); a
 * policy of its role applies when the policy's binding scope is one of the action scope's levels.
 * A policy at a level above the binding (say the environment policy of a cloud-cluster binding) also
 * applies in the whole subtree of the binding's ancestor at that level, root excepted. A super user
 * (super.users) is allowed everything.
 */
public class EmbeddedAuthorizer implements Authorizer {
  public static final Operation ALTER_ACCESS = new Operation("AlterAccess");
  public static final Operation DESCRIBE_ACCESS = new Operation("DescribeAccess");

  private final RbacStore store;
  private final ConfluentAuditLogProvider auditLogProvider;
  private final Set<KafkaPrincipal> superUsers;
  private final Set<String> resourceTypes;
  private final Set<String> operations;

  public EmbeddedAuthorizer(RbacStore store, ConfluentAuditLogProvider auditLogProvider,
                            Set<KafkaPrincipal> superUsers) {
    this.store = store;
    this.auditLogProvider = auditLogProvider;
    this.superUsers = superUsers;
    List<AccessPolicy.ResourceOperations> allowed = store.rbacRoles().roles().stream()
        .flatMap(role -> role.flatAccessPolicies().stream())
        .flatMap(policy -> policy.allowedOperations().stream())
        .collect(Collectors.toList());
    resourceTypes = allowed.stream().map(AccessPolicy.ResourceOperations::resourceType).collect(Collectors.toSet());
    operations = allowed.stream().flatMap(ops -> ops.operations().stream()).collect(Collectors.toSet());
  }

  public boolean isSuperUser(KafkaPrincipal principal) {
    return superUsers.contains(principal);
  }

  public ConfluentAuditLogProvider auditLogProvider() {
    return auditLogProvider;
  }

  public RbacStore store() {
    return store;
  }

  public RbacRoles rbacRoles() {
    return store.rbacRoles();
  }

  /** The resource types the role definitions name. */
  public Set<String> resourceTypes() {
    return resourceTypes;
  }

  /** The operations the role definitions name. */
  public Set<String> operations() {
    return operations;
  }

  /** The role a binding of the given role or display name at the scope stands for, or null. */
  public Role role(String roleName, Scope scope) {
    String bindingScope = scope.bindingScope();
    for (Role role : rbacRoles().roles()) {
      if ((roleName.equals(role.name()) || roleName.equals(role.displayName()))
          && role.policy() != null && bindingScope.equals(role.policy().bindingScope())) {
        return role;
      }
    }
    return null;
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, List<Action> actions) {
    return authorize(principal, actions, null);
  }

  /** Decides the actions, writing an audit event for each with the id of the request that asked. */
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, List<Action> actions, String requestId) {
    boolean superUser = isSuperUser(principal);
    List<RbacStore.Row> bindings = store.bindings(principal);
    List<AuthorizeResult> results = new ArrayList<>();
    for (Action action : actions) {
      RbacStore.Row binding = grantingBinding(bindings, action);
      boolean granted = superUser || binding != null;
      auditLogProvider.logAuthorization(requestId, principal, action, granted,
          binding == null ? null : binding.role, binding == null ? null : binding.scope);
      results.add(granted ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED);
    }
    return results;
  }

  /** The first of the bindings that allows the action, or null. */
  public RbacStore.Row grantingBinding(List<RbacStore.Row> bindings, Action action) {
    return grantingBinding(bindings, action, true);
  }

  /** As above; without resource policies only the roles bound to scopes count. */
  public RbacStore.Row grantingBinding(List<RbacStore.Row> bindings, Action action, boolean resourcePolicies) {
    Set<String> levels = levels(action.scope());
    Set<Operation> operations = implied(action.operation());
    for (RbacStore.Row binding : bindings) {
      boolean lineage = binding.scope.containsScope(action.scope()) || action.scope().containsScope(binding.scope);
      Role role = role(binding.role, binding.scope);
      if (role == null) {
        continue;
      }
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        if (levels.contains(policy.bindingScope())
            && (lineage || encloses(binding.scope, policy.bindingScope(), action.scope()))
            && (!policy.bindWithResource() || resourcePolicies && covers(binding.resource, action.resourcePattern()))
            && (allows(policy.allowedOperations(action.resourceType()), operations)
                || allows(policy.allowedOperations(ResourceType.ALL), operations))) {
          return binding;
        }
      }
    }
    return null;
  }

  /**
   * True if the caller may change (AlterAccess) or see (DescribeAccess) bindings of the role at the
   * scope: on each of the patterns, or through a role bound to a scope on the scope's own resource.
   * Internal roles are managed only through bindings at the root.
   */
  public boolean canManage(KafkaPrincipal caller, Operation operation, Role role, Scope scope,
                           Collection<ResourcePattern> patterns) {
    return isSuperUser(caller) || canManage(store.bindings(caller), operation, role, scope, patterns);
  }

  /** As above, for a caller with the given bindings. */
  public boolean canManage(List<RbacStore.Row> callerBindings, Operation operation, Role role, Scope scope,
                           Collection<ResourcePattern> patterns) {
    List<RbacStore.Row> bindings = role == null || !role.internal() ? callerBindings : rootBindings(callerBindings);
    if (patterns == null || patterns.isEmpty()) {
      return grantingBinding(bindings, new Action(scope, scopeResource(scope), operation), false) != null;
    }
    return patterns.stream().allMatch(p -> grantingBinding(bindings, new Action(scope, p, operation)) != null);
  }

  /**
   * True if the caller is a service admin for the scope: one of its bindings at the root allows the
   * operation (AlterAccess, DescribeAccess) on the scope's own resource.
   */
  public boolean isServiceAdmin(KafkaPrincipal caller, Operation operation, Scope scope) {
    Action action = new Action(scope, scopeResource(scope), operation);
    return isSuperUser(caller) || grantingBinding(rootBindings(store.bindings(caller)), action, false) != null;
  }

  private static List<RbacStore.Row> rootBindings(List<RbacStore.Row> bindings) {
    return bindings.stream().filter(binding -> binding.scope.equals(Scope.ROOT_SCOPE)).collect(Collectors.toList());
  }

  /** The resource a binding on the scope itself stands for, such as Environment:env-1 or Cluster:kafka-cluster. */
  public static ResourcePattern scopeResource(Scope scope) {
    String bindingScope = scope.bindingScope();
    String name = scope.clusters().isEmpty() && !scope.path().isEmpty()
        ? scope.path().get(scope.path().size() - 1).substring(bindingScope.length() + 1)
        : scope.clusters().keySet().stream().findFirst().orElse(bindingScope);
    String type = SCOPE_RESOURCE_TYPES.getOrDefault(bindingScope, bindingScope);
    return new ResourcePattern(type, name, PatternType.LITERAL);
  }

  private static final Map<String, String> SCOPE_RESOURCE_TYPES = Map.of(
      "root", "Root", "organization", "Organization", "environment", "Environment",
      "cloud-cluster", "CloudCluster", "identity-provider", "IdentityProvider", "cluster", "Cluster",
      "ksql-cluster", "KsqlCluster", "schema-registry-cluster", "SchemaRegistry", "connect-cluster", "ConnectCluster");

  /** True if the bound scope's ancestor at the (non-root) level contains the scope. */
  private static boolean encloses(Scope bound, String level, Scope scope) {
    Scope ancestor = bound.ancestorWithBindingScope(level);
    return ancestor != null && !ancestor.path().isEmpty() && ancestor.containsScope(scope);
  }

  /** The binding scopes a policy may have to apply at the scope: each path level, its cluster level, root. */
  public static Set<String> levels(Scope scope) {
    Set<String> levels = scope.path().stream().map(Scope::elementType).collect(Collectors.toCollection(HashSet::new));
    levels.add(scope.bindingScope());
    levels.add(Scope.ROOT_BINDING_SCOPE);
    return levels;
  }

  /** The operation, All, and the operations that imply it. */
  private static Set<Operation> implied(Operation operation) {
    Set<Operation> operations = new HashSet<>();
    operations.add(operation);
    operations.add(Operation.ALL);
    if (operation.name().equals("Describe")) {
      for (String op : new String[] {"Read", "Write", "Delete", "Alter"}) {
        operations.add(new Operation(op));
      }
    } else if (operation.name().equals("DescribeConfigs")) {
      operations.add(new Operation("AlterConfigs"));
    }
    return operations;
  }

  private static boolean allows(Collection<Operation> allowed, Set<Operation> operations) {
    return allowed != null && allowed.stream().anyMatch(operations::contains);
  }

  /**
   * True if the bound pattern covers the other: "*" covers every pattern of its type, a prefix covers
   * the names and prefixes that start with it, a literal only itself.
   */
  public static boolean covers(ResourcePattern bound, ResourcePattern pattern) {
    if (bound == null || pattern == null || !bound.resourceType().equals(pattern.resourceType())) {
      return false;
    }
    if (bound.patternType() == PatternType.LITERAL && ResourcePattern.WILDCARD_RESOURCE.equals(bound.name())) {
      return true;
    }
    if (ResourcePattern.WILDCARD_RESOURCE.equals(pattern.name()) && pattern.patternType() == PatternType.LITERAL) {
      return false;
    }
    if (bound.patternType() == PatternType.PREFIXED) {
      return pattern.name().startsWith(bound.name());
    }
    return pattern.patternType() == PatternType.LITERAL && bound.name().equals(pattern.name());
  }
}
