/*
 * Serves the admin dashboard's role binding list for one organization. The caller must be a
 * service admin with describe access at the organization's scope. The store's live or deleted rows
 * are then sorted and turned into iam/v2-style entries through RoleBindingsResource.response, and
 * the whole list goes out as one page.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.app.RbacStore;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The admin dashboard's list of an organization's role bindings, live or deleted, in one piece,
 * for service admins.
 */
@Path("/internal/v1/rolebindings")
@Produces(MediaType.APPLICATION_JSON)
public class AdminDashResource {
  private static final String API_VERSION = "iam/admindash";

  private final EmbeddedAuthorizer authorizer;

  public AdminDashResource(EmbeddedAuthorizer authorizer) {
    this.authorizer = authorizer;
  }

  @GET
  @Path("organization/{organization}")
  public V2ListResponse<V2SingleRoleBindingResponse> list(@Context SecurityContext context, @Context UriInfo uri,
                                                          @PathParam("organization") String organization,
                                                          @QueryParam("get_deleted_rolebindings") boolean deleted) {
    KafkaPrincipal caller = (KafkaPrincipal) context.getUserPrincipal();
    // A non-admin gets 403 before the store is read.
    if (!authorizer.isServiceAdmin(caller, EmbeddedAuthorizer.DESCRIBE_ACCESS, CloudScope.getScope(organization))) {
      throw RbacApiException.forbidden();
    }
    // A missing get_deleted_rolebindings parameter binds to false, so live bindings are the
    // default.
    List<RbacStore.Row> rows = deleted ? authorizer.store().deletedInOrganization(organization)
        : authorizer.store().bindingsInOrganization(organization);
    // Rows are ordered by creation time with ties broken by id, so the order is stable; the next
    // token is null because no paging is done.
    return new V2ListResponse<>(API_VERSION, "RoleBindingList", rows.stream()
        .sorted(Comparator.comparing((RbacStore.Row r) -> r.createdAt).thenComparing(r -> r.id))
        .map(r -> RoleBindingsResource.response(API_VERSION, uri, r))
        .collect(Collectors.toList()), null);
  }
}
