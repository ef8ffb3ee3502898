package io.confluent.rbacapi.resources.base;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.utils.CloudRoleUtils;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.Utils;

/**
 * The role definitions, by namespace (public when none is given; a comma-separated list for several), in
 * the order of the role-definition files, which is the canonical display-name order.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class RolesResource {
  public static final String DEFAULT_NAMESPACE = "public";
  private static final String CRN_PREFIX = "crn://confluent.cloud/";
  private static final Map<String, String> SCOPE_ELEMENTS = Utils.mkMap(
      Utils.mkEntry("organization", "organization"), Utils.mkEntry("environment", "environment"),
      Utils.mkEntry("cloud-cluster", "cloud-cluster"), Utils.mkEntry("kafka", Scope.CLUSTER_BINDING_SCOPE),
      Utils.mkEntry("ksql", "ksql-cluster"), Utils.mkEntry("schema-registry", "schema-registry-cluster"));
  private static final Map<String, String> SCOPE_RESOURCE_TYPES = Utils.mkMap(
      Utils.mkEntry("organization", "Organization"), Utils.mkEntry("environment", "Environment"),
      Utils.mkEntry("cloud-cluster", "CloudCluster"), Utils.mkEntry("kafka", "Cluster"),
      Utils.mkEntry("ksql", "KsqlCluster"), Utils.mkEntry("schema-registry", "SchemaRegistry"));

  private final RbacRoles rbacRoles;

  public RolesResource(RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
  }

  @GET
  @Path("v2alpha1/roles")
  public List<Role> roles(@QueryParam("namespace") String namespace) {
    List<String> namespaces = Arrays.asList((namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace)
        .split(","));
    return rbacRoles.roles().stream()
        .filter(role -> namespaces.stream().anyMatch(role::isInNamespace))
        .collect(Collectors.toList());
  }

  /** The role of that name, or else of that display name, in the namespaces; 404 if there is none. */
  @GET
  @Path("v2alpha1/roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName, @QueryParam("namespace") String namespaces) {
    List<Role> roles = roles(namespaces);
    return roles.stream().filter(role -> role.name().equals(roleName)).findFirst()
        .or(() -> roles.stream().filter(role -> role.displayName().equals(roleName)).findFirst())
        .orElseThrow(() -> new NotFoundException("Role " + roleName + " not found"));
  }

  @GET
  @Path("v2alpha1/roleNames")
  public List<String> roleNames(@QueryParam("namespace") String namespace) {
    return roles(namespace).stream().map(Role::displayName).distinct().collect(Collectors.toList());
  }

  @GET
  @Path("iam/v2/roles")
  public List<Role> iamRoles(@QueryParam("namespace") String namespace) {
    return roles(namespace);
  }

  @GET
  @Path("iam/v2/roles/{roleName}")
  public Role iamRole(@PathParam("roleName") String roleName, @QueryParam("namespace") String namespaces) {
    return role(roleName, namespaces);
  }

  /**
   * The display names of the roles that can be bound on the CRN: roles bound at its scope when it names a
   * scope, resource roles naming its resource type bound at the enclosing scope when it names a resource.
   */
  @GET
  @Path("iam/v2/ui/roles")
  public V2ListResponse<String> resourceToRoles(@QueryParam("namespace") String namespace,
                                                @QueryParam("crn_pattern") String crnPattern) {
    String[] elements = crnElements(crnPattern);
    String bindingScope = Scope.ROOT_BINDING_SCOPE;
    for (int i = 0; i < elements.length - 1; i++) {
      bindingScope = SCOPE_ELEMENTS.getOrDefault(elements[i], bindingScope);
    }
    String last = elements[elements.length - 1];
    boolean scopeCrn = SCOPE_ELEMENTS.containsKey(last);
    String scope = scopeCrn ? SCOPE_ELEMENTS.get(last) : bindingScope;
    ResourceType resourceType = new ResourceType(scopeCrn ? SCOPE_RESOURCE_TYPES.get(last) : typeName(last));
    List<String> names = roles(namespace).stream()
        .filter(role -> role.policy() != null && scope.equals(role.policy().bindingScope()))
        .filter(role -> role.policy().bindWithResource() ? CloudRoleUtils.bindsType(role, resourceType) : scopeCrn)
        .map(Role::displayName).distinct().collect(Collectors.toList());
    return new V2ListResponse<>("iam/v2", "RoleDisplayNameList", names, null);
  }

  /** The element keys of a Confluent Cloud CRN; 400 unless every element is key=value with both non-empty. */
  private static String[] crnElements(String crn) {
    if (crn == null || !crn.startsWith(CRN_PREFIX)) {
      throw new BadRequestException("Invalid CRN: " + crn);
    }
    String[] elements = crn.substring(CRN_PREFIX.length()).split("/", -1);
    for (int i = 0; i < elements.length; i++) {
      int equals = elements[i].indexOf('=');
      if (equals <= 0 || equals == elements[i].length() - 1) {
        throw new BadRequestException("Invalid CRN: " + crn);
      }
      elements[i] = elements[i].substring(0, equals);
    }
    return elements;
  }

  /** The resource type a CRN element key stands for: transactional-id is TransactionalId. */
  private static String typeName(String key) {
    return Arrays.stream(key.split("-"))
        .map(word -> word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1))
        .collect(Collectors.joining());
  }
}
