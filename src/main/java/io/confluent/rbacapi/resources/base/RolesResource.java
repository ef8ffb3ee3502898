package io.confluent.rbacapi.resources.base;

import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The role definitions, by namespace (public when none is given; a comma-separated list for several).
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RolesResource {
  public static final String DEFAULT_NAMESPACE = "public";

  private final RbacRoles rbacRoles;

  public RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @GET
  @Path("v2alpha1/roleNames")
  public List<String> roleNames(@QueryParam("namespace") String namespace) {
    return roles(namespace).stream().map(Role::displayName).distinct().collect(Collectors.toList());
  }

  private List<Role> roles(String namespace) {
    List<String> namespaces = Arrays.asList((namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace)
        .split(","));
    return rbacRoles.roles().stream()
        .filter(role -> namespaces.stream().anyMatch(role::isInNamespace))
        .collect(Collectors.toList());
  }
}
