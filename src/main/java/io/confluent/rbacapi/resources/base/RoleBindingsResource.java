/*
 * Serves the iam/v2 role-binding API: create, delete by content or by id, fetch by id, and paged
 * listing, with each binding named by a CRN that resolves to a scope and an optional resource
 * pattern. Create and delete go through target, which resolves the CRN, checks AlterAccess and
 * validates the role and resource. get, deleteById and list decide visibility with allowed over
 * the caller's own bindings; superusers are exempt, and so is the binding's own principal in get
 * and list. Listing is ordered by id, bounded by a creation-time snapshot, and resumed through a
 * Base64 PageToken tied to a hash of the filters and to a time to live.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.app.RbacStore;
import io.confluent.rbacapi.auth.AuthenticationFilter;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.internals.Topic;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The iam/v2 role bindings: a principal's role on what a CRN names (a scope, or one resource pattern
 * in it). Callers see their own bindings and those they may DescribeAccess, and create and delete
 * (mark deleted) those they may AlterAccess. Lists come a page at a time; a page token holds the
 * filters it was issued for, the newest binding the listing covers and the last binding served.
 */
@Path("/iam/v2/role-bindings")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RoleBindingsResource {
  private static final String API_VERSION = "iam/v2";
  private static final String PATH = "iam/v2/role-bindings";
  private static final String ORGANIZATION_ADMIN = "OrganizationAdmin";
  private static final String INVALID_ID = "Invalid role binding id : ";
  /**
   * Formats creation and deletion instants in UTC with six fractional digits (microseconds) and an
   * offset.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX").withZone(ZoneOffset.UTC);

  private final EmbeddedAuthorizer authorizer;
  private final RbacStore store;
  private final FeatureConfigurationService features;
  /**
   * Shared by all instances and by the static helpers resolve and response.
   */
  static final ConfluentCloudCrnAuthority CRNS = new ConfluentCloudCrnAuthority(1000);
  private final int defaultPageSize;
  private final int maxPageSize;
  private final long pageTokenTtlMs;

  public RoleBindingsResource(EmbeddedAuthorizer authorizer, FeatureConfigurationService features, RestConfig config) {
    this.authorizer = authorizer;
    this.store = authorizer.store();
    this.features = features;
    this.defaultPageSize = config.getInt(CCRbacConfig.DEFAULT_PAGE_SIZE_CONFIG, 10);
    this.maxPageSize = config.getInt(CCRbacConfig.MAX_PAGE_SIZE_CONFIG, 100);
    // The TTL is configured in seconds and kept in milliseconds so list can compare it with
    // System.currentTimeMillis.
    this.pageTokenTtlMs = TimeUnit.SECONDS.toMillis(config.getLong(CCRbacConfig.PAGE_TOKEN_TTL_CONFIG, 300));
  }

  /**
   * Creates one binding and answers 201 with a Location pointing at the binding's id URL. target
   * does all validation and authorization first, then the limit is checked for one added binding.
   */
  @POST
  public Response create(@Context SecurityContext context, @Context UriInfo uri, V2RoleBinding request) {
    Target target = target(context, request);
    checkLimits(features, store, target.scope, 1);
    RbacStore.Row row = store.add(target.principal, target.role.displayName(), target.scope, target.resource);
    V2SingleRoleBindingResponse body = response(API_VERSION, uri, row);
    return Response.created(URI.create(body.metadata.self)).entity(body).build();
  }

  /**
   * Deletes the binding that matches principal, role display name, scope and resource exactly; the
   * resource is null for a scope-level binding. The first match is used, and a principal with no
   * such binding gets 404.
   */
  @DELETE
  public Response delete(@Context SecurityContext context, @Context UriInfo uri, V2RoleBinding request) {
    Target target = target(context, request);
    RbacStore.Row row = store.bindings(target.principal).stream()
        .filter(b -> b.role.equals(target.role.displayName()) && b.scope.equals(target.scope)
            && Objects.equals(b.resource, target.resource))
        .findFirst()
        .orElseThrow(() -> new RbacApiException(404, "No such role binding", RbacApiException.VALIDATION_ISSUE));
    return deleted(context, uri, row);
  }

  /**
   * A binding is readable by its own principal, by a superuser, or by a caller whose bindings give
   * DescribeAccess over it. A missing id already yields 403 from binding, the same answer as a
   * denial.
   */
  @GET
  @Path("{id}")
  public V2SingleRoleBindingResponse get(@Context SecurityContext context, @Context UriInfo uri,
                                         @PathParam("id") String id) {
    RbacStore.Row row = binding(id);
    KafkaPrincipal caller = caller(context);
    if (!row.principal.equals(caller) && !authorizer.isSuperUser(caller)
        && !allowed(store.bindings(caller), EmbeddedAuthorizer.DESCRIBE_ACCESS, row)) {
      throw RbacApiException.forbidden();
    }
    return response(API_VERSION, uri, row);
  }

  /**
   * Unlike get, being the binding's principal is not enough here: only a superuser or a caller
   * with AlterAccess over the binding may delete it.
   */
  @DELETE
  @Path("{id}")
  public Response deleteById(@Context SecurityContext context, @Context UriInfo uri, @PathParam("id") String id) {
    RbacStore.Row row = binding(id);
    KafkaPrincipal caller = caller(context);
    if (!authorizer.isSuperUser(caller) && !allowed(store.bindings(caller), EmbeddedAuthorizer.ALTER_ACCESS, row)) {
      throw RbacApiException.forbidden();
    }
    return deleted(context, uri, row);
  }

  /**
   * The visible bindings the CRN names (with "/*" appended, also those in the scopes and on the
   * resources below it), in id order, at most a page of them.
   */
  @GET
  public V2ListResponse<V2SingleRoleBindingResponse> list(@Context SecurityContext context, @Context UriInfo uri,
                                                          @Context ContainerRequestContext request,
                                                          @QueryParam("principal") String principal,
                                                          @QueryParam("role_name") String roleName,
                                                          @QueryParam("crn_pattern") String crnPattern,
                                                          @QueryParam("page_size") @DefaultValue("0") int pageSize,
                                                          @QueryParam("page_token") String pageToken,
                                                          @QueryParam("exclude_principals") List<String> excluded) {
    if (crnPattern == null) {
      throw RbacApiException.badRequest("crn_pattern must not be null");
    }
    boolean inclusive = crnPattern.endsWith("/*");
    ScopedResourcePattern crn = resolve(inclusive ? crnPattern.substring(0, crnPattern.length() - 2) : crnPattern);
    Scope scope = crn.scope();
    // When the feature is on, a caller whose authentication carried an organization may only list
    // inside that organization; a request without that property is not restricted here.
    Object tokenOrganization = request.getProperty(AuthenticationFilter.ORGANIZATION_PROPERTY);
    if (features.enforceAuthzCheckOnOrgResourceId() && tokenOrganization != null
        && !tokenOrganization.equals(RbacStore.organization(scope))) {
      throw RbacApiException.forbidden();
    }
    ResourcePattern pattern = crn.resourcePattern();
    // Rejects a CRN without a resource pattern, and one whose resource is neither the scope's own
    // resource nor a type that some resource-bound role at this scope level accepts.
    if (pattern == null || !isScopeResource(scope, pattern) && !bindable(scope, pattern.resourceType())) {
      throw RbacApiException.badRequest("No role bindings can be made on " + crnPattern);
    }
    KafkaPrincipal onlyPrincipal = principal == null ? null : PrincipalsResource.principal(principal);
    // The role filter accepts a name or a display name and compares the display name, which is the
    // form rows store.
    String onlyRole = roleName == null ? null : displayName(authorizer, roleName);
    Set<KafkaPrincipal> excludedPrincipals = excluded.stream().map(PrincipalsResource::principal)
        .collect(Collectors.toSet());
    // The token carries a hash of the raw filter values, so each later page must repeat the same
    // filters or get 400.
    int filters = Objects.hash(principal, roleName, crnPattern, excluded);
    // A missing or empty token starts from the first page.
    PageToken token = pageToken == null || pageToken.isEmpty() ? null : PageToken.decode(pageToken);
    if (token != null && token.filters != filters) {
      throw RbacApiException.badRequest("The page token was issued for other filters");
    }
    // With a TTL of 300000 ms, a token issued at t ms is refused with 410 from t+300000 on,
    // because the test is >=.
    if (token != null && System.currentTimeMillis() - token.issued >= pageTokenTtlMs) {
      throw new RbacApiException(410, "The page token has expired", RbacApiException.VALIDATION_ISSUE);
    }

    String organization = RbacStore.organization(scope);
    // Page size is the request's value if positive, else the organization's configured default,
    // else defaultPageSize, and is then capped at maxPageSize. Example: page_size 0, organization
    // default 0, defaultPageSize 10 and max 100 give 10; page_size 500 gives 100.
    int size = pageSize > 0 ? pageSize : features.orgRoleBindingsDefaultPageSize(organization);
    size = Math.min(size > 0 ? size : defaultPageSize, maxPageSize);
    KafkaPrincipal caller = caller(context);
    List<RbacStore.Row> callerBindings = store.bindings(caller);
    boolean superUser = authorizer.isSuperUser(caller);
    List<RbacStore.Row> rows = store.bindingsInOrganization(organization);
    // The first page fixes the snapshot as the newest creation time in microseconds, or 0 for an
    // empty organization. Later pages reuse it, so bindings created in between do not shift the
    // pages.
    long snapshot = token != null ? token.snapshot : rows.stream().mapToLong(r -> micros(r.createdAt)).max().orElse(0);
    // Keeps rows that are inside the snapshot, after the last id served, named by the CRN, pass
    // the principal, exclusion and role filters, and are visible to the caller. They are then
    // sorted by id, the order PageToken.before relies on.
    List<RbacStore.Row> matching = rows.stream()
        .filter(r -> micros(r.createdAt) <= snapshot && (token == null || token.before(r)))
        .filter(r -> matches(r, scope, pattern, inclusive))
        .filter(r -> onlyPrincipal == null || r.principal.equals(onlyPrincipal))
        .filter(r -> !excludedPrincipals.contains(r.principal))
        .filter(r -> onlyRole == null || r.role.equals(onlyRole))
        .filter(r -> superUser || r.principal.equals(caller)
            || allowed(callerBindings, EmbeddedAuthorizer.DESCRIBE_ACCESS, r))
        .sorted(Comparator.comparing((RbacStore.Row r) -> r.id))
        .collect(Collectors.toList());
    // A next token is issued only when more rows match than fit on the page, and it points at this
    // page's last id. Example: size 10 and 25 matches put the first 10 on the page and make the
    // tenth id the token's lastId.
    List<RbacStore.Row> page = matching.subList(0, Math.min(size, matching.size()));
    String next = matching.size() <= size ? null
        : new PageToken(filters, snapshot, page.get(page.size() - 1), System.currentTimeMillis()).encode();
    return new V2ListResponse<>(API_VERSION, "RoleBindingList",
        page.stream().map(r -> response(API_VERSION, uri, r)).collect(Collectors.toList()), next);
  }

  /** 402 if adding bindings to the scope would take its organization (or cloud cluster) over the limit. */
  static void checkLimits(FeatureConfigurationService features, RbacStore store, Scope scope, int added) {
    String organization = RbacStore.organization(scope);
    // A scope with no organization has no limit.
    if (organization.isEmpty()) {
      return;
    }
    // There are three counting modes. With the limits feature off, all bindings in the
    // organization count against the organization limit. With it on and the scope outside any
    // cloud cluster, bindings whose scope path has no cloud-cluster segment count against the
    // environment-level limit. Otherwise, only bindings at exactly the cluster's path count
    // against the cluster limit.
    Scope cloudCluster = scope.ancestorWithBindingScope("cloud-cluster");
    int count;
    int limit;
    if (!features.isRbacLimitsEnable(organization)) {
      count = store.count(organization, "TRUE");
      limit = features.organizationRoleBindingLimit(organization);
    } else if (cloudCluster == null) {
      count = store.count(organization, "strpos(scope_path, 'cloud-cluster=') = 0");
      limit = features.orgEnvRoleBindingLimits(organization);
    } else {
      count = store.count(organization, "scope_path = ?", String.join("/", cloudCluster.path()));
      limit = features.cloudClusterRoleBindingLimits(organization);
    }
    // Example: 98 existing bindings and a limit of 100. Adding 3 gives 101 > 100 and fails with
    // 402; adding 2 reaches exactly 100 and passes.
    if (count + added > limit) {
      throw new RbacApiException(402, String.format("Adding %d role bindings would exceed the limit of %d", added, limit),
          "LIMIT ISSUE");
    }
  }

  /** The binding a create or delete request names: 400 if it is malformed, 403 if the caller may not change it. */
  private Target target(SecurityContext context, V2RoleBinding request) {
    if (request == null || request.getPrincipal() == null || request.getRoleName() == null
        || request.getCrnPattern() == null) {
      throw RbacApiException.badRequest("principal, role_name and crn_pattern are required");
    }
    ScopedResourcePattern crn = resolve(request.getCrnPattern());
    Scope scope = crn.scope();
    ResourcePattern pattern = crn.resourcePattern();
    Role role = authorizer.role(request.getRoleName(), scope);
    // A role that does not bind with resources, on a CRN naming only the scope's own resource,
    // makes a scope-level binding with a null resource; otherwise the CRN's pattern becomes the
    // binding's resource.
    boolean scopeLevel = role != null && !role.policy().bindWithResource() && isScopeResource(scope, pattern);
    ResourcePattern resource = scopeLevel || pattern == null ? null : pattern;
    // Authorization runs before the principal and role are validated, so a caller without
    // AlterAccess gets 403 even for a malformed request.
    if (!authorizer.canManage(caller(context), EmbeddedAuthorizer.ALTER_ACCESS, role, scope,
        resource == null ? null : List.of(resource))) {
      throw RbacApiException.forbidden();
    }
    KafkaPrincipal principal = PrincipalsResource.principal(request.getPrincipal());
    // Gives 400 for an unknown role, and for a binding that is not scope-level but lacks a
    // resource, uses a scope-only role, or names a type the role's policy has no operations for.
    if (role == null || !scopeLevel && (resource == null || !role.policy().bindWithResource()
        || !bindable(role, resource.resourceType()))) {
      throw RbacApiException.badRequest(String.format("Role %s cannot be bound on %s",
          request.getRoleName(), request.getCrnPattern()));
    }
    // A named topic must be a valid topic name; the wildcard pattern is exempt.
    if (resource != null && resource.resourceType().name().equals("Topic")
        && !resource.name().equals(ResourcePattern.WILDCARD_RESOURCE)) {
      try {
        Topic.validate(resource.name());
      } catch (InvalidTopicException e) {
        throw RbacApiException.badRequest(e.getMessage());
      }
    }
    return new Target(principal, role, scope, resource);
  }

  private Response deleted(SecurityContext context, UriInfo uri, RbacStore.Row row) {
    // Shared end of both delete paths. It refuses to let a caller remove their own
    // OrganizationAdmin binding, then removes by id; a null result from the store becomes 403. The
    // 200 answer carries the removed row returned by the store.
    if (row.role.equals(ORGANIZATION_ADMIN) && row.principal.equals(caller(context))) {
      throw RbacApiException.badRequest("Principals may not remove their own " + ORGANIZATION_ADMIN + " role binding");
    }
    RbacStore.Row removed = store.remove(row.id, null);
    if (removed == null) {
      throw RbacApiException.forbidden();
    }
    V2SingleRoleBindingResponse body = response(API_VERSION, uri, removed);
    return Response.ok(body).location(URI.create(body.metadata.self)).build();
  }

  /** The live binding with the id: 400 for a malformed id, 403 (as for any forbidden call) if there is none. */
  private RbacStore.Row binding(String id) {
    // Examples: "rb-" fails the second check, "rb-a_b" fails the third, and "rb-abc1" passes on to
    // the store lookup.
    if (!id.startsWith("rb-")) {
      throw RbacApiException.badRequest(INVALID_ID + "Role binding id must start with 'rb-'");
    }
    if (id.length() == 3) {
      throw RbacApiException.badRequest(INVALID_ID + "Role binding id must not just be a 'rb-' prefix");
    }
    if (!id.substring(3).matches("[A-Za-z0-9]+")) {
      throw RbacApiException.badRequest(INVALID_ID + "Role binding id must be alphanumeric");
    }
    RbacStore.Row row = store.binding(id);
    if (row == null) {
      throw RbacApiException.forbidden();
    }
    return row;
  }

  private boolean allowed(List<RbacStore.Row> callerBindings, Operation operation, RbacStore.Row row) {
    // Tests the operation against the binding's own role, scope and resource using bindings
    // fetched earlier, so list can check many rows without reading the caller's bindings again.
    return authorizer.canManage(callerBindings, operation, authorizer.role(row.role, row.scope), row.scope,
        row.resource == null ? null : List.of(row.resource));
  }

  /** True if the row is one the CRN names: at its scope (or below, when inclusive), on a resource its pattern covers. */
  static boolean matches(RbacStore.Row row, Scope scope, ResourcePattern pattern, boolean inclusive) {
    // An inclusive, scope-level CRN matches every row in the scope or its descendants, whatever
    // its resource.
    if (inclusive && isScopeResource(scope, pattern)) {
      return scope.containsScope(row.scope);
    }
    // A scope-level row is compared as its scope's own resource. Otherwise the scopes must be
    // equal; a scope-level CRN then needs equal resource types, and a resource CRN's pattern must
    // cover the row's pattern.
    ResourcePattern rowPattern = row.resource != null ? row.resource : EmbeddedAuthorizer.scopeResource(row.scope);
    return row.scope.equals(scope) && (isScopeResource(scope, pattern)
        ? rowPattern.resourceType().equals(pattern.resourceType()) : EmbeddedAuthorizer.covers(pattern, rowPattern));
  }

  /** True if the pattern is the scope's own resource (Organization, ..., Cluster), as a CRN without a resource names. */
  private static boolean isScopeResource(Scope scope, ResourcePattern pattern) {
    // A null pattern counts as the scope's own resource.
    return pattern == null || pattern.resourceType().equals(EmbeddedAuthorizer.scopeResource(scope).resourceType());
  }

  /** True if some role binds to resources of the type at the scope's level. */
  private boolean bindable(Scope scope, ResourceType type) {
    // Roles without a policy are skipped.
    return authorizer.rbacRoles().roles().stream().anyMatch(role -> role.policy() != null
        && role.policy().bindingScope().equals(scope.bindingScope()) && role.policy().bindWithResource()
        && bindable(role, type));
  }

  private static boolean bindable(Role role, ResourceType type) {
    // The type is allowed if the policy lists operations for it or for ALL.
    return role.policy().allowedOperations(type) != null || role.policy().allowedOperations(ResourceType.ALL) != null;
  }

  /** The scope and resource pattern a CRN names, or 400. */
  static ScopedResourcePattern resolve(String crn) {
    try {
      // The CRN is made canonical before it is resolved, and any syntax error becomes 400 with the
      // parser's message.
      return CRNS.resolveScopePattern(CRNS.canonicalCrn(crn));
    } catch (CrnSyntaxException e) {
      throw RbacApiException.badRequest(e.getMessage());
    }
  }

  /** The display name of a role or display name, or 400. */
  static String displayName(EmbeddedAuthorizer authorizer, String roleName) {
    // The first role whose name or display name equals the input wins, in the order rbacRoles
    // lists them.
    return authorizer.rbacRoles().roles().stream()
        .filter(role -> role.name().equals(roleName) || role.displayName().equals(roleName))
        .map(Role::displayName)
        .findFirst()
        .orElseThrow(() -> RbacApiException.badRequest("Invalid role name : " + roleName));
  }

  static V2SingleRoleBindingResponse response(String apiVersion, UriInfo uri, RbacStore.Row row) {
    String crn;
    // A stored row that cannot be turned back into a CRN is an internal error, not a 400.
    try {
      crn = CRNS.canonicalCrn(row.scope, row.resource).toString();
    } catch (CrnSyntaxException e) {
      throw new IllegalStateException(e);
    }
    // The self link is the base URI plus the role-bindings path plus the id, and create and
    // deleted also use it as the Location.
    String self = uri.getBaseUriBuilder().path(PATH).path(row.id).build().toString();
    return new V2SingleRoleBindingResponse(apiVersion, "RoleBinding",
        new V2RoleBinding(row.id, row.principal.toString(), row.role, crn),
        new V2SingleRoleBindingResponse.Metadata(self, TIME.format(row.createdAt),
            row.deletedAt == null ? null : TIME.format(row.deletedAt)));
  }

  private static long micros(Instant time) {
    // Gives whole microseconds since the epoch and drops any remaining nanoseconds: 2 s and 1500
    // ns give 2000001.
    return TimeUnit.SECONDS.toMicros(time.getEpochSecond()) + TimeUnit.NANOSECONDS.toMicros(time.getNano());
  }

  private static KafkaPrincipal caller(SecurityContext context) {
    // The cast requires the authenticated principal to be a KafkaPrincipal; a principal of any
    // other class throws ClassCastException.
    return (KafkaPrincipal) context.getUserPrincipal();
  }

  /**
   * Holds the binding that target resolved; resource is null for a scope-level binding.
   */
  private static class Target {
    final KafkaPrincipal principal;
    final Role role;
    final Scope scope;
    final ResourcePattern resource;

    Target(KafkaPrincipal principal, Role role, Scope scope, ResourcePattern resource) {
      this.principal = principal;
      this.role = role;
      this.scope = scope;
      this.resource = resource;
    }
  }

  /** Filters hash, newest creation time covered, id of the last binding served, issue time. */
  private static class PageToken {
    final int filters;
    final long snapshot;
    final String lastId;
    final long issued;

    PageToken(int filters, long snapshot, String lastId, long issued) {
      this.filters = filters;
      this.snapshot = snapshot;
      this.lastId = lastId;
      this.issued = issued;
    }

    PageToken(int filters, long snapshot, RbacStore.Row last, long issued) {
      this(filters, snapshot, last.id, issued);
    }

    boolean before(RbacStore.Row row) {
      // Compares strings, matching the id sort in list, so a row served on one page never appears
      // again on a later one.
      return row.id.compareTo(lastId) > 0;
    }

    String encode() {
      // Joins the fields with commas and encodes them as URL-safe Base64 without padding, so the
      // token fits in a query parameter.
      String text = filters + "," + snapshot + "," + lastId + "," + issued;
      return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static PageToken decode(String token) {
      try {
        // A Base64 error, a wrong field count or an unparsable number all surface as
        // IllegalArgumentException (NumberFormatException is one) and become 400.
        String[] fields = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(",");
        if (fields.length != 4) {
          throw new IllegalArgumentException("Wrong number of fields");
        }
        return new PageToken(Integer.parseInt(fields[0]), Long.parseLong(fields[1]), fields[2],
            Long.parseLong(fields[3]));
      } catch (IllegalArgumentException e) {
        throw RbacApiException.badRequest("Invalid page token");
      }
    }
  }
}
