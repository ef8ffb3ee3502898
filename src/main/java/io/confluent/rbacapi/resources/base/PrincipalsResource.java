/*
 * Serves REST calls that grant, revoke, list and replace one user principal's role bindings,
 * either at a scope or on resource patterns inside it. Each handler reads the scope from the body
 * and asks the embedded authorizer, through checkPermitted, whether the caller may manage that
 * role there. It then validates the role and the principal, checks binding limits through
 * RoleBindingsResource.checkLimits before any add, changes the RbacStore, and records an audit
 * event when a logger was given. Scope-level roles and resource-bound roles are told apart by the
 * policy's bindWithResource flag, which scopeRole and resourceRole check.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.app.RbacStore;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * Grants and revokes the roles of a principal (v2alpha1): at a scope, or on resource patterns.
 */
@Path("/v2alpha1/principals/{principal}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PrincipalsResource {
  /**
   * Role display name that a caller may not remove from themself; removeRole and removeAllRoles
   * both check it.
   */
  private static final String ORGANIZATION_ADMIN = "OrganizationAdmin";

  /**
   * Header names that audit reads to attach a trace id and a client address to each event; a
   * missing header gives null.
   */
  public static final String TRACE_ID_HEADER = "X-B3-Traceid";
  public static final String CLIENT_ADDRESS_HEADER = "X-Real-IP";

  private final EmbeddedAuthorizer authorizer;
  private final RbacStore store;
  private final FeatureConfigurationService features;
  /**
   * May be null, in which case audit returns without logging.
   */
  private final AuditLogger auditLogger;

  /** The auditLogger, if not null, gets an event for each change. */
  public PrincipalsResource(EmbeddedAuthorizer authorizer, FeatureConfigurationService features,
                            AuditLogger auditLogger) {
    this.authorizer = authorizer;
    this.store = authorizer.store();
    this.features = features;
    this.auditLogger = auditLogger;
  }

  /**
   * Grants a scope-level role. The permission check runs first, so a caller who is not permitted
   * gets 403 before any 400 about the role. The role must then exist at the scope and must not
   * bind with resources, and one more binding must fit the limit. The binding is stored under the
   * role's display name with a null resource.
   */
  @POST
  @Path("roles/{roleName}")
  public void addRole(@Context SecurityContext context, @Context HttpHeaders headers,
                      @PathParam("principal") String principal, @PathParam("roleName") String roleName,
                      @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, roleName, scope, null);
    Role role = scopeRole(roleName, scope);
    KafkaPrincipal target = principal(principal);
    RoleBindingsResource.checkLimits(features, store, scope, 1);
    store.add(target, role.displayName(), scope, null);
    audit("BindRoleForPrincipal", context, headers, target, role.displayName(), scope, null);
  }

  /**
   * Revokes a scope-level role. The OrganizationAdmin guard compares the target with the security
   * context's user principal, so it only refuses when the path names the caller.
   */
  @DELETE
  @Path("roles/{roleName}")
  public void removeRole(@Context SecurityContext context, @Context HttpHeaders headers,
                         @PathParam("principal") String principal, @PathParam("roleName") String roleName,
                         @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, roleName, scope, null);
    Role role = scopeRole(roleName, scope);
    KafkaPrincipal target = principal(principal);
    if (role.displayName().equals(ORGANIZATION_ADMIN) && target.equals(context.getUserPrincipal())) {
      throw RbacApiException.badRequest("Principals may not remove their own " + ORGANIZATION_ADMIN + " role");
    }
    store.remove(target, role.displayName(), scope, null, null);
    audit("UnbindRoleForPrincipal", context, headers, target, role.displayName(), scope, null);
  }

  /**
   * Removes every binding of the principal whose scope lies within the request scope, whether
   * scope-level or on resources. A null role name makes canManage judge AlterAccess at the scope
   * in general. The self-OrganizationAdmin guard scans all affected rows before anything is
   * removed, so a refusal leaves the bindings untouched.
   */
  @DELETE
  @Path("roles")
  public void removeAllRoles(@Context SecurityContext context, @Context HttpHeaders headers,
                             @PathParam("principal") String principal, @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, null, scope, null);
    KafkaPrincipal target = principal(principal);
    // The bindings are read once, and both the guard and the removal loop work from this same
    // list.
    List<RbacStore.Row> bindings = store.bindings(target);
    if (target.equals(context.getUserPrincipal()) && bindings.stream()
        .anyMatch(row -> row.role.equals(ORGANIZATION_ADMIN) && scope.containsScope(row.scope))) {
      throw RbacApiException.badRequest("Principals may not remove their own " + ORGANIZATION_ADMIN + " role");
    }
    for (RbacStore.Row row : bindings) {
      if (scope.containsScope(row.scope)) {
        // Each row is removed with its own scope and resource, which may belong to a descendant of
        // the request scope.
        store.remove(row.principal, row.role, row.scope, row.resource, null);
      }
    }
    // One audit event covers the whole operation, with a null role name.
    audit("UnbindAllRolesForPrincipal", context, headers, target, null, scope, null);
  }

  /**
   * Lists the resource patterns the principal holds for the role at exactly this scope; POST is
   * used so the scope can travel in the body. An unknown role is not rejected: its raw name is
   * used, so only rows stored under that exact string match.
   */
  @POST
  @Path("roles/{roleName}/resources")
  public List<ResourcePattern> roleResources(@Context SecurityContext context, @PathParam("principal") String principal,
                                             @PathParam("roleName") String roleName, @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    checkPermitted(context, EmbeddedAuthorizer.DESCRIBE_ACCESS, roleName, scope, null);
    Role role = authorizer.role(roleName, scope);
    String displayName = role == null ? roleName : role.displayName();
    return resourceBindings(principal(principal), displayName, scope).stream()
        .map(row -> row.resource)
        .collect(Collectors.toList());
  }

  /**
   * Binds the role on every pattern in the request. Unlike addRole, role and pattern-type
   * validation runs before the permission check. The limit is checked against the full pattern
   * count, including patterns that are already bound.
   */
  @POST
  @Path("roles/{roleName}/bindings")
  public void addRoleResources(@Context SecurityContext context, @Context HttpHeaders headers,
                               @PathParam("principal") String principal, @PathParam("roleName") String roleName,
                               @Valid @NotNull ResourcesRequest request) {
    Scope scope = request.scope().scope();
    Role role = resourceRole(roleName, scope, request.resourcePatterns());
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, roleName, scope, request.resourcePatterns());
    KafkaPrincipal target = principal(principal);
    RoleBindingsResource.checkLimits(features, store, scope, request.resourcePatterns().size());
    request.resourcePatterns().forEach(pattern -> store.add(target, role.displayName(), scope, pattern));
    audit("AddRoleResourcesForPrincipal", context, headers, target, role.displayName(), scope,
        request.resourcePatterns());
  }

  /**
   * Unbinds the role from each listed pattern; there is no limit check because bindings only go
   * away.
   */
  @DELETE
  @Path("roles/{roleName}/bindings")
  public void removeRoleResources(@Context SecurityContext context, @Context HttpHeaders headers,
                                  @PathParam("principal") String principal, @PathParam("roleName") String roleName,
                                  @Valid @NotNull ResourcesRequest request) {
    Scope scope = request.scope().scope();
    Role role = resourceRole(roleName, scope, request.resourcePatterns());
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, roleName, scope, request.resourcePatterns());
    KafkaPrincipal target = principal(principal);
    request.resourcePatterns().forEach(pattern -> store.remove(target, role.displayName(), scope, pattern, null));
    audit("RemoveRoleResourcesForPrincipal", context, headers, target, role.displayName(), scope,
        request.resourcePatterns());
  }

  /**
   * Makes the principal's resource bindings for the role at this scope equal the requested set.
   * Permission covers the union of wanted and current patterns, since any current one may be
   * removed and any wanted one added. Example: current {A,B} and wanted {B,C} give changed
   * {A,B,C}; A is removed, then B and C are added.
   */
  @PUT
  @Path("roles/{roleName}/bindings")
  public void setRoleResources(@Context SecurityContext context, @Context HttpHeaders headers,
                               @PathParam("principal") String principal, @PathParam("roleName") String roleName,
                               @Valid @NotNull ResourcesRequest request) {
    Scope scope = request.scope().scope();
    Role role = resourceRole(roleName, scope, request.resourcePatterns());
    KafkaPrincipal target = principal(principal);
    // Duplicate patterns in the request collapse here.
    Set<ResourcePattern> wanted = new HashSet<>(request.resourcePatterns());
    List<RbacStore.Row> current = resourceBindings(target, role.displayName(), scope);
    Set<ResourcePattern> changed = new HashSet<>(wanted);
    current.forEach(row -> changed.add(row.resource));
    checkPermitted(context, EmbeddedAuthorizer.ALTER_ACCESS, roleName, scope, changed);
    // Only net growth counts against the limit. With 2 current and 5 wanted, 3 are checked; a set
    // that shrinks or keeps its size skips the check.
    if (wanted.size() > current.size()) {
      RoleBindingsResource.checkLimits(features, store, scope, wanted.size() - current.size());
    }
    // Removals run before the adds, and the adds pass every wanted pattern, including those
    // already bound, to store.add.
    current.stream().filter(row -> !wanted.contains(row.resource))
        .forEach(row -> store.remove(target, row.role, scope, row.resource, null));
    wanted.forEach(pattern -> store.add(target, role.displayName(), scope, pattern));
    audit("SetRoleResourcesForPrincipal", context, headers, target, role.displayName(), scope,
        request.resourcePatterns());
  }

  /** The principal's bindings of the role on resources at exactly the scope. */
  private List<RbacStore.Row> resourceBindings(KafkaPrincipal principal, String displayName, Scope scope) {
    // Rows with a null resource are scope-level and are excluded. Scope equality is exact, so
    // bindings in child scopes are not returned.
    return store.bindings(principal).stream()
        .filter(row -> row.resource != null && row.role.equals(displayName) && row.scope.equals(scope))
        .collect(Collectors.toList());
  }

  /**
   * Builds one event named by the operation. LinkedHashMap keeps the fields in the order
   * principal, roleName, scope, resourcePatterns, and null values are stored as they are.
   */
  private void audit(String methodName, SecurityContext context, HttpHeaders headers, KafkaPrincipal principal,
                     String roleName, Scope scope, List<ResourcePattern> patterns) {
    if (auditLogger == null) {
      return;
    }
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("principal", principal.toString());
    request.put("roleName", roleName);
    request.put("scope", scope);
    request.put("resourcePatterns", patterns);
    // The acting user recorded here is the caller from the security context, not the target
    // principal.
    auditLogger.log(methodName, context.getUserPrincipal().toString(), headers.getHeaderString(TRACE_ID_HEADER),
        headers.getHeaderString(CLIENT_ADDRESS_HEADER), request);
  }

  /**
   * Throws 403 unless the caller may perform the operation (DescribeAccess or AlterAccess) for the
   * role at the scope, on the given patterns if any. A null roleName, or a name unknown at the
   * scope, passes a null role to canManage.
   */
  private void checkPermitted(SecurityContext context, Operation operation, String roleName, Scope scope,
                              Collection<ResourcePattern> patterns) {
    Role role = roleName == null ? null : authorizer.role(roleName, scope);
    if (!authorizer.canManage((KafkaPrincipal) context.getUserPrincipal(), operation, role, scope, patterns)) {
      throw RbacApiException.forbidden();
    }
  }

  /** The role bound to the scope itself, or 400. */
  private Role scopeRole(String roleName, Scope scope) {
    Role role = authorizer.role(roleName, scope);
    // An unknown role and a role meant for resource bindings get the same message.
    if (role == null || role.policy().bindWithResource()) {
      throw RbacApiException.badRequest(String.format("No role %s at scope %s", roleName, scope));
    }
    return role;
  }

  /** The role bound to resources of the patterns' types at the scope, or 400. */
  private Role resourceRole(String roleName, Scope scope, List<ResourcePattern> patterns) {
    Role role = authorizer.role(roleName, scope);
    if (role == null || !role.policy().bindWithResource()) {
      throw RbacApiException.badRequest(String.format("No role %s at scope %s", roleName, scope));
    }
    // Each pattern's type must have operations in the role's policy, either under its own entry or
    // under ALL; otherwise the request fails with 400 naming the first type that fails.
    for (ResourcePattern pattern : patterns) {
      if (role.policy().allowedOperations(pattern.resourceType()) == null
          && role.policy().allowedOperations(ResourceType.ALL) == null) {
        throw RbacApiException.badRequest(String.format("No role %s for resource type %s at scope %s",
            roleName, pattern.resourceType(), scope));
      }
    }
    return role;
  }

  /**
   * Parses a "type:name" principal string. Only the User type with a non-empty name is accepted.
   * Any other type, an empty name, or a string the parser rejects with IllegalArgumentException
   * becomes 400, with the input echoed back.
   */
  static KafkaPrincipal principal(String principal) {
    try {
      KafkaPrincipal kafkaPrincipal = SecurityUtils.parseKafkaPrincipal(principal);
      if (!KafkaPrincipal.USER_TYPE.equals(kafkaPrincipal.getPrincipalType()) || kafkaPrincipal.getName().isEmpty()) {
        throw RbacApiException.badRequest("Invalid principal: " + principal);
      }
      return kafkaPrincipal;
    } catch (IllegalArgumentException e) {
      throw RbacApiException.badRequest("Invalid principal: " + principal);
    }
  }
}
