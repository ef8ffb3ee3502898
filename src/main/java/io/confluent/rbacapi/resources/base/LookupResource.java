/*
 * REST lookups under /v2alpha1/lookup that answer which principals hold which roles, and where.
 * Each handler reads rows from the RbacStore, either one principal's rows or a whole
 * organization's, and filters them by scope and resource. It gates the results through
 * EmbeddedAuthorizer. Admin status at a scope means canManage with DescribeAccess and no patterns,
 * which is a grant on the scope's own resource through a scope-bound role. Per-resource visibility
 * uses canManage with that one pattern. The caller is always the SecurityContext principal, and a
 * refused request throws RbacApiException.forbidden().
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.app.RbacStore;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Looks up role bindings (v2alpha1). Admins at a scope see all of its bindings; others see their
 * own, and those on resources their ResourceOwner patterns cover.
 */
@Path("/v2alpha1/lookup")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class LookupResource {
  private final EmbeddedAuthorizer authorizer;
  private final RbacStore store;

  public LookupResource(EmbeddedAuthorizer authorizer) {
    this.authorizer = authorizer;
    // Taken from the authorizer so lookups read the same store that its decisions read.
    this.store = authorizer.store();
  }

  /** The names of the principal's roles bound at exactly the scope, on it or on resources in it. */
  @POST
  @Path("principals/{principal}/roleNames")
  public List<String> roleNames(@Context SecurityContext context, @PathParam("principal") String principal,
                                @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    KafkaPrincipal target = PrincipalsResource.principal(principal);
    // A caller may ask about itself without any grant; asking about anyone else requires admin
    // status at the scope.
    if (!target.equals(context.getUserPrincipal()) && !isAdmin(context, scope)) {
      throw RbacApiException.forbidden();
    }
    // Only rows at exactly this scope count, not rows below it; distinct() collapses a role bound
    // several times on different resources.
    return store.bindings(target).stream()
        .filter(row -> row.scope.equals(scope))
        .map(row -> row.role)
        .distinct()
        .collect(Collectors.toList());
  }

  /** The principals bound to the role at exactly the scope. */
  @POST
  @Path("role/{roleName}")
  public List<String> principalsWithRole(@Context SecurityContext context, @PathParam("roleName") String roleName,
                                         @Valid @NotNull MdsScope mdsScope) {
    // Rows are matched against the name returned by RoleBindingsResource.displayName, not the raw
    // path value.
    String displayName = RoleBindingsResource.displayName(authorizer, roleName);
    Scope scope = mdsScope.scope();
    if (!isAdmin(context, scope)) {
      throw RbacApiException.forbidden();
    }
    // Only the scope's organization is scanned; results are distinct principal strings in lexical
    // order.
    return store.bindingsInOrganization(RbacStore.organization(scope)).stream()
        .filter(row -> row.role.equals(displayName) && row.scope.equals(scope))
        .map(row -> row.principal.toString())
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /** The principals bound to the role on a resource pattern matching the named resource, in the scope or below. */
  @POST
  @Path("role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> principalsWithRoleOnResource(@Context SecurityContext context,
                                                   @PathParam("roleName") String roleName,
                                                   @PathParam("resourceType") String resourceType,
                                                   @PathParam("resourceName") String resourceName,
                                                   @Valid @NotNull MdsScope mdsScope) {
    String displayName = RoleBindingsResource.displayName(authorizer, roleName);
    Scope scope = mdsScope.scope();
    // A literal pattern, so a row bound to the prefix orders- or to * still matches the resource
    // orders-eu through covers().
    ResourcePattern resource = new ResourcePattern(resourceType, resourceName, PatternType.LITERAL);
    // A null role means no restriction to root bindings; the caller needs DescribeAccess on this
    // one resource at the scope.
    if (!authorizer.canManage(caller(context), EmbeddedAuthorizer.DESCRIBE_ACCESS, null, scope,
        Collections.singletonList(resource))) {
      throw RbacApiException.forbidden();
    }
    // containsScope admits rows at the scope and in any scope below it.
    return store.bindingsInOrganization(RbacStore.organization(scope)).stream()
        .filter(row -> row.role.equals(displayName) && scope.containsScope(row.scope)
            && EmbeddedAuthorizer.covers(row.resource, resource))
        .map(row -> row.principal.toString())
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  /** The caller's resource patterns of the type on which the operation is allowed, or "*" for an admin. */
  @POST
  @Path("resources/{resourceType}/operation/{operation}")
  public List<ResourcePattern> allowedResourcePatterns(@Context SecurityContext context,
                                                       @PathParam("resourceType") String resourceType,
                                                       @PathParam("operation") String operation,
                                                       @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    Operation op = new Operation(operation);
    List<RbacStore.Row> bindings = store.bindings(caller(context));
    ResourcePattern wildcard = new ResourcePattern(resourceType, ResourcePattern.WILDCARD_RESOURCE, PatternType.LITERAL);
    // Only roles bound to scopes count here (resource policies off); such a grant on * means every
    // resource of the type, so a single wildcard is returned.
    if (authorizer.isSuperUser(caller(context))
        || authorizer.grantingBinding(bindings, new Action(scope, wildcard, op), false) != null) {
      return Collections.singletonList(wildcard);
    }
    // Each row is checked alone with its own pattern as the action resource, so a pattern is kept
    // only when its own binding allows the operation.
    List<ResourcePattern> patterns = bindings.stream()
        .filter(row -> row.resource != null && row.resource.resourceType().name().equals(resourceType)
            && authorizer.grantingBinding(Collections.singletonList(row), new Action(scope, row.resource, op)) != null)
        .map(row -> row.resource)
        .distinct()
        .collect(Collectors.toList());
    // Drops patterns that another kept pattern covers: given prefixed orders and literal
    // orders-eu, only prefixed orders remains; the rest are sorted by name.
    return patterns.stream()
        .filter(p -> patterns.stream().noneMatch(q -> !q.equals(p) && EmbeddedAuthorizer.covers(q, p)))
        .sorted(Comparator.comparing(ResourcePattern::name))
        .collect(Collectors.toList());
  }

  /** The principal's bindings, by scope, in the scopes of the cluster type (all when none is given). */
  @GET
  @Path("rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindings(@Context SecurityContext context,
                                                    @PathParam("principal") String principal,
                                                    @QueryParam("clusterType") ClusterType clusterType) {
    KafkaPrincipal target = PrincipalsResource.principal(principal);
    // Keeps rows whose scope has a cluster entry keyed by the type's value; a null clusterType
    // keeps all rows, and mappings() then filters per row by permission.
    return mappings(context, target, row -> clusterType == null || row.scope.clusters().containsKey(clusterType.value()));
  }

  /** The principal's bindings, by scope, in the scope and below. */
  @POST
  @Path("rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsInScope(@Context SecurityContext context,
                                                           @PathParam("principal") String principal,
                                                           @Valid @NotNull MdsScope mdsScope) {
    Scope scope = mdsScope.scope();
    KafkaPrincipal target = PrincipalsResource.principal(principal);
    String organization = RbacStore.organization(scope);
    // Besides self and super users, a caller passes this gate with any binding at the root (empty
    // path) or in the scope's organization; mappings() still filters each row.
    if (!target.equals(context.getUserPrincipal()) && !authorizer.isSuperUser(caller(context))
        && store.bindings(caller(context)).stream()
        .noneMatch(row -> row.scope.path().isEmpty() || RbacStore.organization(row.scope).equals(organization))) {
      throw RbacApiException.forbidden();
    }
    return mappings(context, target, row -> scope.containsScope(row.scope));
  }

  /** The role bindings at the scope (or in it, when inclusive), with whether the caller may alter them. */
  @POST
  @Path("managed/rolebindings")
  public List<ManagedRoleBinding> managedRoleBindings(@Context SecurityContext context,
                                                      @QueryParam("resourceType") String resourceType,
                                                      @QueryParam("inclusive") @DefaultValue("false") boolean inclusive,
                                                      @Valid @NotNull MdsScope mdsScope) {
    // The type must be one that the role definitions name; anything else is a 400.
    if (resourceType != null && !authorizer.resourceTypes().contains(resourceType)) {
      throw RbacApiException.badRequest("Invalid resource type : " + resourceType);
    }
    Scope scope = mdsScope.scope();
    KafkaPrincipal caller = caller(context);
    boolean admin = isAdmin(context, scope);
    // Groups rows by (principal, role, scope) in store order; List.of keys compare by content, and
    // a row with no resource still creates a group with an empty list.
    Map<List<Object>, List<ResourcePattern>> grouped = new LinkedHashMap<>();
    for (RbacStore.Row row : store.bindingsInOrganization(RbacStore.organization(scope))) {
      if (inclusive ? scope.containsScope(row.scope) : row.scope.equals(scope)) {
        List<ResourcePattern> resources = grouped.computeIfAbsent(List.of(row.principal, row.role, row.scope),
            key -> new ArrayList<>());
        if (row.resource != null) {
          resources.add(row.resource);
        }
      }
    }
    List<ManagedRoleBinding> result = new ArrayList<>();
    grouped.forEach((key, resources) -> {
      KafkaPrincipal principal = (KafkaPrincipal) key.get(0);
      if (resourceType != null) {
        // Keeps only patterns of the requested type; groups left empty are skipped, which also
        // drops bindings made on the scope itself.
        resources.removeIf(p -> !p.resourceType().equals(new ResourceType(resourceType)));
        if (resources.isEmpty()) {
          return;
        }
      }
      // For a non-admin, each pattern needs its own AlterAccess grant, so a scope-level group
      // (empty list) never counts as alterable.
      List<ResourcePattern> alterable = admin ? resources : resources.stream()
          .filter(p -> authorizer.canManage(caller, EmbeddedAuthorizer.ALTER_ACCESS, null, scope, List.of(p)))
          .collect(Collectors.toList());
      List<ResourcePattern> seen = new ArrayList<>(resources);
      seen.removeAll(alterable);
      // An admin gets every group, including empty ones, as alterable; a non-admin gets only the
      // patterns it may alter.
      if (admin || !alterable.isEmpty()) {
        result.add(managed(key, alterable, true));
      }
      // A non-admin also sees its own remaining patterns, or its own scope-level binding, as not
      // alterable; bindings on Topic:a (alterable) and Topic:b give two entries.
      if (!admin && principal.equals(caller) && (!seen.isEmpty() || resources.isEmpty())) {
        result.add(managed(key, seen, false));
      }
    });
    // A non-admin with nothing visible gets 403 rather than an empty list; an admin may get an
    // empty list.
    if (result.isEmpty() && !admin) {
      throw RbacApiException.forbidden();
    }
    // Sorts by principal name, then role, and puts the alterable entry first because false sorts
    // before true.
    result.sort(Comparator.comparing((ManagedRoleBinding m) -> m.roleBinding.principal().getName())
        .thenComparing(m -> m.roleBinding.role())
        .thenComparing(m -> !m.alterAccess));
    return result;
  }

  private static ManagedRoleBinding managed(List<Object> key, Collection<ResourcePattern> resources, boolean alter) {
    // Key positions 0, 1 and 2 hold the principal, role and scope in the order they were built in
    // managedRoleBindings.
    return new ManagedRoleBinding(
        new RoleBinding((KafkaPrincipal) key.get(0), (String) key.get(1), (Scope) key.get(2), resources), alter);
  }

  /** The target's bindings that the caller may see, by scope. */
  private List<ScopeRoleBindingMapping> mappings(SecurityContext context, KafkaPrincipal target,
                                                 Predicate<RbacStore.Row> filter) {
    // Callers see all of their own rows; for others each row is checked separately.
    boolean self = target.equals(context.getUserPrincipal());
    Map<Scope, Map<String, Map<String, Collection<ResourcePattern>>>> byScope = new LinkedHashMap<>();
    for (RbacStore.Row row : store.bindings(target)) {
      // A row of another principal passes only when the caller is admin at that row's scope or has
      // DescribeAccess on the row's resource there; scope-level rows need admin.
      if (!filter.test(row) || !self && !isAdmin(context, row.scope) && (row.resource == null
          || !authorizer.canManage(caller(context), EmbeddedAuthorizer.DESCRIBE_ACCESS, null, row.scope,
              List.of(row.resource)))) {
        continue;
      }
      // Nesting is scope, then principal string, then role, then patterns; LinkedHashMap keeps
      // store order at each level.
      Collection<ResourcePattern> resources = byScope.computeIfAbsent(row.scope, s -> new LinkedHashMap<>())
          .computeIfAbsent(target.toString(), p -> new LinkedHashMap<>())
          .computeIfAbsent(row.role, r -> new ArrayList<>());
      // A binding on the scope itself leaves an empty pattern list under its role.
      if (row.resource != null) {
        resources.add(row.resource);
      }
    }
    return byScope.entrySet().stream()
        .map(e -> new ScopeRoleBindingMapping(MdsScope.of(e.getKey()), e.getValue()))
        .collect(Collectors.toList());
  }

  private boolean isAdmin(SecurityContext context, Scope scope) {
    // With no patterns, canManage tests the scope's own resource with resource policies off, so
    // only roles bound to scopes make a caller admin.
    return authorizer.canManage(caller(context), EmbeddedAuthorizer.DESCRIBE_ACCESS, null, scope, null);
  }

  private static KafkaPrincipal caller(SecurityContext context) {
    return (KafkaPrincipal) context.getUserPrincipal();
  }
}
