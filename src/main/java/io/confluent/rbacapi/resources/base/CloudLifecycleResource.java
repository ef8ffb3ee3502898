/*
 * Service-admin operations on cloud role bindings. Each handler checks its body, checks the caller
 * through checkServiceAdmin with alter access at the scopes it touches, and then works on the
 * store's rows of one organization. removeAll stamps removed rows with the transaction id as the
 * deletion reason. The two undelete handlers pass a reason to restore, which brings back only rows
 * deleted with that same reason.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.app.RbacStore;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.ScopeUndeleteRequest;
import io.confluent.rbacapi.entities.UserUndeleteRequest;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Role bindings over the life of Confluent Cloud organizations, for service admins only: remove all
 * bindings at a scope and below (the transaction id is kept as the deletion reason), copy an
 * organization's bindings to another one, and restore deleted bindings of a user or under a CRN
 * that were deleted for the reason given.
 */
@Path("/v2alpha1/cloudlifecycle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CloudLifecycleResource {
  private final EmbeddedAuthorizer authorizer;
  private final RbacStore store;

  public CloudLifecycleResource(EmbeddedAuthorizer authorizer) {
    this.authorizer = authorizer;
    // Taken once at construction; every handler works on this store.
    this.store = authorizer.store();
  }

  @DELETE
  @Path("rolebindings")
  public void removeAll(@Context SecurityContext context, @QueryParam("transactionId") String transactionId,
                        Scope scope) {
    if (blank(transactionId)) {
      throw RbacApiException.badRequest("transactionId is required");
    }
    if (scope == null) {
      throw RbacApiException.badRequest("A scope is required");
    }
    checkServiceAdmin(context, scope);
    // Reads the whole organization and keeps only rows whose scope the given scope contains.
    for (RbacStore.Row row : store.bindingsInOrganization(RbacStore.organization(scope))) {
      if (scope.containsScope(row.scope)) {
        // The transaction id becomes the deletion reason that restore matches against.
        store.remove(row.id, transactionId);
      }
    }
  }

  @POST
  @Path("rolebindings/{sourceOrgId}/copy")
  public void copy(@Context SecurityContext context, @PathParam("sourceOrgId") String sourceOrgId,
                   DuplicateRequest request) {
    if (request == null || blank(request.transactionId()) || !isUuid(request.destinationOrganizationId())) {
      throw RbacApiException.badRequest("A destination organization id (a UUID) and a transactionId are required");
    }
    Scope destination = CloudScope.getScope(request.destinationOrganizationId());
    // Both organizations need alter access, so a copy cannot write into an organization the caller
    // does not administer.
    checkServiceAdmin(context, CloudScope.getScope(sourceOrgId));
    checkServiceAdmin(context, destination);
    for (RbacStore.Row row : store.bindingsInOrganization(sourceOrgId)) {
      // Only the first path element is swapped: [src, e1] becomes [dst, e1], while clusters and
      // resources stay as they were.
      List<String> path = new ArrayList<>(row.scope.path());
      path.set(0, destination.path().get(0));
      store.add(row.principal, row.role, new Scope(path, row.scope.clusters()), row.resource);
    }
  }

  @POST
  @Path("user/undelete")
  public Response userUndelete(@Context SecurityContext context, UserUndeleteRequest request) {
    if (request == null || blank(request.orgId()) || blank(request.user())) {
      throw RbacApiException.badRequest("orgId and user are required");
    }
    checkServiceAdmin(context, CloudScope.getScope(request.orgId()));
    // The user is matched as a User-type principal with exactly this name.
    KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, request.user());
    return restore(request.orgId(), request.reason(), row -> row.principal.equals(principal));
  }

  @POST
  @Path("scope/undelete")
  public Response scopeUndelete(@Context SecurityContext context, ScopeUndeleteRequest request) {
    if (request == null || blank(request.crn())) {
      throw RbacApiException.badRequest("crn is required");
    }
    ScopedResourcePattern crn = RoleBindingsResource.resolve(request.crn());
    checkServiceAdmin(context, crn.scope());
    // The organization is taken from the CRN's scope, so only that organization's deleted rows are
    // searched.
    return restore(RbacStore.organization(crn.scope()), request.reason(),
        row -> RoleBindingsResource.matches(row, crn.scope(), crn.resourcePattern(), true));
  }

  /** Restores the organization's bindings deleted for the reason that the filter accepts, latest first; 400 if none. */
  private Response restore(String organization, String reason, Predicate<RbacStore.Row> filter) {
    List<RbacStore.Row> rows = store.deletedInOrganization(organization);
    // Newest deletions are tried first, and only restores the store reports as done are counted.
    rows.sort(Comparator.comparing((RbacStore.Row row) -> row.deletedAt).reversed());
    int restored = 0;
    for (RbacStore.Row row : rows) {
      // Objects.equals lets a null reason match only rows deleted with no reason.
      if (Objects.equals(row.deletedReason, reason) && filter.test(row) && store.restore(row.id)) {
        restored++;
      }
    }
    // Nothing restored is reported as 400, not as an empty success.
    if (restored == 0) {
      throw RbacApiException.badRequest("No deleted role bindings match the request");
    }
    return Response.ok().build();
  }

  private void checkServiceAdmin(SecurityContext context, Scope scope) {
    KafkaPrincipal caller = (KafkaPrincipal) context.getUserPrincipal();
    if (!authorizer.isServiceAdmin(caller, EmbeddedAuthorizer.ALTER_ACCESS, scope)) {
      throw RbacApiException.forbidden();
    }
  }

  private static boolean isUuid(String id) {
    try {
      // The round trip rejects forms that fromString still parses: 1-2-3-4-5 parses but prints as
      // 00000001-0002-0003-0004-000000000005, so it fails. Case is ignored, so upper-case hex
      // passes.
      return id != null && UUID.fromString(id).toString().equalsIgnoreCase(id);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static boolean blank(String value) {
    // Only null and empty count, so a string of spaces is not blank.
    return value == null || value.isEmpty();
  }
}
