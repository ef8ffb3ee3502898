/*
 * Seeds users and role bindings across two organizations, then calls the authorize endpoints and
 * compares each per-action answer with an expectation computed locally from the fetched role
 * definitions. setup runs once before any test. It gathers every role from four role lists, which
 * fixes the universe of resource types and operations. It then creates the users, builds two
 * clients per user and binds roles through U_FSA and then U_O1. Most scenarios run twice: through
 * V2RbacRestApi with Action objects, and through V2CloudAuthorizeRestApi with AuthorizerAction
 * objects whose resource is a CRN string. computeExpected is the oracle for the same-org cases,
 * while the other cases expect uniform DENIED results or 400 and 403 responses. The client maps,
 * role list and type and operation sets are filled in setup and only read by the parallel
 * data-provider tests.
 */
package parity.coop;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.ConfluentResourceName;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.Util;

import org.apache.http.HttpStatus;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test
public class V2CloudAuthorizeTest extends ParityTestBase {

  /**
   * One client per user name, keyed by the exact string passed to the factory; tests fetch the
   * calling user's client here, so every caller used in a data row must appear in setup's user
   * list.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();
  /**
   * Companion map of V2CloudAuthorizeRestApi clients built with buildWithUser; only the V2 test
   * variants send requests through it.
   */
  private final Map<String, V2CloudAuthorizeRestApi> retrofitClientsV2 = new HashMap<>();

  /**
   * A single static authority builds CRNs in getAuthorizerAction and parses them back in the V2
   * result loops, so both directions go through the same instance.
   */
  protected static final ConfluentCloudCrnAuthority authority =
          new ConfluentCloudCrnAuthority(10);

  // Users
  private final String U_FSA = "flowserviceadmin";
  /**
   * Apart from the literal U_FSA, user names come from uniquify; setup binds each user to the role
   * and scope listed for it in its grant tables.
   */
  private final String U_O1 = TestIndependenceUtil.uniquify("org-admin-user");
  private final String U_O1_E1 = TestIndependenceUtil.uniquify("env1-admin");
  private final String U_O1_E1_C1 = TestIndependenceUtil.uniquify("env1-cluster1-admin");
  /**
   * Created like the others but never given a binding, so it drives the all-denied and forbidden
   * cases.
   */
  private final String U_O1_NO_ROLE = TestIndependenceUtil.uniquify("no-role-user");

  // Same-level users
  private final String U_O1_sibling = TestIndependenceUtil.uniquify("org-admin-user-sibling");
  /**
   * Siblings get the same role at the same scope as their counterparts, so a caller can be tested
   * against a peer with no hierarchy between them.
   */
  private final String U_O1_E1_sibling = TestIndependenceUtil.uniquify("env1-admin-sibling");
  private final String U_O1_E1_C1_sibling =
      TestIndependenceUtil.uniquify("env1-cluster1-admin-sibling");
  /**
   * Bound to MetricsViewer at S_O1; rows for this role pass "organization" as the most-specific
   * scope to pick which fetched MetricsViewer definition is the oracle.
   */
  private final String U_O1_MV = TestIndependenceUtil.uniquify("org-metrics-viewer");

  /**
   * Receives ResourceOwner on the Cluster resource named kafka-cluster, bound at S_O1_E1_C1_Kafka
   * by the second grant loop.
   */
  private final String U_O1_E1_C1_RO =
      TestIndependenceUtil.uniquify("env1-cluster1-resource-owner");

  /**
   * Topic users: each receives one role on the literal topic "topic1" at S_O1_E1_C1_Kafka.
   */
  private final String U_O1_E1_C1_T1_RO =
      TestIndependenceUtil.uniquify("env1-cluster1-topic1-resource-owner");
  private final String U_O1_E1_C1_T1_DR =
      TestIndependenceUtil.uniquify("env1-cluster1-topic1-developer-read");
  private final String U_O1_E1_C1_T1_DW =
      TestIndependenceUtil.uniquify("env1-cluster1-topic1-developer-write");
  private final String U_O1_E1_C1_T1_DM =
      TestIndependenceUtil.uniquify("env1-cluster1-topic1-developer-manage");

  /**
   * Group users: each receives ResourceOwner, DeveloperRead or DeveloperManage on the literal
   * group "group1".
   */
  private final String U_O1_E1_C1_G1_RO =
      TestIndependenceUtil.uniquify("env1-cluster1-group1-resource-owner");
  private final String U_O1_E1_C1_G1_DR =
      TestIndependenceUtil.uniquify("env1-cluster1-group1-developer-read");
  private final String U_O1_E1_C1_G1_DM =
      TestIndependenceUtil.uniquify("env1-cluster1-group1-developer-manage");

  /**
   * TransactionalId users: each receives one of four roles on the literal id "id1".
   */
  private final String U_O1_E1_C1_I1_RO =
      TestIndependenceUtil.uniquify("env1-cluster1-transactionalid1-resource-owner");
  private final String U_O1_E1_C1_I1_DR =
      TestIndependenceUtil.uniquify("env1-cluster1-transactionalid1-developer-read");
  private final String U_O1_E1_C1_I1_DW =
      TestIndependenceUtil.uniquify("env1-cluster1-transactionalid1-developer-write");
  private final String U_O1_E1_C1_I1_DM =
      TestIndependenceUtil.uniquify("env1-cluster1-transactionalid1-developer-manage");

  /**
   * Bound to DataDiscovery at S_O1_E1, the environment scope.
   */
  private final String U_O1_E1_DD =
      TestIndependenceUtil.uniquify("org-data-discovery");

  /**
   * Bound to DataSteward at S_O1_E1; the sibling below gets the same binding.
   */
  private final String U_O1_E1_DS =
      TestIndependenceUtil.uniquify("org-data-steward");
  private final String U_O1_E1_DS_sibling =
      TestIndependenceUtil.uniquify("org-data-steward-sibling");

  // Orgs & scopes
  private final String ORG_1_NAME = TestIndependenceUtil.uniquify("org1");
  /**
   * Path elements take the form key=value; computeExpected keeps only the text before '=' as a
   * binding level, so each element must contain '='.
   */
  private final String ORG_1_PATH_ELEMENT = "organization=" + ORG_1_NAME;

  /**
   * Root scope of org 1, built from a single path element.
   */
  private final MdsScope S_O1 = MdsScope.of(new Scope.Builder(ORG_1_PATH_ELEMENT).build());
  /**
   * Environment and cloud-cluster scopes built with childScope from S_O1 and S_O1_E1 respectively;
   * tests address the three levels as S_O1, S_O1_E1 and S_O1_E1_C1.
   */
  private final MdsScope S_O1_E1 = childScope(S_O1, "environment=env1");
  private final MdsScope S_O1_E1_C1 = childScope(S_O1_E1, "cloud-cluster=cluster1");
  /**
   * Same path as S_O1_E1_C1 plus the cluster entry kafka-cluster=cluster1. That non-empty cluster
   * map is what makes computeExpected add the "cluster" level. Every resource binding and every
   * resource-owner check uses this scope.
   */
  private final MdsScope S_O1_E1_C1_Kafka =
          MdsScope.of(new Scope(S_O1_E1_C1.scope().path(),
          Utils.mkMap(Utils.mkEntry("kafka-cluster", "cluster1"))));

  /**
   * Second organization; its users and scopes mirror org 1 and serve as callers or targets from
   * outside org 1.
   */
  private final String ORG_2_NAME = TestIndependenceUtil.uniquify("org2");
  private final String ORG_2_PATH_ELEMENT = "organization=" + ORG_2_NAME;

  /**
   * Org 2 users are built from the same labels as their org 1 counterparts, but through separate
   * uniquify calls and separate fields.
   */
  private final String U_O2 = TestIndependenceUtil.uniquify("org-admin-user");
  private final String U_O2_E1 = TestIndependenceUtil.uniquify("env1-admin");
  private final String U_O2_E1_C1 = TestIndependenceUtil.uniquify("env1-cluster1-admin");
  private final String U_O2_MV = TestIndependenceUtil.uniquify("org-metrics-viewer");

  private final String U_O2_E1_DD = TestIndependenceUtil.uniquify("org-data-discovery");

  private final String U_O2_E1_DS =
      TestIndependenceUtil.uniquify("org-data-steward");

  /**
   * Org 2 scopes, built the same way as org 1's, with no Kafka-cluster variant.
   */
  private final MdsScope S_O2 = MdsScope.of(new Scope.Builder(ORG_2_PATH_ELEMENT).build());
  private final MdsScope S_O2_E1 = childScope(S_O2, "environment=env1");
  private final MdsScope S_O2_E1_C1 = childScope(S_O2_E1, "cloud-cluster=cluster1");

  /**
   * Sorted sets filled in setup from every role's access policies; each test generates its action
   * grid by iterating them, so the grid covers every type and operation any role mentions.
   */
  Set<String> allDefinedResourceTypes = new TreeSet<>();
  Set<String> allDefinedOperations = new TreeSet<>();
  /**
   * All role definitions from the four role lists, in fetch order; tests filter by name, and
   * sometimes by most-specific binding scope, then take any match.
   */
  List<Role> allRoles;

  /**
   * Wildcard names. computeExpected always accepts ALL_OPERATION and also checks each policy's
   * operations listed under ALL_RESOURCE_TYPE.
   */
  ResourceType ALL_RESOURCE_TYPE = new ResourceType("All");
  Operation ALL_OPERATION = new Operation("All");

  /**
   * The four resource types that setup binds resource roles on; these are the only types that get
   * a real resource name in requests.
   */
  ResourceType CLUSTER_RESOURCE_TYPE = new ResourceType("Cluster");
  ResourceType TOPIC_RESOURCE_TYPE = new ResourceType("Topic");
  ResourceType GROUP_RESOURCE_TYPE = new ResourceType("Group");
  ResourceType TRANSACTIONAL_ID_RESOURCE_TYPE = new ResourceType("TransactionalId");
  /**
   * Maps a resource type name to the one literal name that setup binds and tests address. Types
   * not listed are sent with a placeholder name. For resource-bound policies, computeExpected
   * treats only the mapped name as a match.
   */
  Map<String, String> resourceNames = Utils.mkMap(
      Utils.mkEntry(CLUSTER_RESOURCE_TYPE.name(), "kafka-cluster"),
      Utils.mkEntry(TOPIC_RESOURCE_TYPE.name(), "topic1"),
      Utils.mkEntry(GROUP_RESOURCE_TYPE.name(), "group1"),
      Utils.mkEntry(TRANSACTIONAL_ID_RESOURCE_TYPE.name(), "id1")
  );

  /**
   * Runs once before the class's tests. Role fetching comes first because the type and operation
   * sets it fills define every later action grid. Users are created before any client or binding
   * refers to them.
   */
  @BeforeClass
  public void setup() throws IOException {
    allRoles = new ArrayList<>();
    // Each body() is added without a status check, so all four role requests must succeed for
    // setup to proceed.
    Response<List<Role>> response = suClient.getRoles().execute();
    allRoles.addAll(response.body());
    Response<List<Role>> dataplaneResponse = suClient.getRoles("dataplane").execute();
    allRoles.addAll(dataplaneResponse.body());

    // The datagovernance and streamcatalog lists are added so roles such as DataDiscovery and
    // DataSteward can be resolved by name.
    Response<List<Role>> datagovernanceResponse = suClient.getRoles("datagovernance").execute();
    allRoles.addAll(datagovernanceResponse.body());
    Response<List<Role>> streamcatalogResponse = suClient.getRoles("streamcatalog").execute();
    allRoles.addAll(streamcatalogResponse.body());
    // Walks every flattened access policy of every role and records its resource type and
    // operations; duplicates collapse in the sets.
    for (Role role : allRoles) {
      role.flatAccessPolicies().forEach(ap -> {
        ap.allowedOperations().forEach(resourceOperations -> {
          allDefinedResourceTypes.add(resourceOperations.resourceType());
          allDefinedOperations.addAll(resourceOperations.operations());
        });
      });
    }

    // Every user a test uses as caller or target must be listed here, since clients and LDAP
    // entries are created only for these names.
    List<String> users = Arrays.asList(
        U_FSA,
        U_O1, U_O1_E1, U_O1_E1_C1,
        U_O1_NO_ROLE,
        U_O2, U_O2_E1, U_O2_E1_C1,
        U_O1_sibling, U_O1_E1_sibling, U_O1_E1_C1_sibling,
        U_O1_MV,
        U_O2_MV,
        U_O1_E1_C1_RO,
        U_O1_E1_C1_T1_RO,
        U_O1_E1_C1_T1_DR,
        U_O1_E1_C1_T1_DW,
        U_O1_E1_C1_T1_DM,
        U_O1_E1_C1_G1_RO,
        U_O1_E1_C1_G1_DR,
        U_O1_E1_C1_G1_DM,
        U_O1_E1_C1_I1_RO,
        U_O1_E1_C1_I1_DR,
        U_O1_E1_C1_I1_DW,
        U_O1_E1_C1_I1_DM,
        U_O1_E1_DD,
        U_O2_E1_DD,
        U_O1_E1_DS,
        U_O1_E1_DS_sibling,
        U_O2_E1_DS);
    // Creates the users through ldapCrud before any client or binding refers to them.
    ldapCrud.createUsers(users);
    // Builds the V2RbacRestApi client for each user against the advertised host and actualMdsPort.
    users.forEach(user -> {
      retrofitClients.put(user, V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    });
    // Builds the V2CloudAuthorizeRestApi client for each user the same way.
    users.forEach(user -> {
      retrofitClientsV2.put(user, V2CloudAuthorizeRestRetrofitFactory.buildWithUser(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    });

    // Rows of {user, role, scope} bound at a whole scope with no resource pattern; U_FSA makes
    // these bindings.
    Object[][] noResourceGrants = {
      {U_O1, "OrganizationAdmin", S_O1},
      {U_O1_E1, "EnvironmentAdmin", S_O1_E1},
      {U_O1_E1_C1, "CloudClusterAdmin", S_O1_E1_C1},
      {U_O1_sibling, "OrganizationAdmin", S_O1},
      {U_O1_E1_sibling, "EnvironmentAdmin", S_O1_E1},
      {U_O1_E1_C1_sibling, "CloudClusterAdmin", S_O1_E1_C1},
      {U_O2, "OrganizationAdmin", S_O2},
      {U_O2_E1, "EnvironmentAdmin", S_O2_E1},
      {U_O2_E1_C1, "CloudClusterAdmin", S_O2_E1_C1},
      {U_O1_MV, "MetricsViewer", S_O1},
      {U_O1_E1_DD, "DataDiscovery", S_O1_E1},
      {U_O2_E1_DD, "DataDiscovery", S_O2_E1},
      {U_O1_E1_DS, "DataSteward", S_O1_E1},
      {U_O1_E1_DS_sibling, "DataSteward", S_O1_E1},
      {U_O2_E1_DS, "DataSteward", S_O2_E1}
    };

    // Each binding must return success; a failed assertion in a @BeforeClass method makes TestNG
    // skip the class's tests.
    V2RbacRestApi fsaClient = retrofitClients.get(U_FSA);
    // The Object[] rows are cast back by position, so column order must stay user, role, scope.
    for (Object[] grant: noResourceGrants) {
      String user = (String) grant[0];
      String role = (String) grant[1];
      MdsScope scope = (MdsScope) grant[2];
      Assert.assertTrue(
          fsaClient.addClusterRoleForPrincipal(
              KafkaPrincipal.USER_TYPE + ":" + user, role,
              scope).execute().isSuccessful());
    }

    // Rows of {user, role, scope, resource type}; each becomes a binding on the literal resource
    // named in resourceNames.
    Object[][] resourceGrants = {
        {U_O1_E1_C1_RO, "ResourceOwner", S_O1_E1_C1, CLUSTER_RESOURCE_TYPE},

        {U_O1_E1_C1_T1_RO, "ResourceOwner", S_O1_E1_C1, TOPIC_RESOURCE_TYPE},
        {U_O1_E1_C1_T1_DR, "DeveloperRead", S_O1_E1_C1, TOPIC_RESOURCE_TYPE},
        {U_O1_E1_C1_T1_DW, "DeveloperWrite", S_O1_E1_C1, TOPIC_RESOURCE_TYPE},
        {U_O1_E1_C1_T1_DM, "DeveloperManage", S_O1_E1_C1, TOPIC_RESOURCE_TYPE},

        {U_O1_E1_C1_G1_RO, "ResourceOwner", S_O1_E1_C1, GROUP_RESOURCE_TYPE},
        {U_O1_E1_C1_G1_DR, "DeveloperRead", S_O1_E1_C1, GROUP_RESOURCE_TYPE},
        {U_O1_E1_C1_G1_DM, "DeveloperManage", S_O1_E1_C1, GROUP_RESOURCE_TYPE},

        {U_O1_E1_C1_I1_RO, "ResourceOwner", S_O1_E1_C1, TRANSACTIONAL_ID_RESOURCE_TYPE},
        {U_O1_E1_C1_I1_DR, "DeveloperRead", S_O1_E1_C1, TRANSACTIONAL_ID_RESOURCE_TYPE},
        {U_O1_E1_C1_I1_DW, "DeveloperWrite", S_O1_E1_C1, TRANSACTIONAL_ID_RESOURCE_TYPE},
        {U_O1_E1_C1_I1_DM, "DeveloperManage", S_O1_E1_C1, TRANSACTIONAL_ID_RESOURCE_TYPE},
    };
    // U_O1 makes these resource bindings, after the first loop has given it OrganizationAdmin at
    // S_O1.
    V2RbacRestApi orgAdminClient = retrofitClients.get(U_O1);
    for (Object[] grant: resourceGrants) {
      String user = (String) grant[0];
      String role = (String) grant[1];
      // Every resource binding is placed at S_O1_E1_C1_Kafka, the scope whose cluster entry gives
      // computeExpected its "cluster" level.
      MdsScope scope = S_O1_E1_C1_Kafka;
      ResourceType resourceType = (ResourceType) grant[3];
      // The name comes from resourceNames; for example, TOPIC_RESOURCE_TYPE gives "topic1". The
      // binding therefore covers exactly the name the tests treat as correct, and "wrongResource"
      // stays outside it.
      String resourceName = resourceNames.get(resourceType.name());
      // A LITERAL pattern binds only that exact name, not a prefix.
      ResourcesRequest resourcesRequest = new ResourcesRequest(
          scope,
          Collections.singletonList(
              new ResourcePattern(resourceType, resourceName, PatternType.LITERAL)));
      Assert.assertTrue(
          orgAdminClient.addRoleResourcesForPrincipal(
              KafkaPrincipal.USER_TYPE + ":" + user, role,
              resourcesRequest).execute().isSuccessful());
    }
  }

  /**
   * Rows are {callingUser, role, targetUser, targetScope, roleResourceType, mostSpecificScope}.
   * roleResourceType is set only for resource-bound roles and must equal the type setup bound.
   * mostSpecificScope, when set, chooses among fetched roles with that name. parallel = true lets
   * rows run concurrently.
   */
  @DataProvider(parallel = true)
  public Object[][] sameOrg_AuthorizeTestData() {

    return new Object[][] {
        // Users authorizing themselves on their own roles
        {U_O1, "OrganizationAdmin", U_O1, S_O1_E1_C1, null, null},
        {U_O1, "OrganizationAdmin", U_O1, S_O1_E1, null, null},
        {U_O1, "OrganizationAdmin", U_O1, S_O1, null, null},
        {U_O1_E1, "EnvironmentAdmin", U_O1_E1, S_O1_E1_C1, null, null},
        {U_O1_E1, "EnvironmentAdmin", U_O1_E1, S_O1_E1, null, null},
        {U_O1_E1, "EnvironmentAdmin", U_O1_E1, S_O1, null, null},
        {U_O1_E1_C1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1_C1, null, null},
        {U_O1_E1_C1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1, null, null},
        {U_O1_E1_C1, "CloudClusterAdmin", U_O1_E1_C1, S_O1, null, null},
        {U_O1_E1_DD, "DataDiscovery", U_O1_E1_DD, S_O1_E1_C1, null, null},
        {U_O1_E1_DD, "DataDiscovery", U_O1_E1_DD, S_O1_E1, null, null},
        {U_O1_E1_DD, "DataDiscovery", U_O1_E1_DD, S_O1, null, null},
        {U_O1_E1_DS, "DataSteward", U_O1_E1_DS, S_O1_E1_C1, null, null},
        {U_O1_E1_DS, "DataSteward", U_O1_E1_DS, S_O1_E1, null, null},
        {U_O1_E1_DS, "DataSteward", U_O1_E1_DS, S_O1, null, null},

        // OrganizationAdmin-managed roles
        {U_O1, "EnvironmentAdmin", U_O1_E1, S_O1_E1_C1, null, null},
        {U_O1, "EnvironmentAdmin", U_O1_E1, S_O1_E1, null, null},
        {U_O1, "EnvironmentAdmin", U_O1_E1, S_O1, null, null},
        {U_O1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1_C1, null, null},
        {U_O1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1, null, null},
        {U_O1, "CloudClusterAdmin", U_O1_E1_C1, S_O1, null, null},
        {U_O1, "MetricsViewer", U_O1_MV, S_O1, null, "organization"},
        {U_O1, "ResourceOwner", U_O1_E1_C1_RO, S_O1_E1_C1_Kafka, CLUSTER_RESOURCE_TYPE, null},
        {U_O1, "DataDiscovery", U_O1_E1_DD, S_O1, null, null},
        {U_O1, "DataSteward", U_O1_E1_DS, S_O1, null, null},

        // Environment-managed roles
        {U_O1_E1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1_C1, null, null},
        {U_O1_E1, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1, null, null},
        {U_O1_E1, "ResourceOwner", U_O1_E1_C1_RO, S_O1_E1_C1_Kafka, CLUSTER_RESOURCE_TYPE, null},
        {U_O1_E1_C1, "ResourceOwner", U_O1_E1_C1_RO, S_O1_E1_C1_Kafka, CLUSTER_RESOURCE_TYPE, null},

        // Cloud-Cluster-managed roles: higher-level roles checked at cloud-cluster scope
        {U_O1_E1_C1, "OrganizationAdmin", U_O1, S_O1_E1_C1, null, null},
        {U_O1_E1_C1, "EnvironmentAdmin", U_O1_E1, S_O1_E1_C1, null, null},

        // In some cases, the calling user has no relation to the user being modified, but the same ORG
        {U_O1_E1, "OrganizationAdmin", U_O1, S_O1_E1, null, null},
        {U_O1_sibling, "OrganizationAdmin", U_O1, S_O1, null, null},
        {U_O1_sibling, "OrganizationAdmin", U_O1, S_O1_E1, null, null},
        {U_O1_sibling, "OrganizationAdmin", U_O1, S_O1_E1_C1, null, null},
        {U_O1_E1_sibling, "EnvironmentAdmin", U_O1_E1, S_O1_E1, null, null},
        {U_O1_E1_sibling, "EnvironmentAdmin", U_O1_E1, S_O1_E1_C1, null, null},
        {U_O1_E1_C1_sibling, "CloudClusterAdmin", U_O1_E1_C1, S_O1_E1_C1, null, null},

        // Users authorizing themselves on their own grants
        {U_O1_MV, "MetricsViewer", U_O1_MV, S_O1_E1_C1, null, "organization"},
        {U_O1_MV, "MetricsViewer", U_O1_MV, S_O1_E1, null, "organization"},
        {U_O1_MV, "MetricsViewer", U_O1_MV, S_O1, null, "organization"},
        {U_O1_E1_C1_RO, "ResourceOwner", U_O1_E1_C1_RO, S_O1_E1_C1_Kafka, CLUSTER_RESOURCE_TYPE, null},
        {U_O1_E1_C1_T1_RO, "ResourceOwner", U_O1_E1_C1_T1_RO, S_O1_E1_C1_Kafka, TOPIC_RESOURCE_TYPE, null},
        {U_O1_E1_C1_T1_DR, "DeveloperRead", U_O1_E1_C1_T1_DR, S_O1_E1_C1_Kafka, TOPIC_RESOURCE_TYPE, null},
        {U_O1_E1_C1_T1_DW, "DeveloperWrite", U_O1_E1_C1_T1_DW, S_O1_E1_C1_Kafka, TOPIC_RESOURCE_TYPE, null},
        {U_O1_E1_C1_T1_DM, "DeveloperManage", U_O1_E1_C1_T1_DM, S_O1_E1_C1_Kafka, TOPIC_RESOURCE_TYPE, null},
        {U_O1_E1_C1_G1_RO, "ResourceOwner", U_O1_E1_C1_G1_RO, S_O1_E1_C1_Kafka, GROUP_RESOURCE_TYPE, null},
        {U_O1_E1_C1_G1_DR, "DeveloperRead", U_O1_E1_C1_G1_DR, S_O1_E1_C1_Kafka, GROUP_RESOURCE_TYPE, null},
        {U_O1_E1_C1_G1_DM, "DeveloperManage", U_O1_E1_C1_G1_DM, S_O1_E1_C1_Kafka, GROUP_RESOURCE_TYPE, null},
        {U_O1_E1_C1_I1_RO, "ResourceOwner", U_O1_E1_C1_I1_RO, S_O1_E1_C1_Kafka, TRANSACTIONAL_ID_RESOURCE_TYPE, null},
        {U_O1_E1_C1_I1_DR, "DeveloperRead", U_O1_E1_C1_I1_DR, S_O1_E1_C1_Kafka, TRANSACTIONAL_ID_RESOURCE_TYPE, null},
        {U_O1_E1_C1_I1_DW, "DeveloperWrite", U_O1_E1_C1_I1_DW, S_O1_E1_C1_Kafka, TRANSACTIONAL_ID_RESOURCE_TYPE, null},
        {U_O1_E1_C1_I1_DM, "DeveloperManage", U_O1_E1_C1_I1_DM, S_O1_E1_C1_Kafka, TRANSACTIONAL_ID_RESOURCE_TYPE, null},
    };
  }

  /**
   * Returns the first binding scope the role has, checked from narrowest to widest: cluster,
   * cloud-cluster, environment, organization, root. For binding scopes {organization, environment}
   * it returns "environment"; if none of the five are present it returns null.
   */
  private String mostSpecificBindingScope(Role role) {
    Set<String> roleBindingScopes = role.bindingScopes();
    for (String bindingScope: new String[]{"cluster", "cloud-cluster", "environment", "organization", "root"}) {
      if (roleBindingScopes.contains(bindingScope)) {
        return bindingScope;
      }
    }
    return null;
  }

  /**
   * Asks the calling user's client which grid actions the target user may perform at targetScope,
   * then checks each answer against computeExpected for the resolved role.
   */
  @Test(dataProvider = "sameOrg_AuthorizeTestData")
  public void sameOrg_authorizeTests(String callingUser, String role, String targetUser,
                                     MdsScope targetScope, ResourceType roleResourceType,
                                     String mostSpecificScope) throws IOException {
    // Sent for the four mapped types so that each one also has an action outside the bound
    // resource.
    final String resourceNameWrong = "wrongResource";
    // Placeholder name for types that no setup binding names.
    final String ignoredResourceName = "ignoredForNonResourceRoles";
    // findAny().get() throws if no fetched role matches the name and scope filter, so each row's
    // role must exist in one of the four lists.
    Stream<Role> roleStream = allRoles.stream().filter(r -> role.equals(r.name()));
    if (mostSpecificScope != null) {
      roleStream = roleStream.filter(r -> mostSpecificBindingScope(r).equals(mostSpecificScope));
    }
    Role resolvedRole = roleStream.findAny().get();

    // Each mapped type gets two actions per operation, one with the bound name and one with
    // wrongResource; every other type gets one action with the placeholder. For example, 6 types
    // and 10 operations give 4×10×2 + 2×10 = 100 actions.
    List<Action> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
        allDefinedOperations.stream().flatMap(op -> {
          if (resourceNames.containsKey(rt)) {
            return Stream.of(
                new Action(targetScope.scope(), new ResourceType(rt), resourceNames.get(rt), new Operation(op)),
                new Action(targetScope.scope(), new ResourceType(rt), resourceNameWrong, new Operation(op)));
          } else {
            return Stream.of(new Action(targetScope.scope(), new ResourceType(rt), ignoredResourceName, new Operation(op)));
          }
        })
    ).collect(Collectors.toList());

    // The principal is sent as "User:" plus the target user; the caller is implied by which client
    // sends the request.
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        KafkaPrincipal.USER_TYPE + ":" + targetUser,
        allActions);

    // The caller and the target differ in many rows, so the request checks both the caller's right
    // to ask and the target's permissions.
    Response<List<AuthorizeResult>> result = retrofitClients.get(callingUser)
        .authorize(authorizeRequest)
        .execute();
    List<AuthorizeResult> resultList = result.body();

    // Some sanity assertions for the done case
    Assert.assertEquals(result.code(), HttpStatus.SC_OK);
    // An empty list would make the loop assert nothing, so the size checks below come before the
    // comparison.
    Assert.assertNotNull(resultList);
    Assert.assertFalse(resultList.isEmpty());
    // Results are paired with actions by position, so the response must hold one entry per action,
    // in request order.
    Assert.assertEquals(resultList.size(), allActions.size());

    // This is the actual Assert phase
    int allowed = 0;
    // Each index compares the service's answer with the locally derived one for the same type,
    // name and operation.
    for (int index = 0; index < allActions.size(); index++) {
      AuthorizeResult actualResult = resultList.get(index);
      Action action = allActions.get(index);
      ResourceType resourceType = action.resourceType();
      String resourceName = action.resourceName();
      Operation operation = action.operation();

      // This part of the test documents the desired behavior for the Authorize API.
      AuthorizeResult expected = computeExpected(
          resolvedRole, roleResourceType, targetScope.scope(),
          resourceType, resourceName, operation);
      // The message names role, type, name and operation so a failing row shows which grid cell
      // differed.
      Assert.assertEquals(actualResult, expected,
          "Auth wrong for " + role
              + " resourceType:" + resourceType
              + " resourceName:" + resourceName
              + " operation:" + operation);
      // Counts allowed answers for the guard below.
      if (actualResult.equals(AuthorizeResult.ALLOWED)) {
        allowed += 1;
      }
    }

    // Guard against accidentally setting up all tests to expect only denies... that would be a false
    // positive test.
    Assert.assertTrue(allowed > 0, "All roles should have at least one allowed operation.");
  }


  /**
   * Same scenario as sameOrg_authorizeTests, but it goes through the V2 client with CRN-encoded
   * actions, and the type and name are recovered from each CRN before the oracle is applied.
   */
  @Test(dataProvider = "sameOrg_AuthorizeTestData")
  public void sameOrg_authorizeTestsV2(String callingUser, String role, String targetUser,
                                       MdsScope targetScope, ResourceType roleResourceType,
                                       String mostSpecificScope) throws IOException, CrnSyntaxException {
    final String resourceNameWrong = "wrongResource";
    final String ignoredResourceName = "ignoredForNonResourceRoles";
    Stream<Role> roleStream = allRoles.stream().filter(r -> role.equals(r.name()));
    if (mostSpecificScope != null) {
      roleStream = roleStream.filter(r -> mostSpecificBindingScope(r).equals(mostSpecificScope));
    }
    Role resolvedRole = roleStream.findAny().get();

    // Builds the same grid and ordering as the v1 test, but each action carries one CRN string
    // built from the scope and a literal resource pattern.
    List<AuthorizerAction> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
            allDefinedOperations.stream().flatMap(op -> {
              if (resourceNames.containsKey(rt)) {
                return Stream.of(
                        getAuthorizerAction(targetScope, new ResourceType(rt), resourceNames.get(rt), op),
                        getAuthorizerAction(targetScope, new ResourceType(rt), resourceNameWrong, op)
                        );
              } else {
                return Stream.of(getAuthorizerAction(targetScope, new ResourceType(rt), ignoredResourceName, op));
              }
            })
    ).collect(Collectors.toList());

    // AuthorizerRequest plays the same role as AuthorizeRequest, with the same principal format.
    AuthorizerRequest authorizeRequest = new AuthorizerRequest(
            KafkaPrincipal.USER_TYPE + ":" + targetUser,
            allActions);

    // The V2 endpoint returns a wrapper per action rather than a bare AuthorizeResult.
    Response<List<AuthorizerResponse>> result = retrofitClientsV2.get(callingUser)
            .authorize(authorizeRequest)
            .execute();
    List<AuthorizerResponse> resultList = result.body();

    // Some sanity assertions for the done case
    Assert.assertEquals(result.code(), HttpStatus.SC_OK);
    Assert.assertNotNull(resultList);
    Assert.assertFalse(resultList.isEmpty());
    Assert.assertEquals(resultList.size(), allActions.size());

    // This is the actual Assert phase
    int allowed = 0;
    for (int i = 0; i < allActions.size(); i++) {
      // getResult unwraps the per-action result so the same comparison with computeExpected
      // applies.
      AuthorizeResult actualResult = resultList.get(i).getResult();
      AuthorizerAction action = allActions.get(i);

      // Recover resource type and name from the action's CRN
      ConfluentResourceName crn = authority.canonicalCrn(action.resourceName);
      // Parses the CRN with the shared authority. When it resolves to a resource pattern, that
      // pattern's type and name are used. Otherwise the type comes from the CRN itself and the
      // name from its last element, in encoded form.
      ScopedResourcePattern scopedPattern = authority.resolveScopePattern(crn);

      ResourceType resourceType = scopedPattern.resourcePattern() != null ?
              scopedPattern.resourcePattern().resourceType() :
              new ResourceType(crn.resourceType());

      String resourceName = (scopedPattern.resourcePattern() != null ?
              scopedPattern.resourcePattern().name() :
              crn.lastResourceElement().encodedResourceName());

      // The operation travels as a plain string in the V2 action and is rewrapped for
      // computeExpected.
      Operation operation = new Operation(action.getOperation());

      // This part of the test documents the desired behavior for the Authorize API.
      AuthorizeResult expected = computeExpected(
              resolvedRole, roleResourceType, targetScope.scope(),
              resourceType, resourceName, operation);
      Assert.assertEquals(actualResult, expected,
              "Auth wrong for " + role
                      + " resourceType:" + resourceType
                      + " resourceName:" + resourceName
                      + " operation:" + operation);
      if (actualResult.equals(AuthorizeResult.ALLOWED)) {
        allowed += 1;
      }
    }

    // Guard against accidentally setting up all tests to expect only denies... that would be a false
    // positive test.
    Assert.assertTrue(allowed > 0, "All roles should have at least one allowed operation.");
  }

  /**
   * Builds a V2 action whose resource is the canonical CRN for scope sc plus a literal pattern of
   * rt and resourceName, with the operation passed through as given.
   */
  private AuthorizerAction getAuthorizerAction(MdsScope sc, ResourceType rt, String resourceName, String operation) {
    // canonicalCrn declares CrnSyntaxException; catching it here lets callers use this method
    // inside stream lambdas.
    try {
      AuthorizerAction action = new AuthorizerAction(
              authority.canonicalCrn(sc.scope(),
                      new ResourcePattern(rt, resourceName, PatternType.LITERAL)
              ).toString(),
              operation
      );
      return action;
    } catch (CrnSyntaxException e) {
      e.printStackTrace();
      // Assert.fail throws an AssertionError, so a CRN that cannot be built fails the current test
      // instead of returning.
      Assert.fail();
    }
    return null;
  }

  /**
   * Rows are {callingUser, ownerResourceType, targetUser, role, roleResourceType}. A resource
   * owner asks what another user may do on the owner's resource at S_O1_E1_C1_Kafka.
   * roleResourceType is the type the target's role is bound on, or null for whole-scope roles.
   */
  @DataProvider(parallel = true)
  public Object[][] sameOrg_ResourceOwnerTestData() {

    return new Object[][] {
        // Cluster: ResourceOwner on cluster
        {U_O1_E1_C1_RO, "Cluster", U_O1, "OrganizationAdmin", null},
        {U_O1_E1_C1_RO, "Cluster", U_O1_E1, "EnvironmentAdmin", null},
        {U_O1_E1_C1_RO, "Cluster", U_O1_E1_C1, "CloudClusterAdmin", null},
        {U_O1_E1_C1_RO, "Cluster", U_O1_E1_C1_T1_RO, "ResourceOwner", "Topic"},
        {U_O1_E1_C1_RO, "Cluster", U_O1_E1_C1_T1_DR, "DeveloperRead", "Topic"},

        // Topic: ResourceOwner on topic
        {U_O1_E1_C1_T1_RO, "Topic", U_O1, "OrganizationAdmin", null},
        {U_O1_E1_C1_T1_RO, "Topic", U_O1_E1, "EnvironmentAdmin", null},
        {U_O1_E1_C1_T1_RO, "Topic", U_O1_E1_C1, "CloudClusterAdmin", null},
        {U_O1_E1_C1_T1_RO, "Topic", U_O1_E1_C1_RO, "ResourceOwner", "Cluster"},
        {U_O1_E1_C1_T1_RO, "Topic", U_O1_E1_C1_T1_DR, "DeveloperRead", "Topic"},

        // Group: ResourceOwner on group
        {U_O1_E1_C1_G1_RO, "Group", U_O1, "OrganizationAdmin", null},
        {U_O1_E1_C1_G1_RO, "Group", U_O1_E1, "EnvironmentAdmin", null},
        {U_O1_E1_C1_G1_RO, "Group", U_O1_E1_C1, "CloudClusterAdmin", null},
        {U_O1_E1_C1_G1_RO, "Group", U_O1_E1_C1_RO, "ResourceOwner", "Cluster"},
        {U_O1_E1_C1_G1_RO, "Group", U_O1_E1_C1_T1_DR, "DeveloperRead", "Topic"},

        // TransactionalId: ResourceOwner on id
        {U_O1_E1_C1_I1_RO, "TransactionalId", U_O1, "OrganizationAdmin", null},
        {U_O1_E1_C1_I1_RO, "TransactionalId", U_O1_E1, "EnvironmentAdmin", null},
        {U_O1_E1_C1_I1_RO, "TransactionalId", U_O1_E1_C1, "CloudClusterAdmin", null},
        {U_O1_E1_C1_I1_RO, "TransactionalId", U_O1_E1_C1_RO, "ResourceOwner", "Cluster"},
        {U_O1_E1_C1_I1_RO, "TransactionalId", U_O1_E1_C1_T1_DR, "DeveloperRead", "Topic"},
      };
  }

  /**
   * Checks every operation on the calling owner's resource for the target user against
   * computeExpected, with the role resolved from the row.
   */
  @Test(dataProvider = "sameOrg_ResourceOwnerTestData")
  public void sameOrg_ResourceOwnerTest(String callingUser, String ownerResourceType, String targetUser,
                                        String role, String roleResourceType) throws IOException {
    // Fixed to the Kafka scope, because all resource bindings were made there.
    MdsScope targetScope = S_O1_E1_C1_Kafka;
    // Resolves the role by name only and takes any match, with no most-specific-scope filter.
    Role resolvedRole = allRoles.stream().filter(r -> role.equals(r.name())).findAny().get();

    // One action per operation, all on the owner's type and its mapped name, so this test has no
    // wrongResource or placeholder actions.
    List<Action> allActions = allDefinedOperations.stream()
        .map(op -> {
          return new Action(targetScope.scope(), new ResourceType(ownerResourceType), resourceNames.get(ownerResourceType), new Operation(op));
        }
    ).collect(Collectors.toList());

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        KafkaPrincipal.USER_TYPE + ":" + targetUser,
        allActions);

    Response<List<AuthorizeResult>> result = retrofitClients.get(callingUser)
        .authorize(authorizeRequest)
        .execute();
    List<AuthorizeResult> resultList = result.body();

    // Some sanity assertions for the done case
    Assert.assertEquals(result.code(), HttpStatus.SC_OK);
    Assert.assertNotNull(resultList);
    Assert.assertFalse(resultList.isEmpty());
    // Results are matched to actions by index, as in the grid tests.
    Assert.assertEquals(resultList.size(), allActions.size());

    // No allowed count is kept here, so a row may expect every action to be DENIED.
    for (int index = 0; index < allActions.size(); index++) {
      AuthorizeResult actualResult = resultList.get(index);
      Action action = allActions.get(index);
      ResourceType resourceType = action.resourceType();
      String resourceName = action.resourceName();
      Operation operation = action.operation();

      // This part of the test documents the desired behavior for the Authorize API.
      AuthorizeResult expected = computeExpected(
          resolvedRole, new ResourceType(roleResourceType), targetScope.scope(),
          resourceType, resourceName, operation);
      // The message identifies the role and the exact action whose answer differed.
      Assert.assertEquals(actualResult, expected,
          "Auth wrong for " + role
              + " resourceType:" + resourceType
              + " resourceName:" + resourceName
              + " operation:" + operation);
    }
  }

  /**
   * Skips Retrofit and sends a raw PUT with an empty body to the v2alpha1 authorize path. It
   * authenticates with basic credentials whose password equals the user name and expects 400.
   */
  @Test
  public void nullBodyAuthorizeTest() throws IOException {
    okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient();
    String authToken = Credentials.basic(U_FSA, U_FSA);
    okhttp3.Request request = new Request.Builder()
        .url(String.format("http://localhost:%s/security/v2alpha1/authorize", actualMdsPort))
        .header("Authorization", authToken)
        .put(Util.EMPTY_REQUEST)
        .build();

    // try-with-resources closes the OkHttp response after the status check.
    try (okhttp3.Response okHttpResponse = okHttpClient.newCall(request).execute()) {
      Assert.assertEquals(okHttpResponse.code(), HttpStatus.SC_BAD_REQUEST);
    }
  }

  /**
   * Sends an AuthorizeRequest whose three constructor arguments are all null through the cluster
   * resource owner's client, and expects 400 rather than a result list.
   */
  @Test
  public void nullBodyParametersAuthorizeTest() throws IOException {
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(null, null, null);
    Response<List<AuthorizeResult>> result = retrofitClients.get(U_O1_E1_C1_RO)
        .authorize(authorizeRequest)
        .execute();
    Assert.assertFalse(result.isSuccessful());
    Assert.assertEquals(result.code(), HttpStatus.SC_BAD_REQUEST);
  }


  /**
   * V2 twin of sameOrg_ResourceOwnerTest: it builds CRN actions for every operation on the owner's
   * resource and decodes each CRN before comparing with computeExpected.
   */
  @Test(dataProvider = "sameOrg_ResourceOwnerTestData")
  public void sameOrg_ResourceOwnerTestV2(String callingUser, String ownerResourceType, String targetUser,
                                        String role, String roleResourceType) throws IOException, CrnSyntaxException {
    MdsScope targetScope = S_O1_E1_C1_Kafka;
    Role resolvedRole = allRoles.stream().filter(r -> role.equals(r.name())).findAny().get();

    List<AuthorizerAction> allActions = allDefinedOperations.stream()
            .map(op -> {
                      // Same resource for every operation: the owner's type with its mapped name
                      // at the Kafka scope.
                      return getAuthorizerAction(targetScope, new ResourceType(ownerResourceType), resourceNames.get(ownerResourceType), op);
                    }
            ).collect(Collectors.toList());

    AuthorizerRequest authorizeRequest = new AuthorizerRequest(
            KafkaPrincipal.USER_TYPE + ":" + targetUser,
            allActions);

    Response<List<AuthorizerResponse>> result = retrofitClientsV2.get(callingUser)
            .authorize(authorizeRequest)
            .execute();
    List<AuthorizerResponse> resultList = result.body();

    // Some sanity assertions for the done case
    Assert.assertEquals(result.code(), HttpStatus.SC_OK);
    Assert.assertNotNull(resultList);
    Assert.assertFalse(resultList.isEmpty());
    Assert.assertEquals(resultList.size(), allActions.size());

    for (int index = 0; index < allActions.size(); index++) {
      AuthorizeResult actualResult = resultList.get(index).getResult();
      AuthorizerAction action = allActions.get(index);

      // Recover resource type and name from the action's CRN
      ConfluentResourceName crn = authority.canonicalCrn(action.resourceName);
      ScopedResourcePattern scopedPattern = authority.resolveScopePattern(crn);

      // Reads type and name straight from the resolved pattern, since every action here was built
      // from a literal resource pattern.
      ResourceType resourceType = scopedPattern.resourcePattern().resourceType();
      String resourceName = scopedPattern.resourcePattern().name();
      Operation operation = new Operation(action.getOperation());

      // This part of the test documents the desired behavior for the Authorize API.
      AuthorizeResult expected = computeExpected(
              resolvedRole, new ResourceType(roleResourceType), targetScope.scope(),
              resourceType, resourceName, operation);
      Assert.assertEquals(actualResult, expected,
              "Auth wrong for " + role
                      + " resourceType:" + resourceType
                      + " resourceName:" + resourceName
                      + " operation:" + operation);
    }
  }

  /**
   * Local oracle. It returns ALLOWED as soon as one access policy of the role applies at a level
   * present in the scope and grants the operation, or an operation implying it, on the resource
   * type or on All. Otherwise it returns DENIED.
   */
  private AuthorizeResult computeExpected(Role role, ResourceType roleResourceType,
                                          Scope scope, ResourceType resourceType,
                                          String resourceName, Operation operation) {

    // Convert {"organization=org1", "environment=e1", "cloud-cluster=c1"} =>
    //         {"organization", "environment", "cloud-cluster", "cluster"}
    // This is for matching against the binding scope. If there are any clusters present in the scope, add a "cluster" bindingScope.
    HashSet<String> scopeLevels = new HashSet<>();
    // Example: S_O1_E1_C1_Kafka has path elements starting organization=, environment= and
    // cloud-cluster=, plus cluster entry kafka-cluster. That yields {organization, environment,
    // cloud-cluster} from the path, and "cluster" is added below.
    scopeLevels.addAll(scope.path().stream()
        .map(pathElement -> pathElement.substring(0, pathElement.indexOf("=")))
        .collect(Collectors.toSet()));
    // Any non-empty cluster map adds "cluster", whatever its keys, so cluster-level bindings only
    // match against scopes built like S_O1_E1_C1_Kafka.
    if (!scope.clusters().isEmpty()) {
      scopeLevels.add("cluster");
    }

    // We start with a single 'operation', but it is also allowed by any operation that implies it
    // (Read, Write, Delete or Alter imply Describe; AlterConfigs implies DescribeConfigs).
    Set<Operation> expandedOperations = new HashSet<>();
    // The accepted set always contains the requested operation and the All wildcard.
    expandedOperations.add(operation);
    expandedOperations.add(ALL_OPERATION);

    // Expand these super-set operations as they are defined.
    if ("Describe".equals(operation.toString())) {
      // A Describe request is also satisfied by a policy granting Read, Write, Delete or Alter.
      expandedOperations.add(new Operation("Read"));
      expandedOperations.add(new Operation("Write"));
      expandedOperations.add(new Operation("Delete"));
      expandedOperations.add(new Operation("Alter"));
    } else if ("DescribeConfigs".equals(operation.toString())) {
      // A DescribeConfigs request is also satisfied by AlterConfigs.
      expandedOperations.add(new Operation("AlterConfigs"));
    }

    // RBAC basic algorithm

    // First: does the role apply? Iterate through the bindingScopes. For each matching bindingScope, check the Access Policies.
    for (Map.Entry<String, Collection<AccessPolicy>> entry: role.accessPolicies().entrySet()) {
      // The keys of accessPolicies() are binding levels such as organization or cluster, compared
      // with the scope levels gathered above.
      String bindingLevel = entry.getKey();
      for (AccessPolicy accessPolicy: entry.getValue()) {
        // Levels not present in the scope are skipped. For example, a cluster-level policy never
        // applies at S_O1_E1_C1, which has no cluster entry.
        if (scopeLevels.contains(bindingLevel)) {
          // The roleBindingScope from the role must match the given scope.
          // If "bindWithResource" is set, we must also match the resourceType and name from the grant.
          // If these match, does the Access Policy have the needed resourceType & operation?
          if (!accessPolicy.bindWithResource()
              || resourceType.equals(roleResourceType) && resourceName.equals(resourceNames.get(resourceType.name()))) {

            // This tests for one of the desired Operations to be present in the roleOperations
            Collection<Operation> roleOperations = accessPolicy.allowedOperations(resourceType);
            // The condition above parses as !bindWithResource || (type matches && name matches). A
            // resource-bound policy therefore only counts when the action targets the bound type
            // and its mapped name. With a null roleResourceType, resourceType.equals(null) is
            // false, so such policies never match.
            if (roleOperations != null && !Collections.disjoint(roleOperations, expandedOperations)) {
              return AuthorizeResult.ALLOWED;
            }

            // Falls back to operations the policy grants on the All resource type, with the same
            // expanded set.
            Collection<Operation> roleAllOperations = accessPolicy.allowedOperations(ALL_RESOURCE_TYPE);
            if (roleAllOperations != null && !Collections.disjoint(roleAllOperations, expandedOperations)) {
              return AuthorizeResult.ALLOWED;
            }

          }
        }
      }
    }
    // Reached when no policy applies, which includes roles with no policy at any level of the
    // scope.
    return AuthorizeResult.DENIED;
  }


  /**
   * Rows are {callingUser, targetUser, targetScope}: either a user asking about itself, or U_O1
   * asking about an org 2 user, always at an org 1 scope.
   */
  @DataProvider(parallel = true)
  public Object[][] authorize_allDeniedCalls() {
    return new Object[][] {
        // NO_ROLE_USER gets DENIED everything
        {U_O1_NO_ROLE, U_O1_NO_ROLE, S_O1_E1_C1_Kafka},
        {U_O1_NO_ROLE, U_O1_NO_ROLE, S_O1_E1_C1},
        {U_O1_NO_ROLE, U_O1_NO_ROLE, S_O1_E1},
        {U_O1_NO_ROLE, U_O1_NO_ROLE, S_O1},

        // Users in other orgs get DENIED everything
        {U_O2, U_O2, S_O1_E1_C1_Kafka},
        {U_O2, U_O2, S_O1_E1_C1},
        {U_O2, U_O2, S_O1_E1},
        {U_O2, U_O2, S_O1},
        {U_O2_E1_C1, U_O2_E1_C1, S_O1_E1_C1_Kafka},
        {U_O2_E1_C1, U_O2_E1_C1, S_O1_E1_C1},
        {U_O2_E1_C1, U_O2_E1_C1, S_O1_E1},
        {U_O2_E1_C1, U_O2_E1_C1, S_O1},

        {U_O2_MV, U_O2_MV, S_O1},

        {U_O2_E1_DD, U_O2_E1_DD, S_O1},

        {U_O2_E1_DS, U_O2_E1_DS, S_O1},

        {U_O1, U_O2, S_O1_E1_C1_Kafka},
        {U_O1, U_O2, S_O1_E1_C1},
        {U_O1, U_O2, S_O1_E1},
        {U_O1, U_O2, S_O1},
        {U_O1, U_O2_E1_C1, S_O1_E1_C1_Kafka},
        {U_O1, U_O2_E1_C1, S_O1_E1_C1},
        {U_O1, U_O2_E1_C1, S_O1_E1},
        {U_O1, U_O2_E1_C1, S_O1},
        {U_O1, U_O2_MV, S_O1},
        {U_O1, U_O2_E1_DD, S_O1},
        {U_O1, U_O2_E1_DS, S_O1},
    };
  }

  /**
   * Sends the full grid and expects every per-action answer to be DENIED.
   */
  @Test(dataProvider = "authorize_allDeniedCalls")
  public void authorize_allDeniedTests(String callingUser, String targetUser,
                                              MdsScope targetScope) throws IOException {
    // One action per type and operation; mapped types use their bound name, others the
    // placeholder, and there are no wrongResource variants.
    List<Action> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
        allDefinedOperations.stream().map(op ->
            new Action(targetScope.scope(), new ResourceType(rt), resourceNames.getOrDefault(rt, "ignoredForNonResourceRoles"), new Operation(op))
        )
    ).collect(Collectors.toList());

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        KafkaPrincipal.USER_TYPE + ":" + targetUser,
        allActions);

    Response<List<AuthorizeResult>> result = retrofitClients.get(callingUser)
        .authorize(authorizeRequest)
        .execute();
    List<AuthorizeResult> resultList = result.body();

    // The size check comes before the loop, so an empty or short list cannot pass by having
    // nothing to inspect.
    Assert.assertNotNull(resultList);
    Assert.assertEquals(resultList.size(), allActions.size());
    resultList.forEach(authResult -> {
      Assert.assertEquals(authResult, AuthorizeResult.DENIED, "All authorize actions should be DENIED.");
    });
  }

  /**
   * V2 twin of authorize_allDeniedTests, with CRN-encoded actions and results unwrapped through
   * getResult.
   */
  @Test(dataProvider = "authorize_allDeniedCalls")
  public void authorize_allDeniedTestsV2(String callingUser, String targetUser,
                                       MdsScope targetScope) throws IOException {
    List<AuthorizerAction> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
            allDefinedOperations.stream().map(op ->
                    getAuthorizerAction(targetScope, new ResourceType(rt), resourceNames.getOrDefault(rt, "ignoredForNonResourceRoles"), op)
            )
    ).collect(Collectors.toList());

    AuthorizerRequest authorizeRequest = new AuthorizerRequest(
            KafkaPrincipal.USER_TYPE + ":" + targetUser,
            allActions);

    Response<List<AuthorizerResponse>> result = retrofitClientsV2.get(callingUser)
            .authorize(authorizeRequest)
            .execute();
    List<AuthorizerResponse> resultList = result.body();

    Assert.assertNotNull(resultList);
    Assert.assertEquals(resultList.size(), allActions.size());
    resultList.forEach(authResult -> {
      Assert.assertEquals(authResult.getResult(), AuthorizeResult.DENIED, "All authorize actions should be DENIED.");
    });
  }

  /**
   * Rows are {callingUser, targetUser, targetScope} where the caller may not ask about that target
   * at that scope, so the request as a whole is expected to be refused.
   */
  @DataProvider(parallel = true)
  public Object[][] forbiddenCalls() {
    return new Object[][]{
        // NO_ROLE_USER may not authorize for other users
        {U_O1_NO_ROLE, U_O1, S_O1_E1_C1},
        {U_O1_NO_ROLE, U_O1, S_O1_E1},
        {U_O1_NO_ROLE, U_O1, S_O1},

        // Users in other orgs may not authorize for this org
        {U_O2, U_O1, S_O1_E1_C1_Kafka},
        {U_O2, U_O1, S_O1_E1_C1},
        {U_O2, U_O1, S_O1_E1},
        {U_O2, U_O1, S_O1},
        {U_O2_E1_C1, U_O1_E1_C1, S_O1_E1_C1_Kafka},
        {U_O2_E1_C1, U_O1_E1_C1, S_O1_E1_C1},
        {U_O2_E1_C1, U_O1_E1_C1, S_O1_E1},
        {U_O2_E1_C1, U_O1_E1_C1, S_O1},
        {U_O2_E1_DD, U_O1_E1_DD, S_O1},
        {U_O2_E1_DS, U_O1_E1_DS, S_O1},

        // Cloud-cluster-manageable roles, CloudClusterAdministrator
        {U_O1_E1_C1, U_O1, S_O1},
        {U_O1_E1_C1, U_O1_E1, S_O1},

        // Roles not manageable from a cloud-cluster admin
        {U_O1_E1_C1, U_O1_MV, S_O1},
        {U_O1_E1_C1, U_O1_E1_DD, S_O1},

        // Environment-manageable roles
        {U_O1_E1, U_O1, S_O1},
        {U_O1_E1, U_O1_MV, S_O1},

        // Cluster-manageable roles, only ResourceOwner which is not manageable
        {U_O1_E1_C1_RO, U_O1, S_O1},
        {U_O1_E1_C1_RO, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_RO, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_RO, U_O1_E1_C1_T1_RO, S_O1_E1_C1_Kafka},

        // Resource-manageable roles
        {U_O1_E1_C1_T1_RO, U_O1, S_O1},
        {U_O1_E1_C1_T1_RO, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_T1_RO, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_T1_RO, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},
        {U_O1_E1_C1_T1_DR, U_O1, S_O1},
        {U_O1_E1_C1_T1_DR, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_T1_DR, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_T1_DR, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},
        {U_O1_E1_C1_T1_DW, U_O1, S_O1},
        {U_O1_E1_C1_T1_DW, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_T1_DW, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_T1_DW, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},

        {U_O1_E1_C1_G1_RO, U_O1, S_O1},
        {U_O1_E1_C1_G1_RO, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_G1_RO, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_G1_RO, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},
        {U_O1_E1_C1_G1_DR, U_O1, S_O1},
        {U_O1_E1_C1_G1_DR, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_G1_DR, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_G1_DR, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},

        {U_O1_E1_C1_I1_RO, U_O1, S_O1},
        {U_O1_E1_C1_I1_RO, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_I1_RO, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_I1_RO, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},
        {U_O1_E1_C1_I1_DR, U_O1, S_O1},
        {U_O1_E1_C1_I1_DR, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_I1_DR, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_I1_DR, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},
        {U_O1_E1_C1_I1_DW, U_O1, S_O1},
        {U_O1_E1_C1_I1_DW, U_O1_E1, S_O1_E1},
        {U_O1_E1_C1_I1_DW, U_O1_E1_C1, S_O1_E1_C1},
        {U_O1_E1_C1_I1_DW, U_O1_E1_C1_RO, S_O1_E1_C1_Kafka},

        {U_O1_E1, U_O1_E1_DD, S_O1},
        {U_O1_E1, U_O1_E1_DS, S_O1},
    };
  }

  /**
   * Sends the full grid and expects the whole request to fail with 403, without a per-action
   * result list.
   */
  @Test(dataProvider = "forbiddenCalls")
  public void forbidden_AuthorizeTests(String callingUser, String targetUser,
                                              MdsScope targetScope) throws IOException {
    List<Action> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
        allDefinedOperations.stream().map(op ->
            new Action(targetScope.scope(), new ResourceType(rt), resourceNames.getOrDefault(rt, "ignoredForNonResourceRoles"), new Operation(op))
        )
    ).collect(Collectors.toList());

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        KafkaPrincipal.USER_TYPE + ":" + targetUser,
        allActions);

    Response<List<AuthorizeResult>> result = retrofitClients.get(callingUser)
        .authorize(authorizeRequest)
        .execute();

    // The request must be refused as a whole: it must not be successful and the status must be
    // 403.
    Assert.assertFalse(result.isSuccessful());
    Assert.assertEquals(result.code(), HttpStatus.SC_FORBIDDEN);
  }

  /**
   * V2 twin of forbidden_AuthorizeTests, expecting the same 403 from the V2 endpoint.
   */
  @Test(dataProvider = "forbiddenCalls")
  public void forbidden_AuthorizeTestsV2(String callingUser, String targetUser,
                                       MdsScope targetScope) throws IOException {
    List<AuthorizerAction> allActions = allDefinedResourceTypes.stream().flatMap(rt ->
            allDefinedOperations.stream().map(op ->
                    getAuthorizerAction(targetScope, new ResourceType(rt), resourceNames.getOrDefault(rt, "ignoredForNonResourceRoles"), op)
            )
    ).collect(Collectors.toList());

    AuthorizerRequest authorizeRequest = new AuthorizerRequest(
            KafkaPrincipal.USER_TYPE + ":" + targetUser,
            allActions);

    Response<List<AuthorizerResponse>> result = retrofitClientsV2.get(callingUser)
            .authorize(authorizeRequest)
            .execute();

    Assert.assertFalse(result.isSuccessful());
    Assert.assertEquals(result.code(), HttpStatus.SC_FORBIDDEN);
  }

  /**
   * Rows are {scope, resource type, operation, expected error text}: an unknown type with a valid
   * operation, or a known type with an unknown operation, at each of the three org 1 levels.
   */
  @DataProvider(parallel = true)
  public Object[][] invalidAuthorizeData() {
    return new Object[][]{
        {S_O1_E1_C1, "RandoResourceType", "Describe", "Invalid resource type"},
        {S_O1_E1, "RandoResourceType", "Describe", "Invalid resource type"},
        {S_O1, "RandoResourceType", "Describe", "Invalid resource type"},
        {S_O1_E1_C1, "Topic", "RandoOperation", "Invalid operation"},
        {S_O1_E1, "Topic", "RandoOperation", "Invalid operation"},
        {S_O1, "Topic", "RandoOperation", "Invalid operation"},
    };
  }

  /**
   * U_O1 asks about itself with one invalid action and expects 400, with an error body naming what
   * was invalid.
   */
  @Test(dataProvider = "invalidAuthorizeData")
  public void invalidAuthorizeFailureTests(MdsScope targetScope,
                                              String resourceType,
                                              String operation,
                                              String expectedErrorMessageContent)
      throws IOException {

    // The caller and the target are both U_O1, so the failure cannot come from a permission check
    // on the target.
    String testUserPrincipal = KafkaPrincipal.USER_TYPE + ":" + U_O1;
    // For the unknown type, getOrDefault supplies the placeholder name; for Topic, the mapped
    // "topic1" is used.
    List<Action> actions =
        Collections.singletonList(
            new Action(targetScope.scope(), new ResourceType(resourceType), resourceNames.getOrDefault(resourceType, "ignoredForNonResourceRoles"), new Operation(operation)));

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(
        testUserPrincipal,
        actions);

    Response<List<AuthorizeResult>> response = retrofitClients.get(U_O1)
        .authorize(authorizeRequest)
        .execute();

    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), HttpStatus.SC_BAD_REQUEST);

    // errorBody().string() consumes the body, so it is read only once, inside the assertion.
    Assert.assertTrue(response.errorBody().string().contains(expectedErrorMessageContent),
        "Error message should contain:" + expectedErrorMessageContent);
  }

  /**
   * V2 twin of invalidAuthorizeFailureTests; the invalid type or operation travels inside the CRN
   * and operation string, so getAuthorizerAction must still be able to build the CRN.
   */
  @Test(dataProvider = "invalidAuthorizeData")
  public void invalidAuthorizeFailureTestsV2(MdsScope targetScope,
                                           String resourceType,
                                           String operation,
                                           String expectedErrorMessageContent)
          throws IOException {

    String testUserPrincipal = KafkaPrincipal.USER_TYPE + ":" + U_O1;
    List<AuthorizerAction> actions =
            Collections.singletonList(
                    getAuthorizerAction(targetScope, new ResourceType(resourceType), resourceNames.getOrDefault(resourceType, "ignoredForNonResourceRoles"), operation));

    AuthorizerRequest authorizeRequest = new AuthorizerRequest(
            testUserPrincipal,
            actions);

    // Goes through U_O1's V2 client with the single-action request.
    Response<List<AuthorizerResponse>> response = retrofitClientsV2.get(U_O1)
            .authorize(authorizeRequest)
            .execute();

    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), HttpStatus.SC_BAD_REQUEST);

    // The same error text is expected from the V2 endpoint as from the v1 one.
    Assert.assertTrue(response.errorBody().string().contains(expectedErrorMessageContent),
            "Error message should contain:" + expectedErrorMessageContent);
  }

}
