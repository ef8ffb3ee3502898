/*
 * Integration tests for the v2 cloud roles API of a running metadata service, whose port, JAX-RS
 * `client` and `diffy` come from `ParityTestBase`. Most tests go through the shared static
 * Retrofit client built once in `setup`, so they need that `@BeforeClass` step to run first. They
 * check single-role lookup, role listing per namespace, list ordering, and mapping a CRN to role
 * display names. The comparator and display-name resolution tests need no server: they build roles
 * by hand or load the default policy locally with `RbacRoles.loadDefaultPolicy(true)`.
 */
package cloud.meldenia;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.bazaarvoice.jolt.Diffy;
import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.resources.base.RolesResource;
import io.confluent.rbacapi.retrofit.v2.V2CloudRolesApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRolesRetrofitFactory;
import io.confluent.rbacapi.utils.CloudRoleUtils;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Credentials;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.ConfluentCloudRoles;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

public class V2CloudRolesResourceTest extends ParityTestBase {

  /**
   * Static and shared by every test method; it stays null until `setup` assigns it, so a call made
   * before then would throw a NullPointerException.
   */
  private static V2CloudRolesApi v2CloudRolesApi;

  /**
   * Basic auth header for the `mds`/`mds` user, the same credentials `setup` gives the Retrofit
   * client; it is passed only to the `RolesTestUtils` helpers below.
   */
  private final String suBasicAuthHeaderValue = MdsTestUtil.basicAuthHeader("mds", "mds");

  /**
   * Every binding scope that a listed role's flattened access policies may use; the namespace
   * tests fail if any policy uses a scope outside this set.
   */
  private final Set<String> bindingScopes = Utils.mkSet(
      "ksql-cluster",
      "schema-registry-cluster",
      "cluster",
      "cloud-cluster",
      "environment",
      "organization",
      "root"
  );

  /**
   * Stops at the cloud cluster, with no Kafka cluster path. In the resolution data, a Connector
   * pattern under this scope resolves to the Connector-prefixed role, for example `ResourceOwner`
   * to `ConnectorResourceOwner`.
   */
  private static final Scope SCOPE =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=dev")
          .addPath("cloud-cluster=2")
          .build();

  /**
   * Same path as `SCOPE` plus `cluster=kafka-cluster`; Topic patterns under this scope keep the
   * plain role name, for example `DeveloperRead` stays `DeveloperRead`.
   */
  private static final Scope KAFKA_SCOPE =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=dev")
          .addPath("cloud-cluster=2")
          .addPath("cluster=kafka-cluster")
          .build();

  private static final Scope KSQL_SCOPE =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=dev")
          .addPath("cloud-cluster=2")
          .withCluster(ClusterType.KSQL_CLUSTER.toString(), "my-ksql")
          .build();

  /**
   * Has no `cloud-cluster` path and sets a schema-registry cluster through `withCluster`; with it,
   * display names resolve to SchemaRegistry-prefixed roles such as `SchemaRegistryDeveloperWrite`.
   */
  private static final Scope SR_SCOPE =
      new Scope.Builder()
          .addPath("organization=acme")
          .addPath("environment=dev")
          .withCluster(ClusterType.SCHEMA_REGISTRY_CLUSTER.toString(), "my-sr")
          .build();

  @BeforeClass
  public void setup() throws IOException {
    // Host, port and the `mds`/`mds` credentials are all fixed here, so every later
    // `v2CloudRolesApi` call authenticates as that user.
    v2CloudRolesApi = V2CloudRolesRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        "mds",
        "mds"
    );
  }

  @Test
  public void testRole() throws Exception {
    Response<Role> role = v2CloudRolesApi.getRole("EnvironmentAdmin").execute();
    final Role body = role.body();
    assertNotNull(body.accessPolicies());
    // `accessPolicies()` counts two policies, and `flatAccessPolicies()` must yield exactly the
    // set {environment, organization}, with no scope missing and no extra one.
    assertEquals(body.accessPolicies().size(), 2);
    assertEquals(body.flatAccessPolicies().stream()
        .map(AccessPolicy::bindingScope)
        .collect(Collectors.toSet()),
        Utils.mkSet("environment", "organization"));
  }

  private Map<String, Object> roleJsonFromRolesEndpoint(String roleName, int expectedStatus) {
    // Targets the `iam/v2` path on the live port and passes `expectedStatus` through to the shared
    // helper.
    return RolesTestUtils.roleJsonFromRolesEndpoint(roleName, "iam/v2", actualMdsPort,
                                                    suBasicAuthHeaderValue, expectedStatus);
  }

  private Role roleFromRolesEndpoint(String roleName, int expectedStatus) {
    return RolesTestUtils.roleFromRolesEndpoint(roleName, "iam/v2", actualMdsPort,
                                                suBasicAuthHeaderValue,
                                                expectedStatus);
  }

  @Test
  public void testUnknownRole() {
    // An unknown role is requested with 404 as the expected status, and the helper must return
    // null instead of a map.
    Map<String, Object> roleJson = roleJsonFromRolesEndpoint("NoSuchRole", HTTP_NOT_FOUND);
    assertNull(roleJson);
  }

  private ObjectNode roleJsonFromFile(String roleName) throws IOException {
    ObjectNode role = (ObjectNode) RolesTestUtils.roleJsonNode("cloud_rbac_roles.json", roleName);
    assertNotNull(role);
    return role;
  }

  @Test
  public void testRolesEndPoint() throws Exception {
    Role role = roleFromRolesEndpoint("EnvironmentAdmin", HttpURLConnection.HTTP_OK);
    assertEquals(role.name(), "EnvironmentAdmin");
    assertEquals(role.accessPolicies().size(), 2);
  }

  @Test
  public void testPublicRoles() throws Exception {
    // The call names no namespace; the assertion below takes the result to be exactly the six
    // public roles.
    final List<Role> roles = v2CloudRolesApi.getRoles().execute().body();
    assertEquals(roles.size(), 6);
    for (final Role role : roles) {
      // Each role needs at least one policy, and each flattened policy scope must be in
      // `bindingScopes`. The namespace tests below repeat this check.
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("public"));
    }
  }

  /**
   * Rows are (name1, name2, expected). Names come before unknown names, and two unknown names
   * compare alphabetically, so `NoSuchRoleA` vs `NoSuchRoleB` gives -1. Because `assertEquals` is
   * exact, the comparator must return -1, 0 or 1 and not just any value with the right sign.
   */
  @DataProvider(parallel = true)
  public static Object[][] comparatorTests() {
    return new Object[][] {
        {"OrganizationAdmin", "EnvironmentAdmin", -1},
        {"OrganizationAdmin", "OrganizationAdmin", 0},
        {"EnvironmentAdmin", "OrganizationAdmin", 1},
        {"OrganizationAdmin", "NoSuchRole", -1},
        {"NoSuchRole", "NoSuchRole", 0},
        {"NoSuchRole", "OrganizationAdmin", 1},
        {"NoSuchRoleA", "NoSuchRoleB", -1},
        {"NoSuchRoleA", "NoSuchRoleA", 0},
        {"NoSuchRoleB", "NoSuchRoleA", 1},
    };
  }

  @Test(dataProvider = "comparatorTests")
  public void testRoleComparator(String name1, String name2, int expected) {
    // Each role gets its name as its display name and one identical organization policy, so the
    // two roles differ only by name.
    Role role1 = new Role(name1, name1, "public", false,
                          new AccessPolicy("organization", false, Collections.emptyList()), null);
    Role role2 = new Role(name2, name2, "public", false,
                          new AccessPolicy("organization", false, Collections.emptyList()), null);
    assertEquals(ConfluentCloudRoles.comparator.compare(role1, role2), expected);
  }

  @Test
  public void testRoleOrder() throws Exception {
    final List<Role> roles = v2CloudRolesApi.getRoles().execute().body();
    // Turns each returned display name into its position in `ORDERED_ROLES`; a name absent from
    // that list maps to -1.
    List<Integer> indexes =
        roles
            .stream()
            .map(Role::displayName)
            .map(ConfluentCloudRoles.ORDERED_ROLES::indexOf)
            .collect(Collectors.toList());
    // Requires the first role to rank strictly before the last. This fails if all indexes are
    // equal, including a one-role list, so at least two distinct positions must come back.
    assertTrue(indexes.get(0) < indexes.get(indexes.size() - 1));
    // Adjacent pairs must be non-decreasing. For example, indexes [0, 2, 2, 5] pass, while [0, 3,
    // 1] fail at i = 1 and report both roles in the message.
    for (int i = 0; i < indexes.size() - 1; i++) {
      assertTrue(
          indexes.get(i) <= indexes.get(i+1),
          String.format("Role %s should be before %s", roles.get(i), roles.get(i+1))
      );
    }
  }

  @Test
  public void testConfluentRoles() throws Exception {
    final List<Role> roles = v2CloudRolesApi.getRoles("confluent").execute().body();
    // The `confluent` namespace alone must return exactly 12 roles.
    assertEquals(roles.size(), 12);
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent"));
    }
  }

  @Test
  public void testDataPlaneRoles() throws Exception {
    final List<Role> roles = v2CloudRolesApi.getRoles("dataplane").execute().body();
    // The `dataplane` namespace must return exactly 7 roles.
    assertEquals(roles.size(), 7);
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("dataplane"));
    }
  }

  @Test
  public void testCdxRoles() throws Exception {
    final List<Role> roles = v2CloudRolesApi.getRoles("cdx").execute().body();
    assertEquals(roles.size(), 3);
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      // Only this namespace test also requires every role to be flagged internal.
      assertTrue(role.internal());
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("cdx"));
    }
  }

  @Test
  public void testDataGovernanceRoles() throws Exception {
    final List<Role> roles = v2CloudRolesApi.getRoles("datagovernance").execute().body();
    // The `datagovernance` namespace must return exactly 4 roles.
    assertEquals(roles.size(), 4);
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("datagovernance"));
    }
  }
  @Test
  public void testMultipleNamespaceRoles() throws Exception {
    final String namespaces = "public,confluent";
    final List<Role> roles = v2CloudRolesApi.getRoles(namespaces).execute().body();
    // 18 is the 6 public roles plus the 12 confluent roles checked above, so a comma-separated
    // namespace list returns the union of those sets.
    assertEquals(roles.size(), 18);
    for (final Role role : roles) {
      assertTrue(role.accessPolicies().size() >= 1);
      for (final AccessPolicy policy : role.flatAccessPolicies()) {
        assertTrue(bindingScopes.contains(policy.bindingScope()));
      }
      assertTrue(role.isInNamespace("confluent") || role.isInNamespace("public"));
    }
  }

  @Test
  public void testSingleNamespaceRole() throws Exception {
    final String namespaces = "public";
    // The single-role lookup takes a namespace filter, and OrganizationAdmin must be found within
    // `public`.
    final Response<Role> roleResponse = v2CloudRolesApi.getRole("OrganizationAdmin",
        namespaces)
        .execute();
    assertTrue(roleResponse.isSuccessful());
    assertEquals(roleResponse.body().name(), "OrganizationAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleNotPresent() throws Exception {
    final String namespaces = "public";
    final Response<Role> roleResponse = v2CloudRolesApi.getRole("NoSuchRole", namespaces)
        .execute();
    // `isSuccessful` is false for any status outside 200–299, so the test only requires that the
    // lookup does not succeed, not a particular error code.
    assertFalse(roleResponse.isSuccessful());
  }

  @Test
  public void testMultipleNamespaceRoleInFirst() throws Exception {
    final String namespaces = "public,confluent";
    final Response<Role> roleResponse = v2CloudRolesApi.getRole("OrganizationAdmin",
        namespaces)
        .execute();
    assertTrue(roleResponse.isSuccessful());
    assertEquals(roleResponse.body().name(), "OrganizationAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleInSecond() throws Exception {
    final String namespaces = "public,confluent";
    // This role is found even though it is not in the first listed namespace, which shows the
    // lookup searches every namespace in the list.
    final Response<Role> roleResponse = v2CloudRolesApi.getRole("CCloudRoleBindingAdmin",
        namespaces)
        .execute();
    assertTrue(roleResponse.isSuccessful());
    assertEquals(roleResponse.body().name(), "CCloudRoleBindingAdmin");
  }

  @Test
  public void testMultipleNamespaceRoleInNeither() throws Exception {
    final String namespaces = "public,confluent";
    final Response<Role> roleResponse = v2CloudRolesApi.getRole("NoSuchRole", namespaces)
        .execute();
    assertFalse(roleResponse.isSuccessful());
  }

  @DataProvider(parallel = true)
  public static Object[][] listDisplayNameRoleResource() {
    // Rows are (display name, scope, resource patterns, expected role name): a Connector pattern
    // under `SCOPE` gets the Connector-prefixed role, and a Topic pattern under `KAFKA_SCOPE`
    // keeps the display name.
    return new Object[][]{
        {
            "ResourceOwner",
            SCOPE,
            Collections.singletonList(new ResourcePattern("Connector", "test", PatternType.LITERAL)),
            "ConnectorResourceOwner"
        },
        {
            "ResourceOwner",
            KAFKA_SCOPE,
            Collections.singletonList(new ResourcePattern("Topic", "test", PatternType.LITERAL)),
            "ResourceOwner"
        },
        {
            "DeveloperRead",
            SCOPE,
            Collections.singletonList(new ResourcePattern("Connector", "test", PatternType.LITERAL)),
            "ConnectorDeveloperRead"
        },
        {
            "DeveloperRead",
            KAFKA_SCOPE,
            Collections.singletonList(new ResourcePattern("Topic", "test", PatternType.LITERAL)),
            "DeveloperRead"
        },
        {
            "DeveloperWrite",
            SCOPE,
            Collections.singletonList(new ResourcePattern("Connector", "test", PatternType.LITERAL)),
            "ConnectorDeveloperWrite"
        },
        {
            "DeveloperWrite",
            KAFKA_SCOPE,
            Collections.singletonList(new ResourcePattern("Topic", "test", PatternType.LITERAL)),
            "DeveloperWrite"
        }
    };
  }

  @Test(dataProvider = "listDisplayNameRoleResource")
  public void testNamedResourceRoleResolution(
      String roleName,
      Scope scope,
      List<ResourcePattern> resourcePattern,
      String expectedRoleName
  ) {
    // Loads the default policy in-process, so this test does not depend on the running service.
    final RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);
    // Picks one role from all loaded roles using the display name together with the scope and the
    // resource patterns, then checks its internal name.
    final Role role = new CloudRoleUtils().resolveRoleByDisplayNameAndResource(rbacRoles.roles(), roleName, scope, resourcePattern);
    assertEquals(role.name(), expectedRoleName);
  }

  @DataProvider(parallel = true)
  public static Object[][] listDisplayNameRole() {
    // Rows are (display name, scope, expected role name); this provider also feeds
    // `testRolesResource`, where the third value arrives as `roleName`.
    return new Object[][]{
        {
            "ResourceOwner",
            SR_SCOPE,
            "SchemaRegistryResourceOwner"
        },
        {
            "DeveloperWrite",
            SR_SCOPE,
            "SchemaRegistryDeveloperWrite"
        },
    };
  }

  @Test(dataProvider = "listDisplayNameRole")
  public void testNamedRoleResolution(String roleName, Scope scope, String expectedRoleName) {
    final RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);
    final Role role = new CloudRoleUtils().resolveRoleByDisplayName(rbacRoles.roles(), roleName, scope);
    assertEquals(role.name(), expectedRoleName);
  }

  @Test(dataProvider = "listDisplayNameRole")
  public void testRolesResource(String displayName, Scope scope, String roleName) {
    // `RolesResource` is built straight on the locally loaded policy and queried with both
    // namespaces in one comma-separated string.
    String namespaces = "dataplane,ksql";
    final RbacRoles rbacRoles = RbacRoles.loadDefaultPolicy(true);
    final RolesResource rolesResource = new RolesResource(rbacRoles);
    final Role role = rolesResource.role(displayName, namespaces);
    // Only the display name is compared, so any returned role whose display name matches the
    // request passes.
    assertEquals(role.displayName(), displayName);
  }


  @DataProvider(parallel = true)
  public static Object[][] resourceToRolesHappyPath() {
    String orgCrn = "crn://confluent.cloud/organization=foo";
    String envCrn = orgCrn + "/environment=foo";
    String ccCrn = envCrn + "/cloud-cluster=foo";
    String clusterCrn = ccCrn + "/kafka=foo";
    String topicCrn = clusterCrn + "/topic=foo";
    String connectorCrn = ccCrn + "/connector=foo";
    String subjectCrn = envCrn + "/schema-registry=foo/subject=foo";
    String ksqlCrn = ccCrn + "/ksql=foo";
    String notARealResourceCrn = clusterCrn + "/not-a-resource=foo";

    // Skips the environment segment between organization and cloud-cluster; the last happy-path
    // row expects it to resolve like `ccCrn`.
    String badScopedCrn = "crn://confluent.cloud/organization=foo/cloud-cluster=foo";

    // Rows are (namespaces, CRN, display names that must be present). Because the test uses
    // `containsAll`, each list is a minimum, and the rows with an empty list only require a
    // successful response.
    return new Object[][] {
        {"public", orgCrn, Arrays.asList("MetricsViewer", "OrganizationAdmin")},
        {"public", envCrn, Arrays.asList("MetricsViewer", "EnvironmentAdmin")},
        {"public", ccCrn, Arrays.asList("CloudClusterAdmin", "MetricsViewer")},
        {"dataplane", orgCrn, Arrays.asList("Operator")},
        {"dataplane", envCrn, Arrays.asList("Operator")},
        {"dataplane", ccCrn, Arrays.asList("Operator")},
        {"dataplane", clusterCrn, Arrays.asList("ResourceOwner", "DeveloperWrite", "DeveloperManage")},
        {"dataplane", topicCrn, Arrays.asList("ResourceOwner", "DeveloperWrite", "DeveloperRead", "DeveloperManage")},
        {"connect", connectorCrn, Arrays.asList("DeveloperRead", "DeveloperWrite")},
        {"datagovernance", subjectCrn, Arrays.asList("ResourceOwner", "DeveloperWrite", "DeveloperRead", "DeveloperManage")},
        {"ksql", ksqlCrn, Arrays.asList("KsqlAdmin")},
        {String.join(",", "public", "dataplane"), orgCrn, Arrays.asList("MetricsViewer", "OrganizationAdmin", "Operator")},
        {String.join(",", "connect", "connectv2"), connectorCrn, Arrays.asList("DeveloperRead", "DeveloperWrite", "DeveloperManage", "ResourceOwner")},
        // Not real resources should just not throw an error
        {"public", notARealResourceCrn, Collections.emptyList()},
        // Namespaced to a different namespace
        {"datagovernance", topicCrn, Collections.emptyList()},
        // Weirdly scoped resources still resolve
        {"public", badScopedCrn, Arrays.asList("CloudClusterAdmin", "MetricsViewer")}
    };
  }

  @Test(dataProvider = "resourceToRolesHappyPath")
  public void testResourceToRoles(String namespace, String crn, List<String> expectedDisplayNames) throws IOException {
    // Sends the namespace string and the CRN to the resource-to-roles endpoint and reads the names
    // from the `data` field of the list response.
    Response<V2ListResponse<String>> response = v2CloudRolesApi.resourceToRoles(namespace, crn).execute();
    assertTrue(response.isSuccessful());
    // Extra names in the response do not fail the test; only a missing expected name does.
    assertTrue(response.body().data.containsAll(expectedDisplayNames));
  }

  @DataProvider(parallel = true)
  public static Object[][] resourceToRolesUnhappyPath() {
    // These are invalid CRNs and should be rejected
    String badOrgCrn = "crn://confluent.cloud/organization=";
    // Has an empty value after `topic=`, and `badOrgCrn` likewise has an empty organization value.
    String badTopicCrn =
        "crn://confluent.cloud/organization=foo/environment=foo/cloud-cluster=foo/kafka=foo/topic=";
    // The structure is valid, but the authority differs from `confluent.cloud`, which every
    // accepted CRN above uses.
    String notACrn = "crn://confluent.not.cloud/organization=foo";
    return new Object[][] {
        {"public", badOrgCrn},
        {"dataplane", badTopicCrn},
        {"public", notACrn}
    };
  }

  @Test(dataProvider = "resourceToRolesUnhappyPath")
  public void testResourceToRolesUnhappyPath(String namespace, String crn) throws IOException {
    Response<V2ListResponse<String>> response = v2CloudRolesApi.resourceToRoles(namespace, crn).execute();
    // Only a non-2xx status is required; the exact error code and body are not checked.
    assertFalse(response.isSuccessful());
  }

  @Test
  public void testResourceToRolesJSON() {
    // Authenticates as a different user from the Retrofit client, building the Basic header with
    // OkHttp's `Credentials.basic`.
    String authToken = Credentials.basic("flowserviceadmin", "flowserviceadmin");
    // Uses the raw JAX-RS client, not Retrofit, so the exact JSON envelope can be compared. The
    // URL is `/security/iam/v2/ui/roles` with the CRN and namespace passed as query parameters.
    javax.ws.rs.core.Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/iam/v2/ui/roles")
        .queryParam("crn_pattern", "crn://confluent.cloud/organization=foo")
        .queryParam("namespace", "not-a-real-namespace")
        .request(APPLICATION_JSON)
        .header("Authorization", authToken)
        .get();

    // Should get an empty list
    assertEquals(response.getStatus(), javax.ws.rs.core.Response.Status.OK.getStatusCode());
    String responseStr = response.readEntity(String.class);
    // Written with single quotes in Jolt's "javason" form, which `JsonUtils.javason` turns into
    // standard JSON before the comparison.
    String expectedJavason = " {" +
        "    'api_version': 'iam/v2'," +
        "    'kind': 'RoleDisplayNameList'," +
        "    'data': []," +
        "    'metadata': {" +
        "      'next': null" +
        "    }" +
        "  } ";

    // Diffs the expected structure against the parsed response body; an empty result means the two
    // match in every field, including `data` being an empty list and `next` being null.
    Diffy.Result diff = diffy.diff(JsonUtils.javason(expectedJavason), JsonUtils.jsonToObject(responseStr));

    assertTrue(diff.isEmpty());
  }
}
