/*
 * Checks the role catalogue the server exposes: single-role lookups, role lists and role-name
 * lists per namespace, the client-side role comparator, and the order in which roles are returned.
 * Most tests call the superuser client inherited from ParityTestBase. The private helpers instead
 * go through RolesTestUtils against the v2alpha1 endpoint on actualMdsPort, with the basic-auth
 * header built once per instance. Each list test asserts a fixed count, that every role has at
 * least one access policy whose binding scope is in bindingScopes, and that the role belongs to
 * the namespace requested. Because counts and name sets are literal, any change to the served role
 * definitions must be mirrored here.
 */
package parity.coop;

import static org.apache.kafka.common.utils.Utils.mkSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.ConfluentCloudRoles;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

/**
 * Tests that Confluent Cloud roles are properly defined.
 */
@Test
public class V2CloudRoleDefinitionTest extends ParityTestBase {

  /**
   * Passed only to the RolesTestUtils helpers below; the suClient calls do not use this header.
   */
  private final String suBasicAuthHeaderValue = MdsTestUtil.basicAuthHeader("mds", "mds");

  /**
   * Whitelist for the list tests: a policy with any binding scope outside this set fails them, so
   * a role that gains a new scope needs the scope added here.
   */
  private final Set<String> bindingScopes = mkSet(
      "schema-registry-cluster", "cluster", "cloud-cluster", "environment",
      "organization", "ksql-cluster", "root");

  /*
  Test basic parity
   */
  @Test
  public void testRole() throws Exception {
    // EnvironmentAdmin is expected to carry exactly two access policies, one bound at environment
    // and one at organization scope.
    Response<Role> response = suClient.getRole("EnvironmentAdmin").execute();
    Role role = response.body();
    Assert.assertNotNull(role.accessPolicies());
    Assert.assertEquals(role.accessPolicies().size(), 2);
    // The flattened scopes are collected into a set, so the order and any repeats in
    // flatAccessPolicies do not affect the comparison.
    Assert.assertEquals(
        role.flatAccessPolicies().stream().map(AccessPolicy::bindingScope)
            .collect(Collectors.toSet()),
        mkSet("environment", "organization"));
  }

  /**
   * Thin wrappers that fix the API version, port and auth header; the expected status is checked
   * inside RolesTestUtils, and testUnknownRole shows a 404 yields null here.
   */
  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleJsonFromRolesEndpoint(
        roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  private Role roleFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleFromRolesEndpoint(
        roleName, "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, expectedStatus);
  }

  private JsonNode rolesJsonFromRolesEndpoint(String namespace, int expectedStatus)
      throws JsonProcessingException {
    return RolesTestUtils.rolesJsonFromRolesEndpoint(
        "v2alpha1", actualMdsPort, suBasicAuthHeaderValue, namespace, expectedStatus);
  }

  @Test
  public void testUnknownRole() {
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", 404);
    Assert.assertNull(roleJson);
  }

  /**
   * Reads the named role from the cloud_rbac_roles.json resource and fails the test when it is
   * absent; the cast assumes the entry is a JSON object.
   */
  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role =
        (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    Assert.assertNotNull(role);
    return role;
  }

  /* *******************
   Test that we can actually retrieve this role.
   *********************/
  @Test
  public void testRolesEndPoint() throws Exception {
    // Unlike testRole, this goes through the raw REST helper, so it also checks that the response
    // deserializes into a Role.
    Role role = roleFromRolesEndpoint("EnvironmentAdmin", 200);
    Assert.assertEquals(role.name(), "EnvironmentAdmin");
    Assert.assertEquals(role.accessPolicies().size(), 2);
  }

  @Test
  public void testPublicRoles() throws Exception {
    List<Role> roles = suClient.getRoles().execute().body();
    // With no namespace argument the server is expected to return the six public roles, each
    // passing the same scope and namespace checks as the other list tests.
    Assert.assertEquals(roles.size(), 6);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("public"));
    }
  }

  /**
   * Encodes the comparator contract: OrganizationAdmin sorts before EnvironmentAdmin, any known
   * role sorts before an unknown one, and two unknown roles sort by name, for example NoSuchRoleA
   * before NoSuchRoleB. Rows run in parallel.
   */
  @DataProvider(parallel = true)
  public static Object[][] comparatorTests() {
    return new Object[][]{
        {"OrganizationAdmin", "EnvironmentAdmin", -1},
        {"OrganizationAdmin", "OrganizationAdmin", 0},
        {"EnvironmentAdmin", "OrganizationAdmin", 1},

        {"OrganizationAdmin", "NoSuchRole", -1},
        {"NoSuchRole", "NoSuchRole", 0},
        {"NoSuchRole", "OrganizationAdmin", 1},

        {"NoSuchRoleA", "NoSuchRoleB", -1},
        {"NoSuchRoleA", "NoSuchRoleA", 0},
        {"NoSuchRoleB", "NoSuchRoleA", 1}};
  }

  @Test(dataProvider = "comparatorTests")
  public void testRoleComparator(String name1, String name2, int expected) {
    // Both roles share namespace, flags and a single organization-scoped policy, so the comparison
    // can depend only on the names passed in.
    Role role1 = new Role(name1, name1, "public", false, new AccessPolicy("organization", false, Collections
        .emptyList()), null);
    Role role2 = new Role(name2, name2, "public", false, new AccessPolicy("organization", false, Collections
        .emptyList()), null);

    // The exact value is asserted, so the comparator must return -1, 0 or 1, not merely a value
    // with the right sign.
    Assert.assertEquals(ConfluentCloudRoles.comparator.compare(role1, role2), expected);
  }

  @Test
  public void testRoleOrder() throws Exception {
    List<Role> roles = suClient.getRoles().execute().body();
    // indexOf gives -1 for a display name absent from ORDERED_ROLES. The comparator puts unknown
    // roles last, so the non-decreasing check below only holds when every returned role is listed
    // there.
    List<Integer> indexes = roles.stream().map(Role::displayName)
        .map(ConfluentCloudRoles.ORDERED_ROLES::indexOf).collect(Collectors.toList());
    // Requires the first role to rank strictly before the last, so a list whose indexes are all
    // equal, such as all -1, cannot pass. A single-role list also fails, and an empty list throws.
    Assert.assertTrue(indexes.get(0) < indexes.get(indexes.size() - 1));
    for (int i = 0; i < indexes.size() - 1; ++i) {
      // Adjacent pairs may be equal but never decreasing, for example indexes 0, 1, 1, 3 pass
      // while 0, 2, 1 fails.
      Assert.assertTrue(indexes.get(i) <= (indexes.get(i + 1)), String
          .format("Role %s should be before %s", roles.get(i), roles.get(i + 1)));
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    // The count of twelve matches the twelve names asserted in testConfluentRoleNames.
    List<Role> roles = suClient.getRoles("confluent").execute().body();
    Assert.assertEquals(roles.size(), 12);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testDataPlaneRoles() throws Exception {
    // Same per-role checks as testPublicRoles, applied to the dataplane namespace.
    List<Role> roles = suClient.getRoles("dataplane").execute().body();
    Assert.assertEquals(roles.size(), 7);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("dataplane"));
    }
  }

  @Test
  public void testKsqlRoles() throws Exception {
    // The ksql namespace is expected to hold a single role; testKsqlRoleNames pins it to
    // KsqlAdmin.
    List<Role> roles = suClient.getRoles("ksql").execute().body();
    Assert.assertEquals(roles.size(), 1);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("ksql"));
    }
  }

  @Test
  public void testDataGovernanceRoles() throws Exception {
    // Several of these roles also appear under dataplane; isInNamespace checks membership, so a
    // role can be listed under more than one namespace.
    List<Role> roles = suClient.getRoles("datagovernance").execute().body();
    Assert.assertEquals(roles.size(), 4);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      Assert.assertTrue(role.isInNamespace("datagovernance"));
    }
  }

  @Test
  public void testMultipleNamespaceRoles() throws Exception {
    String namespaces = "public,confluent";
    // A comma-separated argument asks for the union of namespaces: 6 public plus 12 confluent
    // gives the 18 asserted below.
    List<Role> roles = suClient.getRoles(namespaces).execute().body();
    Assert.assertEquals(roles.size(), 18);
    for (Role role : roles) {
      Assert.assertTrue(role.accessPolicies().size() >= 1);
      for (AccessPolicy policy : role.flatAccessPolicies()) {
        Assert.assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      // Each role only has to belong to one of the two requested namespaces.
      Assert.assertTrue(role.isInNamespace("confluent") || role.isInNamespace("public"));
    }
  }

  @Test
  public void testPublicRoleNames() throws Exception {
    // Names are compared as sets, so the order and any duplicates in the response are ignored.
    List<String> roleNames = suClient.getRoleNames().execute().body();
    Assert.assertEquals(mkSet("OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin",
        "MetricsViewer"), new HashSet<>(roleNames));
  }

  @Test
  public void testDataPlaneRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("dataplane").execute().body();
    Assert.assertEquals(mkSet("Operator", "ResourceOwner", "DeveloperRead", "DeveloperManage",
        "DeveloperWrite"), new HashSet<>(roleNames));
  }

  @Test
  public void testKsqlRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("ksql").execute().body();
    Assert.assertEquals(mkSet("KsqlAdmin"), new HashSet<>(roleNames));
  }

  @Test
  public void testDataGovernanceRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("datagovernance").execute().body();
    Assert.assertEquals(
            mkSet("DeveloperWrite", "ResourceOwner", "DeveloperRead", "DeveloperManage"),
            new HashSet<>(roleNames));
  }

  @Test
  public void testCDXRoleNames() throws Exception {
    // cdx is checked only by name; no test here lists its roles.
    List<String> roleNames = suClient.getRoleNames("cdx").execute().body();
    Assert.assertEquals(
            mkSet("StreamShareRead", "StreamShareSchemaRegistryRead", "StreamShareMetadataRead"),
            new HashSet<>(roleNames));
  }

  @Test
  public void testConfluentRoleNames() throws Exception {
    List<String> roleNames = suClient.getRoleNames("confluent").execute().body();
    Assert.assertEquals(mkSet(
        "CCloudRoleBindingAdmin",
        "CCloudKsqlRoleBindingAdmin",
        "CCloudTopicRoleBindingAdmin",
        "CCloudGroupRoleBindingAdmin",
        "CCloudSubjectRoleBindingAdmin",
        "CCloudInternalRoleBindingAdmin",
        "CCloudRoleBindingViewer",
        "CCloudHealthChecker",
        "CCloudGrandfatheringRoleBindingAdmin",
        "CCloudSRHealthChecker",
        "CCloudKsqlHealthChecker",
        "CCloudIdentityProviderAdmin"), new HashSet<>(roleNames));
  }

  @Test
  public void testMultipleNamespaceRoleNames() throws Exception {
    String namespaces = "public,confluent";
    // The expected set is the 4 public names plus the 12 confluent names, 16 in all.
    List<String> roleNames = suClient.getRoleNames(namespaces).execute().body();
    Assert.assertEquals(mkSet(
        "OrganizationAdmin",
        "EnvironmentAdmin",
        "CloudClusterAdmin",
        "MetricsViewer",
        // confluent namespace
        "CCloudRoleBindingAdmin",
        "CCloudKsqlRoleBindingAdmin",
        "CCloudTopicRoleBindingAdmin",
        "CCloudGroupRoleBindingAdmin",
        "CCloudSubjectRoleBindingAdmin",
        "CCloudInternalRoleBindingAdmin",
        "CCloudRoleBindingViewer",
        "CCloudHealthChecker",
        "CCloudGrandfatheringRoleBindingAdmin",
        "CCloudSRHealthChecker",
        "CCloudKsqlHealthChecker",
        "CCloudIdentityProviderAdmin"), new HashSet<>(roleNames));
  }
}
