/*
 * Checks who may perform AccessWithToken on a schema registry cluster and on a ksql cluster,
 * across a hierarchy of organization, environment and cluster scopes. setUp creates LDAP users and
 * builds one v2 RBAC client per user. The super-user client makes one user OrganizationAdmin, and
 * that user's client then grants the cluster and resource role bindings. Two data-driven tests
 * each send one Authorize request per row, made as the row's user about that same user, and
 * compare the single result with the row's expected outcome. Every test reads the client map that
 * setUp filled, so setUp must finish before any row runs.
 */
package parity.coop;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

@Test(groups = "classParallelTests")
public class V2CloudAccessWithTokenTest extends ParityTestBase {
  /**
   * Keyed by the uniquified user name and filled only in setUp. Test rows only call get on it, and
   * they do so from parallel threads once setup is done.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

  /**
   * Each name passes through uniquify, so the LDAP users, clients and role bindings all use these
   * derived names rather than the literal strings.
   */
  private static final String U_ORG_ADMIN = uniquify("org_admin");
  private static final String U_ENV1_ADMIN = uniquify("env_admin1");
  private static final String U_LKC1_ADMIN = uniquify("cloud_cluster_admin1");
  private static final String U_DATA_DISCOVERY_1 = uniquify("data_discovery_1");
  private static final String U_DATA_STEWARD_1 = uniquify("data_steward_1");
  private static final String U_SR_RO_1    = uniquify("SchemaRegistryResourceOwner1");
  private static final String U_SR_DR_1    = uniquify("SchemaRegistryDeveloperRead1");
  private static final String U_SR_DW_1    = uniquify("SchemaRegistryDeveloperWrite1");
  private static final String U_SR_DM_1    = uniquify("SchemaRegistryDeveloperManage1");
  private static final String U_KSQL_ADMIN_1 = uniquify("KsqlAdmin1");

  /**
   * Resource types for the single resource pattern in each Authorize action: one for the schema
   * registry test, one for the ksql test.
   */
  private static final ResourceType RT_SCHEMA_REGISTRY = new ResourceType("SchemaRegistry");
  private static final ResourceType RT_KSQL_CLUSTER = new ResourceType("KsqlCluster");

  private static final String RN_SR = "schema-registry-cluster";
  private static final String RN_KSQL = "ksql-cluster";

  /**
   * Cluster id that withCluster attaches to the schema registry scope under the key RN_SR.
   */
  private static final String SR_ENV_1 = "lsrc-1111";
  private static final String KQL1_APP_NAME = "MyKsqlApp1";
  private static final String KQL2_APP_NAME = "MyKsqlApp2";

  /**
   * The one operation every authorize call asks about, whatever the resource type.
   */
  private static final Operation ACCESS_WITH_TOKEN_OP = new Operation("AccessWithToken");

  /**
   * Every scope below starts with ORG_ID as its first path entry; the two environment ids give
   * sibling branches under the same organization.
   */
  public static final String ORG_ID = uniquify("organization=aaaa-1111");
  public static final String ENV1_ID = uniquify("environment=env-1111");
  public static final String ENV2_ID = uniquify("environment=env-2222");
  /**
   * Scopes nest by appending entries: org, then org plus environment, then a cluster. Schema
   * registry adds its cluster with withCluster, Kafka adds a cloud-cluster path entry, and ksql
   * uses both.
   */
  private static final MdsScope SCOPE_ORG1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).build());
  private static final MdsScope SCOPE_ORG1_ENV1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID).build());
  private static final MdsScope SCOPE_ORG1_ENV1_SR1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
          .withCluster(RN_SR, SR_ENV_1).build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
          .addPath("cloud-cluster=lkc-1111").build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA2 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
          .addPath("cloud-cluster=lkc-2222").build());
  /**
   * KQL1 and KQL2 differ only in the ksql app name. That lets a binding on one app be tested
   * against its sibling app.
   */
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1_KQL1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
          .addPath("cloud-cluster=lkc-1111").withCluster(RN_KSQL, KQL1_APP_NAME).build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1_KQL2 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
          .addPath("cloud-cluster=lkc-1111").withCluster(RN_KSQL, KQL2_APP_NAME).build());

  /**
   * No binding is ever granted in environment 2, so rows using these two scopes show whether roles
   * leak across environments.
   */
  private static final MdsScope SCOPE_ORG_1_ENV_2 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV2_ID).build());

  private static final MdsScope SCOPE_ORG_1_ENV_2_KAFKA_3 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV2_ID)
          .addPath("cloud-cluster=lkc-3333").build());

  /**
   * The steps run in a fixed order. Users must exist before bindings name them, and the org admin
   * binding must exist before the org admin's client issues the later grants.
   */
  @BeforeClass
  public void setUp() throws Exception {
    List<String> users = Arrays.asList(U_ORG_ADMIN, U_ENV1_ADMIN, U_LKC1_ADMIN, U_DATA_DISCOVERY_1,
        U_DATA_STEWARD_1, U_SR_RO_1, U_SR_DR_1, U_SR_DW_1, U_SR_DM_1, U_KSQL_ADMIN_1);
    ldapCrud.createUsers(users);

    // Initialize the retrofit api for each of these users and store them in a map
    users.forEach(user -> {
      retrofitClients.put(user,
          V2RbacRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    });

    // Only the super-user client can make the first grant; the org admin has no rights until this
    // binding exists.
    Response<Void> response =
        suClient.addClusterRoleForPrincipal("User:" + U_ORG_ADMIN, "OrganizationAdmin", SCOPE_ORG1)
            .execute();
    // Any 2xx status passes here, while the grants below require exactly 204 No Content.
    assertTrue(response.isSuccessful());

    // Cluster rolebindings granted by the org admin
    final Object[][] grantClusterRoles = {
        {U_ENV1_ADMIN, "EnvironmentAdmin", SCOPE_ORG1_ENV1},
        {U_LKC1_ADMIN, "CloudClusterAdmin", SCOPE_ORG1_ENV1_KAFKA1},
        {U_DATA_DISCOVERY_1, "DataDiscovery", SCOPE_ORG1_ENV1},
        {U_DATA_STEWARD_1, "DataSteward", SCOPE_ORG1_ENV1},
        {U_KSQL_ADMIN_1, "KsqlAdmin", SCOPE_ORG1_ENV1_KAFKA1_KQL1}
    };

    // All cluster and resource grants go through the org admin's own client, which tests that
    // OrganizationAdmin may delegate these roles.
    V2RbacRestApi orgAdminClient = retrofitClients.get(U_ORG_ADMIN);
    for (Object[] row : grantClusterRoles) {
      // Each row holds user, role name and scope at indexes 0 to 2. The casts fail at once if a
      // row is laid out differently.
      String user = (String) row[0];
      String roleName = (String) row[1];
      MdsScope mdsScope = (MdsScope) row[2];

      Response<Void> response1 =
          orgAdminClient.addClusterRoleForPrincipal("User:" + user, roleName, mdsScope).execute();
      // TestNG's assertEquals takes the actual value first and the expected value second.
      assertEquals(response1.code(), HttpURLConnection.HTTP_NO_CONTENT);
    }

    // Resource rolebindings to grant access to "Foo" subject
    final Object[][] grantResourceRoles = {
        {U_SR_RO_1, "SchemaRegistryResourceOwner", SCOPE_ORG1_ENV1_SR1, "Subject", "Foo"},
        {U_SR_DR_1, "SchemaRegistryDeveloperRead", SCOPE_ORG1_ENV1_SR1, "Subject", "Foo"},
        {U_SR_DW_1, "SchemaRegistryDeveloperWrite", SCOPE_ORG1_ENV1_SR1, "Subject", "Foo"},
        {U_SR_DM_1, "SchemaRegistryDeveloperManage", SCOPE_ORG1_ENV1_SR1, "Subject", "Foo"},
    };

    // Rows here add a resource type and name at indexes 3 and 4, which narrow the binding from the
    // whole scope to one resource.
    for (Object[] row : grantResourceRoles) {
      String user = (String) row[0];
      String roleName = (String) row[1];
      MdsScope mdsScope = (MdsScope) row[2];
      String resourceType = (String) row[3];
      String resourceName = (String) row[4];

      // A LITERAL pattern matches only the subject named exactly "Foo", not names that start with
      // it.
      ResourcePattern resourcePattern = new ResourcePattern(resourceType, resourceName, PatternType.LITERAL);
      ResourcesRequest resourcesRequest = new ResourcesRequest(mdsScope, Collections.singletonList(resourcePattern));
      // Adds the role for the listed resources within the request's scope, unlike the cluster-wide
      // grants above.
      Response<Void> response1 =
          orgAdminClient.addRoleResourcesForPrincipal("User:" + user, roleName, resourcesRequest)
              .execute();
      assertEquals(response1.code(), HttpURLConnection.HTTP_NO_CONTENT);
    }
  }

  /**
   * parallel = true lets TestNG run rows concurrently. Each row only reads from retrofitClients,
   * which setUp filled before any row starts.
   */
  @DataProvider(parallel = true)
  public Object[][] srAccessWithTokenAuthorizeCalls() {
    // Each row is user, expected result, scope. For example, the environment 1 admin is allowed at
    // env1 and at the schema registry inside env1. It is denied at the bare org scope and anywhere
    // under environment 2. The same split is expected for the cluster, data and schema registry
    // role users.
    return new Object[][] {
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_ENV1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_ENV1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_ENV1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_ENV1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_ENV1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_LKC1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_LKC1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_LKC1_ADMIN, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_LKC1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_LKC1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1},
        {U_LKC1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_DATA_DISCOVERY_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_DATA_DISCOVERY_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_DATA_DISCOVERY_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_DATA_DISCOVERY_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_DATA_DISCOVERY_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_DATA_STEWARD_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_DATA_STEWARD_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_DATA_STEWARD_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_DATA_STEWARD_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_DATA_STEWARD_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_SR_RO_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_SR_RO_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_SR_RO_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_SR_RO_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_SR_RO_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_SR_DR_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_SR_DR_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_SR_DR_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_SR_DR_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_SR_DR_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_SR_DW_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_SR_DW_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_SR_DW_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_SR_DW_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_SR_DW_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1},

        {U_SR_DM_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_SR_DM_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_SR_DM_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},
        {U_SR_DM_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_SR_DM_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_SR1}
  };
  }

  /**
   * Calls Authorize to check whether the user may perform AccessWithToken on the schema registry
   * cluster resource in the given scope.
   */
  @Test(dataProvider = "srAccessWithTokenAuthorizeCalls")
  public void srAccessWithTokenAuthorizeTest(String user,
      AuthorizeResult expectedResult,
      MdsScope mdsScope) throws Throwable {

    // The action pairs the row's scope with a fixed literal schema registry cluster resource, so
    // only the scope changes from row to row.
    Action action = new Action(mdsScope.scope(),
        new ResourcePattern(RT_SCHEMA_REGISTRY, RN_SR, PatternType.LITERAL), ACCESS_WITH_TOKEN_OP);
    // The principal gets the same "User:" prefix used when the bindings were granted, so the
    // server matches the request against those bindings.
    AuthorizeRequest authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    // The client belongs to the same user named in the request, so each user asks only about their
    // own access.
    V2RbacRestApi subjectSpecificClient1 = retrofitClients.get(user);

    Response<List<AuthorizeResult>> response =
        subjectSpecificClient1.authorize(authorizeRequest).execute();
    // A 200 means the request was processed, even when the answer is DENIED. The decision itself
    // is in the body.
    assertEquals(200, response.code());

    // The body holds one result per action, in request order. With a single action, index 0 is the
    // only result.
    List<AuthorizeResult> results = response.body();
    assertEquals(results.get(0), expectedResult);
  }

  @DataProvider(parallel = true)
  public Object[][] ksqlAccessWithTokenAuthorizeCalls() {
    // The ksql admin is bound only at app KQL1 under cluster lkc-1111. It is expected to be
    // allowed there, and denied at every parent scope, at sibling app KQL2, at cluster lkc-2222
    // and anywhere in environment 2. The org admin is allowed at every scope listed, and the four
    // other users are allowed at KQL1.
    return new Object[][] {
        {U_KSQL_ADMIN_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA2},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2},
        {U_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG_1_ENV_2_KAFKA_3},

        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA2},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG_1_ENV_2},
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG_1_ENV_2_KAFKA_3},

        {U_ENV1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
        {U_LKC1_ADMIN, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
        {U_DATA_DISCOVERY_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
        {U_DATA_STEWARD_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
    };
  }

  /**
   * Same request flow as the schema registry test, but the resource is the ksql cluster.
   */
  @Test(dataProvider = "ksqlAccessWithTokenAuthorizeCalls")
  public void ksqlAccessWithTokenAuthorizeTest(String user,
      AuthorizeResult expectedResult, MdsScope mdsScope) throws Throwable {

    // The resource name stays RN_KSQL for every row. The app being checked is set only by the
    // scope's withCluster entry, such as KQL1 versus KQL2.
    Action action = new Action(mdsScope.scope(),
        new ResourcePattern(RT_KSQL_CLUSTER, RN_KSQL, PatternType.LITERAL), ACCESS_WITH_TOKEN_OP);
    AuthorizeRequest authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    V2RbacRestApi subjectSpecificClient1 = retrofitClients.get(user);

    Response<List<AuthorizeResult>> response =
        subjectSpecificClient1.authorize(authorizeRequest).execute();
    // A denied row still returns 200. Only a different status code fails here, before the result
    // is compared.
    assertEquals(200, response.code());

    List<AuthorizeResult> results = response.body();
    // Fails the row when the server's decision for the single action differs from the expected
    // ALLOWED or DENIED.
    assertEquals(results.get(0), expectedResult);
  }

}
